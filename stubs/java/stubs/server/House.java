// Stand-in for the chess game server, which can't be had here: picks the house players' moves.
// Every move is tried on the project's own b21db.engine.ChessEngine, which alone decides what is
// legal and when a game is over; the choice looks two plies ahead on material, plus a recapture.
package stubs.server;

import b21db.engine.ChessEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class House {
    /** Centipawns by piece code of ChessEngine.PIECES; kings count nothing. */
    private static final int[] VALUE = {0, 0, 900, 500, 300, 300, 100, 0, 900, 500, 300, 300, 100};
    private static final int MATE = 100000;

    private final ChessEngine ce = new ChessEngine();
    private final Random random;

    House(Random random) {
        this.random = random;
    }

    /** The legal moves {from, to} of the side to move; a promotion is played as a queen. */
    List<int[]> moves(String fen, int gameType) {
        List<int[]> list = new ArrayList<>();
        ce.gameType = gameType;
        ce.setFEN(fen);
        boolean white = ce.isWhiteMove();
        int[] pos = ce.getPosition().clone();
        for (int from = 0; from < 64; from++) {
            int fig = pos[from];
            if (fig == 0 || (fig <= 6) != white)
                continue;
            for (int to = 0; to < 64; to++) {
                if (to == from || pos[to] != 0 && (pos[to] <= 6) == white)
                    continue;
                ce.setFEN(fen);
                if (ce.makeMove(from, to, 1) > 0)
                    list.add(new int[] {from, to});
            }
        }
        return list;
    }

    /** Chooses a move {from, to, promote} for the side to move, or null when it has none. */
    int[] choose(String fen, int gameType) {
        List<int[]> mine = moves(fen, gameType);
        int sign = gameType == ChessEngine.LOOSER ? -1 : 1;
        int[] best = null;
        int bestScore = Integer.MIN_VALUE;
        for (int[] m : mine) {
            ce.gameType = gameType;
            ce.setFEN(fen);
            boolean white = ce.isWhiteMove();
            ce.makeMove(m[0], m[1], 1);
            int promote = ce.getPromotion();
            int fig = ce.getFigureMoved();
            String after = ce.getFEN();
            int score = over(white);
            if (score == Integer.MIN_VALUE) {
                score = MATE;
                for (int[] r : moves(after, gameType)) {
                    ce.setFEN(after);
                    ce.makeMove(r[0], r[1], 1);
                    int s = over(white);
                    if (s == Integer.MIN_VALUE) {
                        boolean capture = ce.getCaptured() != 0;
                        String reply = ce.getFEN();
                        s = sign * material(ce.getPosition(), white) + (capture ? recapture(reply, r[1]) * sign : 0);
                    }
                    score = Math.min(score, s);
                }
            }
            // A little for heading to the centre, a little chance for the rest.
            if (fig != 1 && fig != 7 && fig > 0)
                score += 6 * (centre(m[1]) - centre(m[0]));
            score += random.nextInt(30);
            if (score > bestScore) {
                bestScore = score;
                best = new int[] {m[0], m[1], promote};
            }
        }
        return best;
    }

    /** Game over after the last move as seen by the side white (or black): MATE, -MATE, 0 or MIN_VALUE if not over. */
    private int over(boolean white) {
        int go = ce.getGameOver();
        if (go == 0)
            return Integer.MIN_VALUE;
        int side = go >> 8;
        if (side == 3)
            return 0;
        return (side == 1) == white ? MATE : -MATE;
    }

    /** 0 on the rim up to 6 in the middle of the board. */
    private static int centre(int square) {
        return 7 - (Math.abs(2 * (square % 8) - 7) + Math.abs(2 * (square / 8) - 7)) / 2;
    }

    /** Material balance in centipawns for white (or black). */
    static int material(int[] pos, boolean white) {
        int m = 0;
        for (int fig : pos)
            if (fig != 0)
                m += (fig <= 6) == white ? VALUE[fig] : -VALUE[fig];
        return m;
    }

    /** Value the side to move wins back by taking on square to, 0 when it can't. */
    private int recapture(String fen, int to) {
        ce.setFEN(fen);
        int[] pos = ce.getPosition().clone();
        boolean white = ce.isWhiteMove();
        int best = 0;
        for (int from = 0; from < 64; from++) {
            int fig = pos[from];
            if (fig == 0 || (fig <= 6) != white)
                continue;
            ce.setFEN(fen);
            if (ce.makeMove(from, to, 1) > 0)
                best = Math.max(best, VALUE[pos[to]]);
        }
        return best;
    }
}
