// Stand-in for the chess game server, which can't be had here. It answers the client's protocol
// (b21client.Connection, PacketProducer, PacketConsumer) from the requests and its own state:
// logins of guests and of the seed users, the lobby seeks, games with watchers, chat and its
// commands, tournaments and broadcast events, with house players that play from the project's own
// b21db.engine.ChessEngine. Seed data: standin-seed.txt on the class path (stubs/data).
//
// main listens on port 5300 (or the first argument); tests use start(port) and stop().
package stubs.server;

import b21.io.A21InputStream;
import b21.util.StringCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class StandInServer {
    public static final int PORT = 5300;

    /** Every handler and timer runs on this one thread, so the state needs no locks. */
    private final ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1, r -> {
        Thread t = new Thread(r, "stand-in server");
        t.setDaemon(true);
        return t;
    });
    final Random random = new Random();
    final House house = new House(random);
    private final ServerSocket serverSocket;
    private final Thread acceptor;
    private final Set<Session> sessions = new LinkedHashSet<>();
    /** Logged-in sessions by lower-case nickname. */
    private final Map<String, Session> online = new LinkedHashMap<>();
    private final Map<String, Account> users = new HashMap<>();
    private final Map<String, Seek> seeks = new LinkedHashMap<>();
    private final List<Game> games = new ArrayList<>();
    private final Deque<Game> finished = new ArrayDeque<>();
    private final Map<String, Tournament> tournaments = new LinkedHashMap<>();
    private final Map<String, EventRoom> events = new LinkedHashMap<>();
    private int maxUsers = 200, guestNumber = 100;

    /** A seek of the lobby, as packet 31 of the client carries it. */
    private static class Seek {
        Account owner;
        int qdp, min, sec, gameType, color, clubis, ranks, flags;
        String invited;
        long houseDelay = 1000;

        boolean watch() { return (flags & 1) != 0; }
        boolean rated() { return (flags & 2) != 0; }
        boolean noComputers() { return (flags & 4) != 0; }
        boolean onlyVip() { return (flags & 8) != 0; }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("Stand-in game server listening on port " + server.getPort());
        server.acceptor.join();
    }

    /** Loads the seed data, listens on the port and starts the house players. */
    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer(port);
        server.acceptor.start();
        return server;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Whether a player of that nickname is logged in, so tests can wait for a logout to land. */
    public boolean isOnline(String nick) {
        try {
            return exec.submit(() -> online.containsKey(nick.toLowerCase())).get();
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Closes the port and every connection and stops the house players. */
    public void stop() {
        try { serverSocket.close(); } catch (IOException e) {}
        post(() -> {
            for (Session s : sessions)
                s.close();
        });
        exec.shutdown();
        try {
            exec.awaitTermination(5, TimeUnit.SECONDS);
            acceptor.join(5000);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        exec.shutdownNow();
    }

    private StandInServer(int port) throws IOException {
        exec.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        SeedData data = SeedData.load();
        for (SeedData.Line l : data.of("server")) {
            maxUsers = SeedData.num(l.fields, "maxusers", maxUsers);
            guestNumber = SeedData.num(l.fields, "guests", guestNumber);
        }
        for (SeedData.Line l : data.of("user"))
            users.put(l.name.toLowerCase(), Account.of(l.name, l.fields));
        for (SeedData.Line l : data.of("tournament"))
            tournaments.put(l.name.toLowerCase(), new Tournament(this, l.name, l.fields));
        try {
            for (SeedData.Line l : data.of("event"))
                events.put(l.name, new EventRoom(this, l.name, l.fields));
            for (SeedData.Line l : data.of("table")) {
                String[] key = l.name.split("\\s+");
                EventRoom room = events.get(key[0]);
                room.tables.add(room.new Table(Integer.parseInt(key[1]), l.fields));
            }
        }
        catch (Exception e) {
            throw new IOException("bad event in the seed data: " + e.getMessage(), e);
        }
        Map<String, Account> houses = new LinkedHashMap<>();
        for (SeedData.Line l : data.of("house")) {
            Account a = Account.of(l.name, l.fields);
            a.house = l.fields;
            a.guest = l.name.toLowerCase().startsWith("guest") || l.name.toLowerCase().startsWith("invitado");
            houses.put(l.name.toLowerCase(), a);
        }
        for (SeedData.Line l : data.of("tournament"))
            for (String nick : l.fields.getOrDefault("entrants", "").split(","))
                if (houses.containsKey(nick.trim().toLowerCase()))
                    tournaments.get(l.name.toLowerCase()).seed(houses.get(nick.trim().toLowerCase()));

        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
        acceptor = new Thread(this::accept, "stand-in acceptor");
        acceptor.setDaemon(true);

        exec.execute(() -> {
            for (Account a : houses.values()) {
                if (a.house.containsKey("seek")) {
                    Seek k = new Seek();
                    k.owner = a;
                    int[] c = SeedData.control(a.house.get("seek"));
                    k.min = c[0];
                    k.sec = c[1];
                    k.ranks = 0xFF;
                    k.flags = 1;
                    k.houseDelay = SeedData.num(a.house, "reply", 1) * 1000L;
                    seeks.put(a.nick.toLowerCase(), k);
                }
                Account opp = houses.get(a.house.getOrDefault("opponent", "").toLowerCase());
                if (opp != null) {
                    int[] c = SeedData.control(a.house.getOrDefault("control", "10+5"));
                    Game g = new Game(this, a, opp, c[0], c[1], 0, false, false, 0, true);
                    g.houseDelay = SeedData.num(a.house, "pace", 2) * 1000L;
                    begin(g);
                }
            }
            for (EventRoom room : events.values())
                for (EventRoom.Table t : room.tables)
                    if (t.live)
                        exec.scheduleWithFixedDelay(guard(t::advance), t.pace, t.pace, TimeUnit.SECONDS);
        });
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                socket.setTcpNoDelay(true);
                Session s = new Session(this, socket);
                post(() -> sessions.add(s));
                Thread t = new Thread(s, "stand-in session");
                t.setDaemon(true);
                t.start();
            }
            catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private Runnable guard(Runnable r) {
        return () -> {
            try {
                r.run();
            }
            catch (Exception e) {
                log("error: " + e);
                e.printStackTrace();
            }
        };
    }

    void post(Runnable r) {
        try {
            exec.execute(guard(r));
        }
        catch (RejectedExecutionException e) {
            // stopped
        }
    }

    ScheduledFuture<?> later(long ms, Runnable r) {
        try {
            return exec.schedule(guard(r), ms, TimeUnit.MILLISECONDS);
        }
        catch (RejectedExecutionException e) {
            return null;
        }
    }

    void log(String s) {
        System.out.println("[stand-in] " + s);
    }

    Session online(String nick) {
        return online.get(nick.toLowerCase());
    }

    /** A system notice into the chat of one session (packet 21, type 2). */
    void system(Session s, Texts text, String... args) {
        s.send(new Packet(21).b(2).str(Texts.SYSTEM.in(s.language)).str(text.in(s.language, args)));
    }

    void closed(Session s) {
        sessions.remove(s);
        if (s.account == null || online.get(s.nick().toLowerCase()) != s)
            return;
        online.remove(s.nick().toLowerCase());
        removeSeek(s.account);
        if (s.game != null)
            s.game.leave(s, true);
        if (s.event != null)
            s.event.viewers.remove(s);
    }

    void handle(Session s, int id, byte[] body) {
        try {
            dispatch(s, id, body);
        }
        catch (IOException e) {
            log("bad packet " + id + " from " + s.nick());
        }
    }

    private void dispatch(Session s, int id, byte[] body) throws IOException {
        A21InputStream in = new A21InputStream(new ByteArrayInputStream(body));
        if (s.account == null) {
            if (id == 5)
                login(s, in);
            return;
        }
        Game g = s.game;
        switch (id) {
            case 10:
                s.send(new Packet(10).str(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date())));
                break;
            case 31:
                postSeek(s, in);
                break;
            case 32:
                removeSeek(s.account);
                break;
            case 41:
                playRequest(s, in);
                break;
            case 24:
                chat(s, in.readUnsignedByte(), in.readUTF());
                break;
            case 20:
                Packet list = new Packet(15).s(games.size());
                for (Game game : games)
                    game.listRow(list);
                s.send(list);
                break;
            case 15:
                view(s, in.readShortUTF(), in.readShortUTF());
                break;
            case 102:
                Packet tl = new Packet(114);
                for (Tournament t : tournaments.values())
                    t.listRow(tl);
                s.send(tl);
                break;
            case 100:
            case 101:
                for (Tournament t : tournaments.values())
                    if (t.ready(s, id == 100))
                        break;
                break;
            case 28:
                Packet el = new Packet(28);
                for (EventRoom e : events.values())
                    e.record(el);
                s.send(el);
                break;
            case 17:
                openEvent(s, in.readShortUTF());
                break;
            case 33:
                if (g != null)
                    g.leave(s, false);
                if (s.event != null)
                    s.event.viewers.remove(s);
                s.event = null;
                break;
            case 51:
                if (g != null)
                    g.move(s, in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte(), in.readInt());
                break;
            case 50:
                if (g != null)
                    g.claim(s, in.readUnsignedByte());
                break;
            case 53:
                if (g != null)
                    g.drawOffer(s);
                break;
            case 55:
            case 62:
                if (g != null)
                    g.drawAnswer(s, id == 55);
                break;
            case 56:
                if (g != null)
                    g.rematchOffer(s);
                break;
            case 57:
            case 63:
                if (g != null)
                    g.rematchAnswer(s, id == 57);
                break;
            case 59:
                if (g != null)
                    g.cancel(s);
                break;
            case 60:
                if (g != null)
                    g.abort(s);
                break;
            case 61:
                if (g != null)
                    g.claimWin(s);
                break;
            default:
                break;
        }
    }

    /**
     * Packet 5 -> 9 (guest), 3 (seed user) or a rejection as the client's login_error texts read:
     * 1 unknown nickname or wrong password, 2 already connected, 4 unreadable login, 5 suspended,
     * 6 expired, 7 server full, 8 blocked with the reason.
     */
    private void login(Session s, A21InputStream in) throws IOException {
        String nick = StringCodec.decode(in.readShortUTF());
        String password = in.readShortUTF();
        in.readShortUTF();
        s.language = in.readUnsignedByte();
        int refusal = 0;
        Account a = null;
        if (nick == null)
            refusal = 4;
        else if (online.size() >= maxUsers)
            refusal = 7;
        else if (nick.isEmpty()) {
            do
                nick = "Guest" + guestNumber++;
            while (online(nick) != null);
            a = new Account(nick);
            a.guest = true;
        }
        else {
            a = users.get(nick.toLowerCase());
            if (a == null || !password.equalsIgnoreCase(sha(a.password.toLowerCase())))
                refusal = 1;
            else if (online(a.nick) != null)
                refusal = 2;
            else
                refusal = a.refusal;
        }
        if (refusal != 0) {
            log("login of '" + nick + "' refused: " + refusal);
            s.send(refusal == 8 ? new Packet(8).b(8).str(a.refusalText) : new Packet(refusal));
            later(1000, s::close);
            return;
        }
        s.account = a;
        online.put(a.nick.toLowerCase(), s);
        log("login of " + a.nick + (a.guest ? " (guest)" : ""));
        if (a.guest)
            s.send(new Packet(9).b(1).str(a.nick));
        else
            s.send(new Packet(3).s(a.ratings[0]).s(a.wins).s(a.losses).s(a.draws).s(a.ratings[1]).s(a.ratings[2])
                .s(a.ratings[3]).b(0).b(0).b(0).b(0).b(0).b(0).b(0).bool(!a.computer).b(0).b(0).b(0).b(1).str("Ajedrez")
                .s(a.ratings[4]).bool(!a.vip).bool(!a.admin).b(0).s(a.ratings[5]).s(a.clubis).b(a.restriction));
        Packet list = new Packet(41).s(0);
        for (Seek k : seeks.values())
            if (k.invited == null)
                list.str(k.owner.nick).s(k.owner.rating(k.gameType)).b(0).b(k.qdp).b(k.min).b(k.sec).b(0)
                    .b(k.gameType).b(k.color).s(k.clubis).b(k.ranks).b(k.flags);
        s.send(list);
        for (Game g : games)
            if (g.awaits(a)) {
                g.comeBack(s);
                break;
            }
    }

    private static String sha(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA").digest(s.getBytes("UTF8")))
                sb.append(String.format("%02x", b & 0xFF));
            return sb.toString();
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Packet seekPacket(Seek k) {
        return new Packet(31).s(k.owner.rating(k.gameType)).b(0).b(k.qdp).b(k.min).b(k.sec).b(0)
            .b(k.invited != null ? 1 : 0).b(k.gameType).b(k.color).s(k.clubis).str(k.owner.nick).b(k.ranks).b(k.flags);
    }

    /** Packet 31 from a client; the new seek replaces the user's last one. */
    private void postSeek(Session s, A21InputStream in) throws IOException {
        removeSeek(s.account);
        Seek k = new Seek();
        k.owner = s.account;
        k.qdp = in.readUnsignedByte();
        k.min = in.readUnsignedByte();
        k.sec = in.readUnsignedByte();
        in.readUnsignedByte();
        int invitedLength = in.readUnsignedByte();
        k.gameType = in.readUnsignedByte();
        k.color = in.readUnsignedByte();
        k.clubis = in.readUnsignedShort();
        k.ranks = in.readUnsignedByte();
        k.flags = in.readUnsignedByte();
        if (invitedLength > 0)
            k.invited = in.readShortUTF();
        if (s.account.guest)
            k.flags &= ~2;
        seeks.put(s.account.nick.toLowerCase(), k);
        Packet p = seekPacket(k);
        for (Session o : online.values())
            if (k.invited == null || o == s || o.nick().equalsIgnoreCase(k.invited))
                o.send(p);
    }

    private void removeSeek(Account a) {
        Seek k = seeks.remove(a.nick.toLowerCase());
        if (k != null) {
            Packet p = new Packet(45).str(a.nick);
            for (Session o : online.values())
                o.send(p);
        }
    }

    /** Packet 41: take a seek; 44 when it can't be had, 37 under restriction, else the game starts. */
    private void playRequest(Session s, A21InputStream in) throws IOException {
        in.readUnsignedByte();
        int min = in.readUnsignedByte(), sec = in.readUnsignedByte();
        in.readUnsignedByte();
        int gameType = in.readUnsignedByte();
        in.readUnsignedByte();
        in.readUnsignedShort();
        Seek k = seeks.get(in.readShortUTF().toLowerCase());
        Account me = s.account;
        if (k != null && k.invited == null && k.clubis == 0 && me.restriction == 1) {
            s.send(new Packet(37));
            return;
        }
        int rating = me.rating(k == null ? 0 : k.gameType);
        int rank = rating <= 1400 ? 1 : rating <= 2600 ? (rating - 1201) / 200 + 1 : 8;
        boolean inGame = s.game != null && s.game.plays(me) && !s.game.over();
        if (k == null || k.owner == me || inGame || k.min != min || k.sec != sec || k.gameType != gameType
            || me.guest && !k.owner.guest || k.clubis > me.clubis || k.onlyVip() && !me.vip
            || k.noComputers() && me.computer
            || (k.invited == null ? (k.ranks & (1 << (rank - 1))) == 0 : !k.invited.equalsIgnoreCase(me.nick))) {
            s.send(new Packet(44));
            return;
        }
        removeSeek(me);
        if (k.owner.house == null)
            removeSeek(k.owner);
        boolean ownerWhite = k.color == 1 || k.color == 0 && random.nextBoolean();
        Game g = new Game(this, ownerWhite ? k.owner : me, ownerWhite ? me : k.owner, k.min, k.sec, k.gameType,
            k.rated(), k.qdp != 0, k.clubis, k.watch());
        g.houseDelay = k.houseDelay;
        begin(g);
    }

    /** Starts a game: its people leave what they watched and drop their seeks. */
    void begin(Game g) {
        for (Account a : new Account[] {g.white, g.black}) {
            Session s = online(a.nick);
            if (s == null)
                continue;
            if (s.game != null && s.game != g) {
                if (s.game.over() && s.game.plays(a))
                    s.game = null;
                else
                    s.game.leave(s, false);
            }
            removeSeek(a);
        }
        games.add(g);
        g.start();
    }

    /** A game is over; white's score, -1 when it was called off. */
    void ended(Game g, double whiteScore) {
        games.remove(g);
        finished.addFirst(g);
        if (finished.size() > 20)
            finished.removeLast();
        if (g.tournament != null)
            g.tournament.ended(g, whiteScore);
        else if (g.white.house != null && g.black.house != null)
            later(5000, () -> rematch(g));
    }

    /** The same two players again with the colours swapped. */
    void rematch(Game g) {
        if (online(g.white.nick) != null && online(g.white.nick).game != g
            || online(g.black.nick) != null && online(g.black.nick).game != g)
            return;
        Game next = new Game(this, g.black, g.white, g.min, g.sec, g.gameType, g.rated, g.qdp, g.clubis, g.watchable);
        next.houseDelay = g.houseDelay;
        begin(next);
    }

    private Game find(String a, String b) {
        List<Game> all = new ArrayList<>(games);
        all.addAll(finished);
        for (Game g : all)
            if (g.white.nick.equalsIgnoreCase(a) && g.black.nick.equalsIgnoreCase(b)
                || g.white.nick.equalsIgnoreCase(b) && g.black.nick.equalsIgnoreCase(a))
                return g;
        return null;
    }

    /** Packet 15 and /sigue: watch a game (17, 62, 102), 13 when it is private. */
    private void view(Session s, String a, String b) {
        Game g = find(a, b);
        if (g == null) {
            system(s, Texts.NOT_PLAYING, a);
            return;
        }
        if (!g.watchable) {
            s.send(new Packet(13));
            return;
        }
        if (g.plays(s.account) || g.watchers.contains(s))
            return;
        if (s.game != null)
            s.game.leave(s, false);
        g.watch(s);
        if (g.over())
            s.send(new Packet(50).b(g.result));
    }

    private void openEvent(Session s, String code) {
        EventRoom e = events.get(code);
        if (e == null)
            s.send(new Packet(81));
        else if (e.access == 1 && !s.account.vip)
            s.send(new Packet(88));
        else {
            if (s.event != null)
                s.event.viewers.remove(s);
            e.open(s);
        }
    }

    /** Packet 24: a line to the lobby (room 0), the game (1) or the event (2); "/" starts a command. */
    private void chat(Session s, int room, String message) {
        message = message.trim();
        if (message.isEmpty())
            return;
        if (message.startsWith("/")) {
            command(s, message);
            return;
        }
        List<Session> to = new ArrayList<>();
        int type = 0;
        if (room == 1 && s.game != null) {
            for (Account a : new Account[] {s.game.white, s.game.black})
                if (s.game.at(a) != null)
                    to.add(s.game.at(a));
            to.addAll(s.game.watchers);
            type = s.game.plays(s.account) ? 3 : 4;
        }
        else if (room == 2 && s.event != null)
            to.addAll(s.event.viewers);
        else
            for (Session o : online.values())
                if (o.game == null && o.event == null)
                    to.add(o);
        if (!to.contains(s))
            to.add(s);
        Packet p = new Packet(24).b(type).utf(s.nick()).utf(message);
        for (Session o : to)
            o.send(p);
    }

    private void command(Session s, String line) {
        int sp = line.indexOf(' ');
        String cmd = (sp < 0 ? line : line.substring(0, sp)).toLowerCase();
        String arg = sp < 0 ? "" : line.substring(sp + 1).trim();
        if (cmd.equals("/jugar") || cmd.equals("/baja") || cmd.equals("/ir")) {
            Tournament t = tournaments.get(arg.toLowerCase());
            if (t == null)
                system(s, Texts.NO_TOURNAMENT, arg);
            else if (cmd.equals("/jugar"))
                t.join(s);
            else if (cmd.equals("/baja"))
                t.leave(s);
            else
                s.send(t.gamesList());
        }
        else if (cmd.equals("/sigue")) {
            // The player's game going on, else the last one finished: the house players rest a
            // few seconds between their games.
            List<Game> all = new ArrayList<>(games);
            all.addAll(finished);
            for (Game g : all)
                if (g.white.nick.equalsIgnoreCase(arg) || g.black.nick.equalsIgnoreCase(arg)) {
                    view(s, g.white.nick, g.black.nick);
                    return;
                }
            system(s, Texts.NOT_PLAYING, arg);
        }
        else if (cmd.equals("/p")) {
            // Private line: /p <nick> <text>, type 5 to both ends.
            int sp2 = arg.indexOf(' ');
            Session to = sp2 < 0 ? null : online(arg.substring(0, sp2));
            if (to == null)
                system(s, Texts.NOT_ONLINE, sp2 < 0 ? arg : arg.substring(0, sp2));
            else {
                Packet p = new Packet(24).b(5).utf(s.nick()).utf(arg.substring(sp2 + 1).trim());
                to.send(p);
                if (to != s)
                    s.send(p);
            }
        }
        else
            system(s, Texts.UNKNOWN_COMMAND, cmd);
    }
}
