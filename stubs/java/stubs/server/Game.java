// Stand-in for the chess game server, which can't be had here: one game between two players
// (people or house players) and its watchers. Moves are checked on the project's own
// b21db.engine.ChessEngine, which also tells when the game is over; clocks run on the stand-in.
package stubs.server;

import b21db.engine.ChessEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;

class Game {
    /** Result codes of the client (Util.getResult) by who won. */
    private static final String WHITE_WINS = ",6,8,11,14,16,20,", BLACK_WINS = ",5,7,12,15,17,21,",
        NO_RESULT = ",10,13,19,";
    /** Wait for a player who lost the connection, as the client's GameManager waits. */
    static final long TIME_TO_WAIT = 180000, TIME_TO_WAIT_TOURNAMENT = 300000;

    private final StandInServer server;
    final Account white, black;
    final int min, sec, gameType, clubis;
    final boolean rated, qdp, watchable;
    /** Set for a tournament game. */
    Tournament tournament;
    /** Delay before a house player answers, ms. */
    long houseDelay = 1000;

    private final ChessEngine ce = new ChessEngine();
    private final String whiteOrden, blackOrden, startFen;
    /** Moves as sent: from, to, promotion byte (0 none, 2-5 queen to knight). */
    final List<int[]> moves = new ArrayList<>();
    private final Map<String, Integer> positions = new HashMap<>();
    private long whiteTime, blackTime, turnStart;
    /** 0 while the game goes on, then the result code. */
    int result;
    final Set<Session> watchers = new LinkedHashSet<>();
    private Account drawOfferBy, rematchOfferBy, away;
    private ScheduledFuture<?> awayTimer;

    Game(StandInServer server, Account white, Account black, int min, int sec, int gameType, boolean rated,
         boolean qdp, int clubis, boolean watchable) {
        this.server = server;
        this.white = white;
        this.black = black;
        this.min = min;
        this.sec = sec;
        this.gameType = gameType;
        this.rated = rated && !white.guest && !black.guest;
        this.qdp = qdp;
        this.clubis = clubis;
        this.watchable = watchable;
        ce.initGame(gameType);
        if (gameType == ChessEngine.RANDOM) {
            // Both sides get the same shuffled back rank; the rooks stay in the corners and nobody castles.
            List<Character> rank = new ArrayList<>(List.of('R', 'N', 'B', 'Q', 'K', 'B', 'N', 'R'));
            java.util.Collections.shuffle(rank.subList(1, 7), server.random);
            StringBuilder sb = new StringBuilder();
            for (char c : rank)
                sb.append(c);
            whiteOrden = sb.toString();
            blackOrden = whiteOrden.toLowerCase();
            startFen = blackOrden + "/pppppppp/8/8/8/8/PPPPPPPP/" + whiteOrden + " w - - 0 1";
        }
        else {
            whiteOrden = blackOrden = "";
            startFen = ChessEngine.INIT_FEN;
        }
        ce.setFEN(startFen);
        positions.put(position(startFen), 1);
        whiteTime = blackTime = min * 60000L + sec * 1000L;
    }

    boolean over() {
        return result != 0;
    }

    boolean plays(Account a) {
        return a == white || a == black;
    }

    Account opponent(Account a) {
        return a == white ? black : white;
    }

    private Account toMove() {
        return ce.isWhiteMove() ? white : black;
    }

    /** The session of a player who is at this game, or null (house player, gone or in the lobby). */
    Session at(Account a) {
        Session s = server.online(a.nick);
        return s != null && s.game == this ? s : null;
    }

    private List<Session> audience() {
        List<Session> list = new ArrayList<>();
        for (Account a : new Account[] {white, black}) {
            Session s = at(a);
            if (s != null)
                list.add(s);
        }
        list.addAll(watchers);
        return list;
    }

    private void sendAll(Packet p, Session except) {
        for (Session s : audience())
            if (s != except)
                s.send(p);
    }

    /** Remaining clock of a side in ms, counting the running turn. */
    private long clock(boolean whiteSide) {
        long t = whiteSide ? whiteTime : blackTime;
        if (!over() && away == null && ce.isWhiteMove() == whiteSide)
            t -= System.currentTimeMillis() - turnStart;
        return Math.max(0, t);
    }

