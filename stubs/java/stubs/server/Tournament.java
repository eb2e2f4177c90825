// Stand-in for the chess game server, which can't be had here: a knockout tournament. Entrants
// join and leave with /jugar and /baja while it is open (state 1); some seconds after a person
// joins with at least one other entrant it starts (state 2): each round pairs the entrants, opens
// the game to the people with packet 110 and starts it once both are ready (100); one who refuses
// (101) or does not answer in time gets 112 and the other 111, 113 goes to both when neither came.
// Two house players are decided by rating. The last one left wins (state 3); a minute later the
// tournament opens again with its seed entrants.
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

class Tournament {
    private final StandInServer server;
    final String name, time;
    final int min, sec, gameType, startDelay, readyWait;
    final boolean vip;
    int state;
    final List<Account> entrants = new ArrayList<>();
    private final List<Account> seeded = new ArrayList<>();
    /** Every pairing so far, for /ir. */
    private final List<Pair> pairs = new ArrayList<>();
    private List<Pair> round = new ArrayList<>();
    private final List<Account> alive = new ArrayList<>();
    private ScheduledFuture<?> starting;

    private static class Pair {
        final Account white, black;
        boolean whiteReady, blackReady, decided;
        String status = "";
        Account loser;
        Game game;

        Pair(Account white, Account black) {
            this.white = white;
            this.black = black;
        }
    }

    Tournament(StandInServer server, String name, Map<String, String> f) {
        this.server = server;
        this.name = name;
        int[] control = SeedData.control(f.getOrDefault("control", "3+0"));
        min = control[0];
        sec = control[1];
        gameType = SeedData.num(f, "type", 0);
        time = f.getOrDefault("time", "");
        state = SeedData.num(f, "state", 1);
        startDelay = SeedData.num(f, "start", 10);
        readyWait = SeedData.num(f, "ready", 60);
        vip = f.containsKey("vip");
    }

    /** A house player entered by the seed data. */
    void seed(Account a) {
        seeded.add(a);
        entrants.add(a);
    }

    /** Row of the tournament list (packet 114). */
    void listRow(Packet p) {
        p.str(name).str(min + "/" + sec).str(time).str("" + entrants.size()).b(state);
    }

    /** Packet 12: the pairings with the loser of each marked 1. */
    Packet gamesList() {
        Packet p = new Packet(12);
        for (Pair pair : pairs)
            p.str(pair.white.nick).b(pair.loser == pair.white ? 1 : 0).str(pair.black.nick)
                .b(pair.loser == pair.black ? 1 : 0).str(pair.status);
        return p;
    }

    void join(Session s) {
        if (state != 1)
            server.system(s, Texts.CLOSED, name);
        else if (vip && !s.account.vip)
            server.system(s, Texts.VIP_ONLY, name);
        else {
            if (!entrants.contains(s.account))
                entrants.add(s.account);
            server.system(s, Texts.JOINED, name);
            if (starting == null && entrants.size() >= 2)
                starting = server.later(startDelay * 1000L, this::begin);
        }
    }

    void leave(Session s) {
        if (state == 1 && entrants.remove(s.account))
            server.system(s, Texts.LEFT, name);
        else
            server.system(s, Texts.NOT_ENTERED, name);
    }

    private void begin() {
        starting = null;
        if (state != 1)
            return;
        if (entrants.size() < 2) {
            tell(Texts.CALLED_OFF, "");
            return;
        }
        state = 2;
        tell(Texts.STARTS, "");
        for (Account a : entrants)
            if (a.house == null)
                alive.add(0, a);
            else
                alive.add(a);
        nextRound();
    }

    /** A notice to every entrant who is online. */
    private void tell(Texts text, String winner) {
        for (Account a : entrants)
            if (server.online(a.nick) != null)
                server.system(server.online(a.nick), text, name, winner);
    }

    private void nextRound() {
        if (alive.size() <= 1) {
            state = 3;
            if (!alive.isEmpty())
                tell(Texts.WON, alive.get(0).nick);
            server.later(60000, () -> {
                state = 1;
                entrants.clear();
                entrants.addAll(seeded);
                pairs.clear();
                round.clear();
                alive.clear();
            });
            return;
        }
        round = new ArrayList<>();
        for (int i = 0; i + 1 < alive.size(); i += 2)
            round.add(new Pair(alive.get(i), alive.get(i + 1)));
        pairs.addAll(round);
        for (Pair p : new ArrayList<>(round)) {
            p.whiteReady = p.white.house != null;
            p.blackReady = p.black.house != null;
            if (p.whiteReady && p.blackReady) {
                boolean whiteWins = p.white.rating(gameType) >= p.black.rating(gameType);
                decide(p, whiteWins ? p.black : p.white, whiteWins ? "1-0" : "0-1");
                continue;
            }
            for (Account a : new Account[] {p.white, p.black}) {
                Session s = server.online(a.nick);
                if (a.house == null && s != null)
                    s.send(new Packet(110).str(p.white.nick).str(p.black.nick).str(time).str(min + "/" + sec).b(gameType));
            }
            server.later(readyWait * 1000L, () -> {
                if (p.decided || p.game != null)
                    return;
                if (p.whiteReady || p.blackReady)
                    noShow(p, p.whiteReady ? p.black : p.white);
                else {
                    // Neither came: 113 to both, and both are out.
                    for (Account a : new Account[] {p.white, p.black})
                        if (server.online(a.nick) != null)
                            server.online(a.nick).send(new Packet(113));
                    alive.remove(p.white);
                    decide(p, p.black, "-");
                }
            });
        }
    }

    /** Packets 100 and 101 from a person with an open pairing. */
    boolean ready(Session s, boolean yes) {
        for (Pair p : round) {
            if (p.decided || p.game != null || (p.white != s.account && p.black != s.account))
                continue;
            if (!yes)
                noShow(p, s.account);
            else {
                if (s.account == p.white)
                    p.whiteReady = true;
                else
                    p.blackReady = true;
                if (p.whiteReady && p.blackReady) {
                    p.status = "*";
                    p.game = new Game(server, p.white, p.black, min, sec, gameType, true, false, 0, true);
                    p.game.tournament = this;
                    server.begin(p.game);
                }
            }
            return true;
        }
        return false;
    }

    /** One player of a pairing did not come: 112 to that one, 111 to the other. */
    private void noShow(Pair p, Account absent) {
        Account other = absent == p.white ? p.black : p.white;
        if (server.online(absent.nick) != null)
            server.online(absent.nick).send(new Packet(112));
        if (other.house == null && server.online(other.nick) != null)
            server.online(other.nick).send(new Packet(111));
        decide(p, absent, absent == p.white ? "0-1" : "1-0");
    }

    /** A tournament game is over; score of white, -1 when it was called off. */
    void ended(Game g, double whiteScore) {
        for (Pair p : round)
            if (p.game == g) {
                String status = whiteScore == 1 ? "1-0" : whiteScore == 0 ? "0-1" : "1/2";
                // A draw or a game called off sends the lower rated player out, black on a tie.
                Account loser = whiteScore == 1 ? p.black : whiteScore == 0 ? p.white
                    : p.white.rating(gameType) < p.black.rating(gameType) ? p.white : p.black;
                decide(p, loser, status);
            }
    }

    private void decide(Pair p, Account loser, String status) {
        p.decided = true;
        p.loser = loser;
        p.status = status;
        alive.remove(loser);
        for (Pair q : round)
            if (!q.decided)
                return;
        server.later(3000, this::nextRound);
    }
}
