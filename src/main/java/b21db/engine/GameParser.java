/*
 * Replays a game's byte stream one record at a time and keeps a ChessEngine position in step with
 * it. For each record it tracks the current and previous FEN, a half-move counter, the move in
 * notation, and the variation depth. Entering a variation pushes that state onto a stack and
 * rewinds one move, and leaving it pops the state back. Callers loop hasMoreTags/nextTag and then
 * read the getters for the record just consumed.
 */
package b21db.engine;

import java.util.ArrayList;

public class GameParser {

	String fen;

	String prevFen;

	String move;

	String moveString;

	/**
	 * Half-moves played so far; odd values mean the last move was White's.
	 */
	int moveNum;

	int tabNum;

	/**
	 * True when the previous record was a move, so a following Black move can omit the "N..."
	 * prefix.
	 */
	boolean wasMove = false;

	Game game;

	GameReader gr;

	ChessEngine ce;

	public GameParser(Game game) {
		moveNum = 0;
		stack = new ArrayList();
		this.game = game;
		gr = new GameReader(game);
		ce = new ChessEngine();
		reset();
	}

	/**
	 * Restarts from the game's FEN tag, or the standard start position when there is none. The
	 * game type is looked up case-insensitively from the GameType tag.
	 */
	public void reset() {
		if(game.tags.get("GameType") != null) {
			String s = ((String)game.tags.get("GameType")).toLowerCase();
			int i;
			for(i=0; i<ChessBase.GAME_TYPES.length; i++)
				if(ChessBase.GAME_TYPES[i].toLowerCase().equals(s))
					break;
			ce.initGame(i);
		} else {
			ce.initGame(0);
		}
		gr.reset();
		stack.clear();
		fen = game.getTag("FEN");
		prevFen = "";
		moveNum = 0;
		tabNum = 0;
		wasMove = false;
		if(fen != null) {
			ce.setFEN(fen);
			// Converts the FEN full-move number into half-moves already played; for example, move
			// 5 with Black to move gives (5-1)*2+1 = 9.
			moveNum = (ce.getMoveNumber() - 1) * 2 + (ce.isWhiteMove() ? 0 : 1);
		} else {
			fen = ChessEngine.INIT_FEN;
			ce.setFEN(fen);
		}
	}

	public boolean hasMoreTags() {
		return gr.hasMoreTags();
	}

	public byte nextTag() {
		byte b = gr.nextTag();
		switch(b) {
		case Game.TAG_MEDIA:
			break;
		case Game.TAG_COMMENT:
			wasMove = false;
			break;
		case Game.TAG_MOVE:
			ce.makeMove(gr.getFrom(), gr.getTo(), gr.getPromotion());
			move = ce.returnNotation().trim();
			// The counter is advanced before formatting, so 1 means White's first move: moveNum 1
			// gives "1.e4". For moveNum 2 the result is "e5" directly after a move, or "1...e5"
			// after a comment or variation boundary.
			moveNum++;
			if(moveNum % 2 == 1)
				moveString = (moveNum / 2 + 1) + "." + move;
			else
				moveString = (wasMove ? "" : ((moveNum / 2) + "...")) + move;
			prevFen = fen;
			fen = ce.getFEN();
			wasMove = true;
			break;
		case Game.TAG_RAV_OPEN:
			// A variation is an alternative to the move just played, so the state after that move
			// is saved and play resumes from the position before it.
			stack.add(new Object[] {fen, prevFen, new Integer(moveNum), move, moveString});
			moveNum--;
			wasMove = false;
			tabNum++;
			fen = prevFen;
			ce.setFEN(fen);
			break;
		case Game.TAG_RAV_CLOSE:
			// Restores exactly the snapshot pushed by the matching RAV open; an unbalanced close
			// finds the stack empty.
			Object[] arr = (Object[])stack.get(stack.size() - 1);
			stack.remove(stack.size() - 1);
			fen = (String)arr[0];
			ce.setFEN(fen);
			prevFen = (String)arr[1];
			moveNum = ((Integer)arr[2]).intValue();
			move = (String)arr[3];
			moveString = (String)arr[4];
			tabNum--;
			wasMove = false;
			break;
		default:
			throw new RuntimeException("GameParser: unknown tag " + b);
		}
		return b;
	}

	public byte getLastTag() {
		return gr.getLastTag();
	}

	public int getTabNum() {
		return tabNum;
	}

	public int getMoveNum() {
		return moveNum;
	}

	public String getFEN() {
		return fen;
	}

	public String getMove() {
		return move;
	}

	public String getMoveString() {
		return moveString;
	}

	public int getFrom() {
		return gr.getFrom();
	}

	public int getTo() {
		return gr.getTo();
	}

	public int getPromotion() {
		return gr.getPromotion();
	}

	public int getNagPrefix() {
		return gr.getNagPrefix();
	}

	public int getNagSuffix1() {
		return gr.getNagSuffix1();
	}

	public int getNagSuffix2() {
		return gr.getNagSuffix2();
	}

	public int getLength() {
		return gr.getLength();
	}

	public String getString() {
		return gr.getString();
	}

	public int getMediaType() {
		return gr.getMediaType();
	}

	public byte[] getMediaData() {
		return gr.getMediaData();
	}

	public ArrayList getMarkMediaData() {
		return gr.getMarkMediaData();
	}

	ArrayList stack;
}