    void start() {
        turnStart = System.currentTimeMillis();
        for (Account a : new Account[] {white, black}) {
            Session s = server.online(a.nick);
            if (s != null && a.house == null) {
                s.game = this;
                s.send(playRequest(a));
            }
        }
        houseTurn();
    }

    /** Packet 42 for one player: the game as readPlayRequest reads it. */
    private Packet playRequest(Account me) {
        Account opp = opponent(me);
        Packet p = new Packet(42).b(min).b(sec).b(me == white ? 1 : 0).b(tournament != null ? 1 : 0).str(opp.nick)
            .s(me.rating(gameType)).s(opp.rating(gameType)).s(me.best).s(opp.best).str(opp.photo).str(me.photo)
            .str(me.country).str(opp.country).str(me.region).str(opp.region).str(me.city).str(opp.city).str("").str("")
            .str(whiteOrden).str(blackOrden).b(gameType).b(qdp ? 1 : 0).s(clubis).b(0).b(0);
        if (!whiteOrden.isEmpty())
            p.str(startFen);
        return p;
    }

    /**
     * Packets 17 and 62 with the game so far, read by readGameRequest and readGameData: first the
     * nickname that is white, or for a player coming back that player, with the colour byte
     * telling whether the first one is white.
     */
    private void sendGame(Session s, Account first) {
        Account second = first == white ? black : white;
        Packet p = new Packet(17).str(first.nick).str(second.nick).i(min).i(sec).b(first == white ? 1 : 0)
            .s(first.rating(gameType)).s(second.rating(gameType)).s(first.best).s(second.best)
            .str(first.photo).str(second.photo).str(first.country).str(second.country)
            .str(first.region).str(second.region).str(first.city).str(second.city).str("").str("")
            .str(whiteOrden).str(blackOrden).b(gameType).b(qdp ? 1 : 0).s(clubis).b(0).b(0);
        if (!whiteOrden.isEmpty())
            p.str(startFen);
        s.send(p);
        Packet data = new Packet(62).s((int)((clock(true) + 999) / 1000)).s((int)((clock(false) + 999) / 1000));
        for (int[] m : moves)
            data.b(m[0]).b(m[1]).b(m[2] == 0 ? 1 : m[2]);
        s.send(data);
    }

    /** Row of the games list (packet 15). */
    void listRow(Packet p) {
        p.str(white.nick).str(black.nick).s(white.rating(gameType)).s(black.rating(gameType)).s(min).s(sec)
            .b(gameType).b((watchable ? 1 : 0) | (tournament != null ? 2 : 0));
    }

    /** A move from a player's client (packet 51), time in seconds as the client counts it. */
    void move(Session s, int from, int to, int prom, int time) {
        if (over() || away != null || s.account != toMove())
            return;
        int promote = from == to ? prom + (ce.isWhiteMove() ? 0 : 6) : Math.max(0, prom - 1);
        String before = ce.getFEN();
        if (ce.makeMove(from, to, promote) == 0) {
            ce.setFEN(before);
            server.log("illegal move " + from + "-" + to + " by " + s.nick());
            return;
        }
        played(from, to, prom, time * 1000L, s);
    }

    private void played(int from, int to, int prom, long reported, Session mover) {
        boolean whiteMoved = !ce.isWhiteMove();
        long now = System.currentTimeMillis();
        long left = (whiteMoved ? whiteTime : blackTime) - (now - turnStart) + (moves.isEmpty() ? 0 : sec * 1000L);
        if (reported >= 0)
            left = reported;
        if (whiteMoved)
            whiteTime = left;
        else
            blackTime = left;
        turnStart = now;
        moves.add(new int[] {from, to, prom});
        if (drawOfferBy != null && drawOfferBy != (whiteMoved ? white : black))
            drawOfferBy = null;
        sendAll(new Packet(51).b(from).b(to).b(prom).i((int)((left + 999) / 1000)), mover);

        int go = ce.getGameOver();
        if (go != 0) {
            int side = go >> 8, reason = go & 255;
            if (reason == 1 || reason == 6 || reason == 7)
                end(reason == 1 ? (side == 1 ? 14 : 15) : (side == 1 ? 20 : 21));
            else
                end(reason == 2 ? 1 : reason == 3 ? 4 : 3);
            return;
        }
        if (positions.merge(position(ce.getFEN()), 1, Integer::sum) == 3) {
            end(2);
            return;
        }
        houseTurn();
    }

