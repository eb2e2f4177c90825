// Stand-in for the chess game server, which can't be had here: a broadcast event with its tables.
// A table is an info page (type 0) or a board (type 2) whose moves are checked on the project's
// own b21db.engine.ChessEngine; a live board goes on, while people view the event, with moves the
// house chooses, sent to them (84), and its result when it ends (86).
package stubs.server;

import b21db.engine.ChessEngine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class EventRoom {
    private final StandInServer server;
    final String uid, title, teacher, urlDesc, urlPhoto;
    final long date;
    final int type, access;
    final List<Table> tables = new ArrayList<>();
    final Set<Session> viewers = new LinkedHashSet<>();

    class Table {
        final int number, type, sec, pace;
        final String white, black, whiteCountry, blackCountry, whiteRating, blackRating, whiteTitle, blackTitle;
        final String round, title, text;
        final boolean live;
        final ChessEngine ce = new ChessEngine();
        final List<int[]> moves = new ArrayList<>();
        String result;
        long whiteTime, blackTime, turnStart;

        Table(int number, Map<String, String> f) {
            this.number = number;
            type = f.containsKey("info") ? 0 : 2;
            int[] control = SeedData.control(f.getOrDefault("control", "90+30"));
            sec = control[1];
            whiteTime = blackTime = control[0] * 60000L;
            pace = SeedData.num(f, "pace", 3);
            white = f.getOrDefault("white", "");
            black = f.getOrDefault("black", "");
            whiteCountry = f.getOrDefault("wcountry", "");
            blackCountry = f.getOrDefault("bcountry", "");
            whiteRating = f.getOrDefault("wrating", "");
            blackRating = f.getOrDefault("brating", "");
            whiteTitle = f.getOrDefault("wtitle", "");
            blackTitle = f.getOrDefault("btitle", "");
            round = f.getOrDefault("round", "");
            title = f.getOrDefault("title", "");
            text = f.getOrDefault("text", "").replace("\\n", "\n");
            live = f.containsKey("live");
            result = f.getOrDefault("result", "*");
            // Seed moves in coordinates (e2e4, e7e8q), each one checked on the engine.
            for (String m : f.getOrDefault("moves", "").trim().split("\\s+")) {
                if (m.isEmpty())
                    continue;
                int from = square(m.substring(0, 2)), to = square(m.substring(2, 4));
                int promote = m.length() > 4 ? "qrbn".indexOf(m.charAt(4)) + 1 : 0;
                if (ce.makeMove(from, to, promote) == 0)
                    throw new IllegalArgumentException("illegal seed move " + m + " at table " + number + " of " + uid);
                moves.add(new int[] {from, to, promote > 0 ? promote + 1 : 0});
            }
            if (ce.getGameOver() != 0)
                result = outcome();
            turnStart = System.currentTimeMillis();
        }

        private long clock(boolean whiteSide) {
            long t = whiteSide ? whiteTime : blackTime;
            if ("*".equals(result) && live && ce.isWhiteMove() == whiteSide)
                t -= System.currentTimeMillis() - turnStart;
            return Math.max(0, t);
        }

        private String outcome() {
            int side = ce.getGameOver() >> 8;
            return side == 1 ? "1-0" : side == 2 ? "0-1" : "1/2-1/2";
        }

        /** Packets 82 and 85 as readEventGame and readEventGameData read them. */
        void send(Session s) {
            s.send(new Packet(82).b(number).str(white).str(black).str("*".equals(result) ? "" : result)
                .str(whiteCountry).str(blackCountry).str(whiteRating).str(blackRating).str(whiteTitle).str(blackTitle)
                .str("").str("").s((int)(clock(true) / 1000)).s((int)(clock(false) / 1000)).s(sec).b(type)
                .str(round).str(title).utf(text).b(0).str(""));
            if (type == 0)
                return;
            Packet data = new Packet(85).b(number).s((int)(clock(true) / 1000)).s((int)(clock(false) / 1000)).utf("");
            for (int[] m : moves)
                data.b(m[0]).b(m[1]).b(m[2] == 0 ? 1 : m[2]);
            s.send(data);
        }

        /** One move of a live board, chosen by the house; none while nobody views the event. */
        void advance() {
            if (!"*".equals(result) || viewers.isEmpty())
                return;
            int[] m = server.house.choose(ce.getFEN(), ChessEngine.CLASSICAL);
            if (m == null)
                return;
            boolean whiteMoved = ce.isWhiteMove();
            ce.makeMove(m[0], m[1], m[2]);
            long now = System.currentTimeMillis();
            if (whiteMoved)
                whiteTime = Math.max(0, whiteTime - (now - turnStart)) + sec * 1000L;
            else
                blackTime = Math.max(0, blackTime - (now - turnStart)) + sec * 1000L;
            turnStart = now;
            int prom = m[2] > 0 ? m[2] + 1 : 0;
            moves.add(new int[] {m[0], m[1], prom});
            Packet p = new Packet(84).b(number).b(m[0]).b(m[1]).b(prom).s((int)(whiteTime / 1000)).s((int)(blackTime / 1000))
                .s(moves.size());
            for (Session s : viewers)
                s.send(p);
            if (ce.getGameOver() != 0) {
                result = outcome();
                for (Session s : viewers)
                    s.send(new Packet(86).b(number).str(result));
            }
        }
    }

    EventRoom(StandInServer server, String uid, Map<String, String> f) throws Exception {
        this.server = server;
        this.uid = uid;
        title = f.getOrDefault("title", uid);
        teacher = f.getOrDefault("teacher", "");
        urlDesc = f.getOrDefault("url", "");
        urlPhoto = f.getOrDefault("photo", "");
        date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(f.getOrDefault("date", "2000-01-01 00:00")).getTime();
        type = SeedData.num(f, "type", 3);
        access = "vip".equals(f.get("access")) ? 1 : 0;
    }

    private static int square(String s) {
        return (s.charAt(1) - '1') * 8 + (s.charAt(0) - 'a');
    }

    /** The event record of packets 28 and 80, as readActividadList and readOpenEvent read it. */
    Packet record(Packet p) {
        return p.str(uid).utf(title).l(date).str(urlDesc).str(urlPhoto).str(teacher).utf("").s(0).b(access).b(type)
            .b(0).str("").s(tables.size()).s(0).s(0).s(0).b(1).b(0).b(0).b(0);
    }

    void open(Session s) {
        viewers.add(s);
        s.event = this;
        s.send(record(new Packet(80)));
        for (Table t : tables)
            t.send(s);
    }
}