    /** The FEN without the move counters, to find a threefold repetition. */
    private static String position(String fen) {
        String[] f = fen.split(" ");
        return f[0] + " " + f[1] + " " + f[2] + " " + f[3];
    }

    private void houseTurn() {
        final Account a = toMove();
        if (a.house == null || over())
            return;
        final int ply = moves.size();
        server.later(houseDelay, () -> {
            if (over() || away != null || moves.size() != ply)
                return;
            int[] m = server.house.choose(ce.getFEN(), gameType);
            if (m == null)
                return;
            ce.makeMove(m[0], m[1], m[2]);
            played(m[0], m[1], m[2] > 0 ? m[2] + 1 : 0, -1, null);
        });
    }

    /** A result the client sends (packet 50): resignation, a fallen flag or an agreed draw. */
    void claim(Session s, int code) {
        if (over() || !plays(s.account))
            return;
        boolean isWhite = s.account == white;
        if (code == 5 && isWhite || code == 6 && !isWhite)
            end(code);
        else if ((code == 7 || code == 8 || code == 4) && away == null && clock(ce.isWhiteMove()) <= 2000
                 && (code == 4 || (code == 7) == ce.isWhiteMove()))
            end(code);
        else if (code == 9 && drawOfferBy == opponent(s.account))
            end(9);
    }

    void drawOffer(Session s) {
        if (over() || !plays(s.account))
            return;
        Account opp = opponent(s.account);
        drawOfferBy = s.account;
        if (opp.house != null) {
            // The house player takes a draw unless it is ahead in material.
            if (House.material(ce.getPosition(), opp == white) <= 0)
                end(9);
            else
                s.send(new Packet(20));
        }
        else if (at(opp) != null)
            at(opp).send(new Packet(53));
    }

    void drawAnswer(Session s, boolean yes) {
        if (over() || !plays(s.account) || drawOfferBy != opponent(s.account))
            return;
        drawOfferBy = null;
        if (yes)
            end(9);
        else if (at(opponent(s.account)) != null)
            at(opponent(s.account)).send(new Packet(20));
    }

    void rematchOffer(Session s) {
        if (!over() || !plays(s.account) || tournament != null)
            return;
        Account opp = opponent(s.account);
        if (opp.house != null)
            server.rematch(this);
        else if (at(opp) == null)
            s.send(new Packet(64));
        else {
            rematchOfferBy = s.account;
            at(opp).send(new Packet(56));
        }
    }

    void rematchAnswer(Session s, boolean yes) {
        if (!over() || !plays(s.account) || rematchOfferBy != opponent(s.account))
            return;
        rematchOfferBy = null;
        if (yes)
            server.rematch(this);
        else if (at(opponent(s.account)) != null)
            at(opponent(s.account)).send(new Packet(63));
    }

    /** Packet 59: a game may be cancelled before both sides have moved, else 43. */
    void cancel(Session s) {
        if (over() || !plays(s.account))
            return;
        if (moves.size() < 2)
            end(13);
        else
            s.send(new Packet(43));
    }

    /** Packet 60: called off while the opponent is away, else 78. */
    void abort(Session s) {
        if (!over() && plays(s.account) && away == opponent(s.account))
            end(10);
        else
            s.send(new Packet(78));
    }

    /** Packet 61: the win claimed once the opponent stayed away the whole wait. */
    void claimWin(Session s) {
        if (!over() && plays(s.account) && away == opponent(s.account))
            end(s.account == white ? 11 : 12);
    }

    void watch(Session s) {
        watchers.add(s);
        s.game = this;
        sendGame(s, white);
        s.send(new Packet(102));
        sendAll(new Packet(18).s(s.account.rating(gameType)).str(s.nick()).str(s.account.country).b(0), s);
    }

    /** The session goes back to the lobby (packet 33) or its connection ended. */
    void leave(Session s, boolean lost) {
        if (watchers.remove(s)) {
            sendAll(new Packet(33).str(s.nick()), s);
        }
        else if (plays(s.account)) {
            if (!over() && lost && away != null) {
                // Both players gone: called off.
                s.game = null;
                end(10);
                return;
            }
            if (!over() && lost && qdp) {
                // "Whoever disconnects loses": 74 tells the one left, who wins at once.
                s.game = null;
                sendAll(new Packet(74), s);
                end(s.account == white ? 12 : 11);
                return;
            }
            if (!over() && lost) {
                Account opp = opponent(s.account);
                away = s.account;
                long passed = System.currentTimeMillis() - turnStart;
                if (ce.isWhiteMove())
                    whiteTime -= passed;
                else
                    blackTime -= passed;
                s.game = null;
                sendAll(new Packet(75).str(s.nick()), s);
                long wait = tournament != null ? TIME_TO_WAIT_TOURNAMENT : TIME_TO_WAIT;
                awayTimer = server.later(wait, () -> {
                    if (!over() && away != null && opp.house != null)
                        end(opp == white ? 11 : 12);
                });
                return;
            }
            s.game = null;
            sendAll(new Packet(33).str(s.nick()), s);
            if (!over())
                end(s.account == white ? 5 : 6);
        }
        s.game = null;
    }

    boolean awaits(Account a) {
        return !over() && away == a;
    }

    /** A player who lost the connection has logged in again (packets 17, 62, 101; 100 to the others). */
    void comeBack(Session s) {
        away = null;
        if (awayTimer != null)
            awayTimer.cancel(false);
        turnStart = System.currentTimeMillis();
        s.game = this;
        sendGame(s, s.account);
        s.send(new Packet(101).b(tournament != null ? 1 : 0));
        sendAll(new Packet(100).s(s.account.rating(gameType)).str(s.nick()).str(s.account.country).b(0), s);
        houseTurn();
    }

    void end(int code) {
        if (over())
            return;
        result = code;
        if (awayTimer != null)
            awayTimer.cancel(false);
        sendAll(new Packet(50).b(code), null);
        String c = "," + code + ",";
        double whiteScore = WHITE_WINS.contains(c) ? 1 : BLACK_WINS.contains(c) ? 0 : 0.5;
        if (!NO_RESULT.contains(c)) {
            if (rated && moves.size() < 4)
                sendAll(new Packet(47), null);
            else if (rated)
                rate(whiteScore);
            if (clubis > 0 && whiteScore != 0.5)
                payClubis(whiteScore == 1 ? white : black, whiteScore == 1 ? black : white);
        }
        server.ended(this, NO_RESULT.contains(c) ? -1 : whiteScore);
    }

    private void rate(double whiteScore) {
        int rw = white.rating(gameType), rb = black.rating(gameType);
        double expected = 1 / (1 + Math.pow(10, (rb - rw) / 400.0));
        int delta = (int)Math.round(32 * (whiteScore - expected));
        for (Account a : new Account[] {white, black}) {
            int old = a.rating(gameType);
            int now = Math.max(100, old + (a == white ? delta : -delta));
            a.ratings[gameType] = now;
            a.best = Math.max(a.best, now);
            double score = a == white ? whiteScore : 1 - whiteScore;
            if (score == 1)
                a.wins++;
            else if (score == 0)
                a.losses++;
            else
                a.draws++;
            sendAll(new Packet(46).s(now).s(old).str(a.nick), null);
        }
    }

    private void payClubis(Account winner, Account loser) {
        int paid = Math.min(clubis, loser.clubis);
        loser.clubis -= paid;
        winner.clubis += paid;
        for (Account a : new Account[] {winner, loser})
            if (at(a) != null)
                at(a).send(new Packet(97).s(a.clubis));
    }

    String fen() {
        return ce.getFEN();
    }
}
