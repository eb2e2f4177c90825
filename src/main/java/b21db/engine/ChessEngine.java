/*
 * Keeps one chess position on a 64-cell board and validates and applies moves for classical chess
 * and the five variants selected by gameType. Each cell is row*8+column, row 0 is White's back
 * rank, and a piece code is its index in PIECES; the engine also stores side to move, castling
 * bits, the en passant file and move counters. A position is loaded with setFEN, moves arrive as
 * square pairs through makeMove or as algebraic text through parseNotation, and returnNotation,
 * getCheckMate and getGameOver then read the last-move fields. Legality rests on attack maps,
 * where bit 1 marks squares White reaches and bit 2 squares Black reaches: a candidate move is
 * played on the real board, the map is rebuilt, isKingUnderAttack is asked, and the move is undone
 * if refused. The scratch arrays captureMap, temp and temp1 are shared instance state that most
 * methods overwrite, and several methods change position in place and restore it before returning.
 */
package b21db.engine;

import java.util.StringTokenizer;

public class ChessEngine {

	/**
	 * Piece codes are indexes into this string: 0 is an empty square, 1 to 6 are White's K, Q, R,
	 * B, N, P and 7 to 12 are Black's in the same order, so adding 6 turns a white code into its
	 * black counterpart. Many tests rely on this order, such as fig <= 6 for a white piece and,
	 * for a nonzero code, fig % 6 == 0 for a pawn.
	 */
	public static final String PIECES = "*KQRBNPkqrbnp";
	// 0 -  Classical
	// 1 -  Blind
	// 2 -  Looser
	// 3 -  Random
	// 4 -  Wild
	// 5 -  Atomic
	public static final int CLASSICAL     = 0;
	public static final int BLIND         = 1;
	public static final int LOOSER        = 2;
	public static final int RANDOM        = 3;
	public static final int WILD          = 4;
	public static final int ATOMIC        = 5;
	/**
	 * The standard starting position; it has only the six FEN fields, so it carries no Wild
	 * reserve counts.
	 */
	public static final String INIT_FEN   = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
	/**
	 * Each letter sits at its column index, so square % 8 picks the file letter, with 'a' at
	 * column 0.
	 */
	private static final String COLUMNS   = "abcdefgh"; 
	
	/**
	 * setFEN and getFEN read this to decide whether reserve counts follow the six FEN fields, and
	 * makeMove, getCheckMate and getGameOver read it to switch variant rules.
	 */
	public int gameType = CLASSICAL;
	
	/**
	 * Board of piece codes indexed row*8+column; getPosition hands out this same array.
	 */
	private int[] position;
	/**
	 * True while White is to move; every accepted move flips it, so after a move it names the side
	 * that must reply.
	 */
	private boolean whiteMove;
	private int castling;    // 1 - white O-O, 2 - white O-O-O, 4 - black O-O, 8 - black O-O-O
	/**
	 * En passant file stored as column+1, with 0 meaning none. The rank follows from the side to
	 * move: row 5 when White is to move, row 2 when Black is. Only a pawn's two-step move sets it,
	 * and every other accepted move clears it.
	 */
	private int passTarget;
	/**
	 * Plies since the last capture or pawn move. Castling increments it, a Wild drop resets it,
	 * and getGameOver treats 100 as the fifty-move draw.
	 */
	private int halfMoves;
	/**
	 * Incremented after each accepted Black move.
	 */
	private int fullMoves;
	
	/**
	 * Piece code removed by the last accepted move (for en passant, the captured pawn), or 0 if
	 * none. getGameOver reads it for Blind king captures and returnNotation reads it for the 'x'.
	 */
	private int capturedFigure;
	/**
	 * Squares of the last accepted move. Both are -1 after setFEN, and they are equal for a Wild
	 * drop.
	 */
	private int from;
	private int to;
	/**
	 * True only right after a move that returned 2, so makePromotion changes the board only for
	 * the pawn that has just reached the last rank.
	 */
	private boolean wasPromotion;
	/**
	 * Has two roles. Before a Wild drop it holds the piece code to place. After a promotion it
	 * holds the chosen piece as 1 queen, 2 rook, 3 bishop or 4 knight, which is the PIECES index
	 * minus 1. Ordinary moves and castling reset it to 0, but a drop leaves the dropped code in
	 * it.
	 */
	private int promote;
	
	/**
	 * Otherwise holds the code of the last moved or dropped piece; returnNotation prints nothing
	 * while it is 0.
	 */
	private int figureMoved; // 0 - initial state.  -1 - O-O  -2 - O-O-O
	
	// Piece counts (captured pieces / Wild reserve)
	public int[] figures = new int [13];
	
	/**
	 * Attack bits per square, 1 for White and 2 for Black, filled by makeCaptureMap or
	 * addCaptureMapFor. Most methods overwrite it, so its contents hold only until the next call.
	 */
	private int[] captureMap = new int [64];
	/**
	 * getCheckMate uses it to mark the cells between the king and a single checker with 1 and the
	 * checker's own cell with 2.
	 */
	private int[] temp = new int [64];
	/**
	 * Scratch attack map for trial positions. getGameOver and getCheckMate still read captureMap
	 * for the piece being tried while they test the trial position here.
	 */
	private int[] temp1 = new int [64];
	
	/**
	 * position must exist before initGame, because setFEN writes into it and does not allocate
	 * one.
	 */
	public ChessEngine () {
		position = new int [64];
		initGame (CLASSICAL);
	}
	
	/**
	 * The start position is loaded before the new type is stored. INIT_FEN has no reserve tokens
	 * and setFEN zeroes figures, so Wild reserves start at zero whatever type was set before.
	 */
	public void initGame (int gameType) {
		setFEN (INIT_FEN);
		this.gameType = gameType;
	}
	
	/**
	 * Parses the board into the caller's array and returns right after the board is read.
	 */
	public static boolean parsePosition (String fen, int[] position) {
		return parsePosition (fen, position, null);
	}

	/**
	 * Used for only position parsing
	 */
	public static boolean parsePosition (String fen, int[] position, int[] figures) {
		boolean ok = false;
		try {
			if (figures != null)
				for (int i=0; i<13; i++)
					figures [i] = 0;

			//Position
			String pos = fen.substring (0, fen.indexOf (' '));
			int n = 0;

			int col = 0;
			int row = 7;
			
			// Cleared first because digits write zeros only over the cells they span, so a rank
			// shorter than eight cells would otherwise keep old pieces.
			for (int i=0; i<64; i++)
				position [i] = 0;
			
			for (int i=0; i<pos.length (); i++) {
				char c = pos.charAt (i);
				if (c == '/') {
					row--;
					col = 0;
				} else {
					if (Character.isDigit (c)) {
						for (int j=0; j<Character.digit (c, 10); j++) {
							position [row*8+col] = 0;
							col++;
						}
					} else {
						position [row*8+col] =  PIECES.indexOf (c);
						col++;
					}
				}
			}

			if (figures == null) {
				return true;
			}
			
			StringTokenizer st = new StringTokenizer (fen);
			st.nextToken ();
			st.nextToken ();
			st.nextToken ();
			st.nextToken ();
			st.nextToken ();
			st.nextToken ();

			// Exactly six fields is accepted as a FEN without reserve counts, and figures stays
			// all zero.
			if (!st.hasMoreTokens ()) {
				ok = true;
			} else {
				for (n=0; n<12; n++) 
					figures [n+1] = Integer.parseInt (st.nextToken ());
				return true;
			}
			
		} catch (Exception ex) {
		}
		return ok;
	}

	/**
	 * @return success
	 */
	public boolean setFEN (String fen) {
		boolean ok = false;
		try {
			
			for (int i=0; i<13; i++)
				figures [i] = 0;
			
			StringTokenizer st = new StringTokenizer (fen);

			//Position
			String pos = st.nextToken ();

			//Color
			String color = st.nextToken ();
			
			//Castling
			String castling = st.nextToken ();
			
			//Pass target
			String target = st.nextToken ();
			
			//Half-moves
			String half = st.nextToken ();
			
			//Full moves
			String full = st.nextToken ();
			
			
			int col = 0;
			int row = 7;
			
			for (int i=0; i<pos.length (); i++) {
				char c = pos.charAt (i);
				if (c == '/') {
					row--;
					col = 0;
				} else {
					if (Character.isDigit (c)) {
						for (int j=0; j<Character.digit (c, 10); j++) {
							position [row*8+col] = 0;
							col++;
						}
					} else {
						position [row*8+col] = PIECES.indexOf (c);
						col++;
					}
				}
			}
			
			// Any colour token other than "w" means Black to move.
			whiteMove = color.equals ("w");
			
			// The letters can come in any order, and each one present sets its bit; for example
			// "Kq" gives 1|8 = 9.
			int c = 0;
			c |= castling.indexOf ('K') >= 0 ? 1 : 0;
			c |= castling.indexOf ('Q') >= 0 ? 2 : 0;
			c |= castling.indexOf ('k') >= 0 ? 4 : 0;
			c |= castling.indexOf ('q') >= 0 ? 8 : 0;
			this.castling = c;
			
			// Only the file letter is kept: "e3" gives column 4 + 1 = 5. The rank digit is
			// ignored, and getFEN rebuilds it from the side to move.
			if (!target.equals ("-")) 
				passTarget = COLUMNS.indexOf (target.charAt (0)) + 1;
			else
				passTarget = 0;
			
			halfMoves = Integer.parseInt (half);			
			fullMoves = Integer.parseInt (full);

			// Extra tokens are read only when the current gameType is Wild. Then twelve counts are
			// expected for codes 1 to 12, and fewer throw, so the call fails.
			if (st.hasMoreTokens ()) {
				if (gameType == WILD) {
					for (int i=0; i<12; i++) 
						figures [i+1] = Integer.parseInt (st.nextToken ());
				}
			}
			
			ok = true;
		} catch (Exception ex) {
			return ok;
		}
		// Reset only on success, so afterwards returnNotation prints nothing and getFrom and getTo
		// give -1 until the next move.
		wasPromotion = false;
		figureMoved = 0;
		from = -1;
		to = -1;
		promote = 0;

		return ok;
	}
	
	/**
	 * Get board fen
	 */
	public String getFEN () {
		StringBuffer sb = new StringBuffer ();
		int n = 0;
		for (int i=7; i>=0; i--) {
			for (int j=0; j<8; j++) {
				if (position [i*8+j] == 0) {
					n++;
				} else {
					if (n != 0) {
						sb.append (n);
						n = 0;
					}
					sb.append (PIECES.charAt (position [i*8+j]));
				}
			}
			if (n != 0) {
				sb.append (n);
				n = 0;
			}
			if (i > 0)
				sb.append ('/');
		}
		
		sb.append (' ').append (whiteMove ? 'w' : 'b');
		sb.append (' ');
		boolean sc = false;
		if ((castling & 1) != 0) {
			sb.append ('K');
			sc = true;
		}
		if ((castling & 2) != 0) {
			sb.append ('Q');
			sc = true;
		}
		if ((castling & 4) != 0) {
			sb.append ('k');
			sc = true;
		}
		if ((castling & 8) != 0) {
			sb.append ('q');
			sc = true;
		}
		// With no castling right left, the field is written as '-'.
		if (!sc) {
			sb.append ('-');
		}
	
		if (passTarget == 0) {
			sb.append (" -");
		} else {
			// The rank is derived from the side to move. With White to move, Black made the
			// two-step, so the target is on rank 6; otherwise it is on rank 3. For example,
			// passTarget 4 with Black to move prints " d3".
			sb.append (' ').append (COLUMNS.charAt (passTarget-1)).append (whiteMove ? 6 : 3);
		}
		
		sb.append (' ').append (halfMoves).append (' ').append (fullMoves);
		
		// Reserve counts are written only for Wild, in code order 1 to 12, which is the order
		// setFEN reads them back.
		if (gameType == WILD) {
			for (int i=0; i<12; i++) {
				sb.append (' ').append (figures [i+1]);
			}
		}
		
		return sb.toString ();
	}

	/**
	 * Check for possibility to move and promote and move.
	 * @return 0 - not possible;1 - ok, success;2 - possible promotion now
	 */
	public int makeMove (int from, int to, int promote) {
		int res;
		// Special case (Wild)
		if (gameType == WILD && from == to) {
			int old = this.promote;
			this.promote = promote;
			res = makeMove (from, to);
			if (res == 0)
				this.promote = old;
		} else {
			res = makeMove (from, to);
			if (res == 2) {
				makePromotion (promote);
			}
		}
		return res;
	}
	
	/**
	 * Promote (after promotion possible)
	 */
	public void makePromotion (int promote) {
		if (promote > 0 && promote <= 4) {
			if (wasPromotion) {
				position [to] = promote + 1 + (whiteMove ? 6 : 0);
			}
			// returnNotation prints it as the promotion suffix. Any other value keeps the
			// auto-queen's 1.
			this.promote = promote;
		}
	}

	/**
	 * Check if from and to square exist and move figure inside board
	 * @param from
	 * @param to
	 * @return 0 - not possible;1 - ok, success;2 - possible promotion now
	 */
	public int makeMove (int from, int to) {
		if (from < 0 || from > 63 || to < 0 || to > 63)
			return 0;
		int fig = position [from];
		int newPassTarget = 0;
		int passSquare = -1;
	
		// An empty or invalid origin gets past this only while promote is nonzero, which is how a
		// Wild drop onto an empty square reaches the drop branch.
		if ((fig <= 0 || fig > 12) && promote == 0) {
			return 0;
		}
		
		// Outside Wild an origin equal to the target is refused; only a Wild drop uses from == to.
		if (from == to && gameType != WILD) {
			return 0;
		}
		
		// The origin must hold a piece of the side to move. A drop (from == to) skips this test
		// because its origin is the empty target square.
		if (fig <= 6 && !whiteMove || fig > 6 && whiteMove) {
			if (from != to) {
				return 0;
			}
		}

		//Check for some attacks (Looser): a non-capturing move is refused while a capture is possible
		if (gameType == LOOSER) {
			// col is the mover's attack bit. passTargetCell is the en passant square the mover
			// could capture on; with White to move it is on row 5, so passTarget 5 gives 40 + 4 =
			// 44, the e6 square.
			int col = 0;
			int passTargetCell = -1;
			if (whiteMove)
				col = 1;
			else
				col = 2;

			if (passTarget > 0) {
				if (whiteMove)
					passTargetCell = 40 + passTarget-1;
				else
					passTargetCell = 16 + passTarget-1;
			}
			
			// Only a quiet move triggers the search, meaning an empty target that is not an en
			// passant pawn capture. For each own piece, every attacked square holding an enemy
			// piece, or the en passant cell for a pawn, is tried by moving the piece there and
			// testing the king. The board is restored after each trial, and one legal capture
			// makes the quiet move return 0.
			if (position [to] == 0 && (to != passTargetCell || (to == passTargetCell && fig != 6 && fig != 12))) {
				for (int i=0; i<64; i++) 
					if (whiteMove && position [i] > 0 && position [i] <= 6
							|| 
							!whiteMove && position [i] > 6 && position [i] <= 12) 
					{
						for (int j=0; j<64; j++)
							captureMap [j] = 0;
						addCaptureMapFor (position, captureMap, i, false);
						for (int j=0; j<64; j++)
							
							if (whiteMove && (captureMap [j] & col) != 0 && ((position [j] >= 7 && position [j] <= 12) || j == passTargetCell && position [i] == 6) 
								|| 
								!whiteMove && (captureMap [j] & col) != 0 && ((position [j] <= 6 && position [j] > 0) || j == passTargetCell && position [i] == 12))						 
							{
								int capt = position [j];
								position [j] = position [i];
								position [i] = 0;
									
								makeCaptureMap (position, temp, false);
								boolean possibleMove = false;
								if (!isKingUnderAttack (position, temp, whiteMove))
									possibleMove = true;
									
									
								position [i] = position [j];
								position [j] = capt;
								
								if (possibleMove) {
									return 0;
								}
							}
					}
			}
		}
		
		// A target holding one of the mover's own pieces is refused for every piece type, before
		// any pattern check.
		if (position [to] != 0) {
			if (whiteMove && position [to] <= 6 || !whiteMove && position [to] > 6) {
				return 0;
			}
		}
		
		// Column and row of both squares; for example, square 28 is column 4, row 3.
		int fromX = from % 8;
		int fromY = from / 8;
		int toX = to % 8;
		int toY = to / 8;
		
		// Drop rules: the code must be one of the mover's pieces (1 to 6 for White, 7 to 12 for
		// Black), the square must be empty, and the reserve count must be above zero. A pawn is
		// never placed on row 0 or 7.
		if (gameType == WILD && from == to) {
			// Putting a reserve figure on an empty square
			if (whiteMove && (promote < 1 || promote > 6) || !whiteMove && (promote < 7 || promote > 12)
					||
					position [to] != 0
					) 
			{
				return 0;
			}
			if (figures [promote] == 0) {
				return 0;
			}
			if ((promote == 6 || promote == 12) && (toY == 0 || toY == 7)) {
				return 0;
			}
		} else {
		
			if (fig == 5 || fig == 11) {//Knight
				boolean ok = false;
				// A knight move is exactly one square on one axis and two on the other.
				ok = Math.abs (fromX - toX) == 1 && Math.abs (fromY - toY) == 2 || Math.abs (fromX - toX) == 2 && Math.abs (fromY - toY) == 1;
				if (!ok) {
					return 0;
				}
			}
			else if (fig == 4 || fig == 10) {//Bishop
				if (Math.abs (fromX - toX) != Math.abs (fromY - toY)) 
					return 0;
				int dx = 0;
				int dy = 0;
				if (fromX < toX) 
					dx = 1;
				else 
					dx = -1;
				if (fromY < toY) 
					dy = 1;
				else 
					dy = -1;
				int x = fromX+dx;
				int y = fromY+dy;
				
				// The cells strictly between the two squares must be empty. Because the step is
				// equal on both axes, y reaches toY exactly when x reaches toX, so testing x alone
				// ends the walk. The target cell itself was already handled by the own-colour
				// test.
				while (x != toX) {
					if (position [y*8+x] != 0) {
						return 0;					
					}
					x += dx;
					y += dy;
				}
			}
			else if (fig == 3 || fig == 9) {//Rook
				if (fromX != toX && fromY != toY) 
					return 0;
				int dx = 0;
				int dy = 0;
				// A rook move keeps one coordinate, so exactly one of dx and dy is nonzero.
				if (fromY == toY) 
					if (fromX < toX) 
						dx = 1;
					else
						dx = -1;
				else
					if (fromY < toY)
						dy = 1;
					else 
						dy = -1;
				int x = fromX+dx;
				int y = fromY+dy;
				
				while (x != toX || y != toY) {
					if (position [y*8+x] != 0) { 
						return 0;					
					}
					x += dx;
					y += dy;
				}
			}
			else if (fig == 2 || fig == 8) {//Queen
				// The queen moves like a rook when it stays on its row or column, and like a
				// bishop otherwise.
				if (fromX == toX || fromY == toY) {
					int dx = 0;
					int dy = 0;
					if (fromY == toY) 
						if (fromX < toX) 
							dx = 1;
						else
							dx = -1;
					else
						if (fromY < toY)
							dy = 1;
						else 
							dy = -1;
					int x = fromX+dx;
					int y = fromY+dy;
					
					while (x != toX || y != toY) {
						if (position [y*8+x] != 0) { 
							return 0;					
						}
						x += dx;
						y += dy;
					}
				}
				else {
					if (Math.abs (fromX - toX) != Math.abs (fromY - toY)) 
						return 0;					
					int dx = 0;
					int dy = 0;
					if (fromX < toX) 
						dx = 1;
					else 
						dx = -1;
					if (fromY < toY) 
						dy = 1;
					else 
						dy = -1;
					int x = fromX+dx;
					int y = fromY+dy;
					
					while (x != toX) {
						if (position [y*8+x] != 0) {
							return 0;					
						}
						x += dx;
						y += dy;
					}
				}
			}
			else if (fig == 6 || fig == 12) {//Pawn
				boolean ok = false;
				
				// d is the forward row step: +1 for White, -1 for Black.
				int d = 0;
				if (fig == 6)
					d = 1;
				else
					d = -1;
				
				boolean oneStep = false;
				if (fromX == toX && fromY + d == toY) {
					oneStep = position [to] == 0;
				}
				boolean twoStep = false;
				// A two-step needs both cells ahead empty and the pawn on its starting row: row 1
				// for White, row 6 for Black.
				if (fromX == toX && fromY + d*2 == toY) {
					twoStep = position [to] == 0
						&& 
						position [(fromY + d)*8 + fromX] == 0
						&&
						(fromY == 6 && !whiteMove || fromY == 1 && whiteMove);
				}
				boolean capture = false;
				if (Math.abs (fromX - toX) == 1 && fromY + d == toY) {
					capture = position [to] != 0 
						&&
						(position [to] <= 6 && !whiteMove || position [to] > 6 && whiteMove);
				}
				boolean enPassant = false;
				if (Math.abs (fromX - toX) == 1 && fromY + d == toY) {
					// En passant needs the target column to be passTarget-1 and the target row to
					// be 5 for White or 2 for Black. For example, after Black's d7-d5 passTarget
					// is 4, so a white pawn on e5 may go to d6 (column 3, row 5).
					enPassant = toX == passTarget-1 && (toY == 5 && whiteMove || toY == 2 && !whiteMove); 
				}
				
				ok = oneStep || twoStep || capture || enPassant;
				if (!ok) {
					return 0;
				}
				
				// The captured pawn stands one row behind the target. For the d6 example, 43 - 8 =
				// 35 is d5.
				if (enPassant && !capture) 
					passSquare = (toY - d) * 8 + toX;
				
				if (twoStep) {
					// Stores the file for the opponent's next move. Any other accepted move leaves
					// newPassTarget at 0, which clears the old target.
					newPassTarget = fromX+1;
				}
			}
			else if (fig == 1 || fig == 7) {//King
				// Check castling
				int c = 0;
				int y = 0;
				// c holds the mover's two castling bits shifted so that 1 is king side and 2 is
				// queen side; for Black, 12 >> 2 gives 3.
				if (whiteMove) {
					c = castling & 3;
					y = 0;
				} else {
					c = castling >> 2;
					y = 7;
				}
				// Castling is recognised as the king moving two columns along its home row from
				// column 4 while the matching right is still set. Any other two-column king move
				// falls through to the one-step rule and is refused.
				if (fromX == 4 && fromY == y && toY == y && Math.abs (toX - fromX) == 2 && (toX > fromX && (c & 1) != 0 || toX < fromX && (c & 2) != 0)) {
					if (position [to] == 0 && position [fromY*8+(fromX+toX)/2] == 0) {
						// In Blind the map is zeroed, so castling out of, through or into attacked
						// squares is not tested there.
						if (gameType != BLIND)
							makeCaptureMap (position, captureMap, false);
						else
							for (int i=0; i<64; i++)
								captureMap [i] = 0;
						// col is the enemy's attack bit.
						int col = 0;
						if (whiteMove)
							col = 2;
						else
							col = 1;
						if (toX > fromX) {
							if (whiteMove && position [y*8+7] != 3 || !whiteMove && position [y*8+7] != 9)
								return 0;
							// King side: squares from+1 and from+2 must be empty, and columns 4 to
							// 6 (the king's start, the crossed square and the destination) must
							// not be attacked.
							for (int i=from+1; i<=from+2; i++) 
								if (position [i] != 0)
									return 0;
							for (int i=fromX; i<=fromX+2; i++) 
								if ((captureMap [fromY*8+i] & col) != 0)
									return 0;
							position [to] = position [from];
							position [to-1] = position [fromY*8+7];
							position [fromY*8+7] = 0;
							position [from] = 0;
							figureMoved = -1;
						} else {
							if (whiteMove && position [y*8] != 3 || !whiteMove && position [y*8] != 9)
								return 0;
							// Queen side: columns 3 down to 1 must be empty, but only columns 4
							// down to 2 are tested for attacks, since the king stops on column 2.
							for (int i=from-1; i>=from-3; i--) 
								if (position [i] != 0)
									return 0;
							for (int i=fromX; i>=fromX-2; i--) 
								if ((captureMap [fromY*8+i] & col) != 0)
									return 0;
							position [to] = position [from];
							position [to+1] = position [fromY*8];
							position [fromY*8] = 0;
							position [from] = 0;
							figureMoved = -2;
						}
						// Clears both of the mover's rights: 0xfffffffc drops bits 1 and 2, and
						// 0xfffffff3 drops bits 4 and 8. The general king test further down is
						// never reached, because the destination was already checked against the
						// attack map.
						castling &= whiteMove ? 0xfffffffc : 0xfffffff3; 
						capturedFigure = 0;
						
						this.from = from;
						this.to = to;
						promote = 0;
						if (!whiteMove)
							fullMoves++;
						halfMoves++;
						passTarget = 0;
						wasPromotion = false;
						whiteMove = !whiteMove;
						return 1;
					}
				}
				
				// Any other king move must be a single step in any direction.
				if (Math.abs (fromX - toX) > 1 || Math.abs (fromY - toY) > 1) {
					return 0;
				}
				
			}
		}
			
		// Wild
		if (gameType == WILD && from == to) {
			// The dropped piece is placed first so the attack map sees it, and a drop that leaves
			// the mover's king attacked is taken back.
			position [to] = promote;
			makeCaptureMap (position, captureMap, false);
				
			if (isKingUnderAttack (position, captureMap, whiteMove)) {
				position [to] = 0;
				return 0;
			}
			figures [promote]--;
			capturedFigure = 0;
			if (!whiteMove)
				fullMoves++;
			wasPromotion = false;
			passTarget = 0;
			// promote is left holding the dropped code, which is why returnNotation checks from !=
			// to before it prints a promotion suffix.
			figureMoved = promote;
			whiteMove = !whiteMove;
			halfMoves = 0;
			this.from = from;
			this.to = to;
			return 1;
		}
		
		//let's simulate move and check king 
		int capt = position [to];
		position [to] = position [from];
		position [from] = 0;
		
		// For en passant the target was empty, so the captured pawn is lifted from passSquare and
		// capt records it.
		if (passSquare >= 0) {
			capt = position [passSquare];
			position [passSquare] = 0;
		}
		
		boolean overrideCheck = false;
		int[] beforeBlast = null;
		int castlingBeforeBlast = castling;
		
		// In an Atomic capture, a 3x3 blast centred on the target removes every non-pawn piece,
		// and also removes the capturing piece even when it is a pawn.
		if (gameType == ATOMIC && capt != 0) {
			int cy = to / 8;
			int cx = to % 8;
			
			int yourKing = whiteMove ? 1 : 7; 
			int hisKing = whiteMove ? 7 : 1;
			boolean hasYourKing = false;
			boolean hasHisKing = false;
			// Scans the 3x3 area around the target, skipping cells off the board. The capturing
			// piece already stands on to, so a king that captures counts as being inside its own
			// blast and is refused.
			for (int i=-1; i<2; i++) {
				if (cy+i < 0 || cy+i > 7)
					continue;
				for (int j=-1; j<2; j++) {
					if (cx+j < 0 || cx+j > 7)
						continue;
					
					int f = position [(cy+i)*8+cx+j];
					if (f == yourKing)
						hasYourKing = true;
					if (f == hisKing)
						hasHisKing = true;
				}
			}
			
			
			// King remains intact - cannot capture every figure around.
			if (hasYourKing) {
				// Undoes the move for this refusal: the mover goes back and the captured piece
				// returns to passSquare or to.
				position [from] = position [to];
				if (passSquare >= 0) {
					position [passSquare] = capt;
					position [to] = 0;
				} else {
					position [to] = capt;
				}
				return 0;
			}

			//Kings 'neutralize' each other.
			if (hasHisKing)
				overrideCheck = true; 
			
			// Kept so that a move refused below can put the exploded pieces and rights back.
			beforeBlast = position.clone ();
			// The blast clears each non-pawn cell. Whatever explodes on a corner square also
			// clears that corner's castling right, using the same corner-to-bit mapping as the
			// capture rule below. When the enemy king was in the blast, overrideCheck stops the
			// king-safety test that follows.
			for (int i=-1; i<2; i++) {
				if (cy+i < 0 || cy+i > 7)
					continue;
				for (int j=-1; j<2; j++) {
					if (cx+j < 0 || cx+j > 7)
						continue;
					
					int cf = (cy+i)*8+cx+j;
					int f = position [cf];
					if (f == 0 || f == 6 || f == 12)
						continue;

					//explode
					if (cf == 7)
						this.castling &= 0xfffffffe; 
					if (cf == 0)
						this.castling &= 0xfffffffd; 
					if (cf == 63)
						this.castling &= 0xfffffffb; 
					if (cf == 56)
						this.castling &= 0xfffffff7; 
					
					position [cf] = 0;
				}
			}
			position [to] = 0;
		}
		
		// The test is skipped in Blind, where a king may be left attacked and getGameOver ends the
		// game when a king is captured.
		if (!overrideCheck && gameType != BLIND) {
			
			makeCaptureMap (position, captureMap, false);
			
			if (isKingUnderAttack (position, captureMap, whiteMove)) {
				// For Atomic, the exploded pieces and castling rights are restored from the copy
				// first. The copy was taken after the move was played, so the mover is then back
				// on to and the ordinary undo below applies.
				if (beforeBlast != null) {
					System.arraycopy (beforeBlast, 0, position, 0, 64);
					castling = castlingBeforeBlast;
				}
				position [from] = position [to];
				if (passSquare >= 0) {
					position [passSquare] = capt;
					position [to] = 0;
				} else {
					position [to] = capt;
				}
				return 0;
			}
		}
		
		capturedFigure = capt;
		if (capturedFigure != 0) {
			// In Wild a captured piece goes to the capturer's reserve with its colour flipped, so
			// a black knight (11) taken by White adds to figures[5]. Other variants count the
			// captured code itself.
			if (gameType == WILD)
				if (capturedFigure <= 6)
					figures [capturedFigure+6]++;
				else 
					figures [capturedFigure-6]++;
			else
				figures [capturedFigure]++;
		}
		
		// A captured rook on its initial square cancels that castling
		if (capturedFigure != 0) {
			// Corner squares map to rights as follows: 7 (h1) clears bit 1, 0 (a1) bit 2, 63 (h8)
			// bit 4, and 56 (a8) bit 8.
			if (to == 7)
				castling &= 0xfffffffe; 
			if (to == 0)
				castling &= 0xfffffffd; 
			if (to == 63)
				castling &= 0xfffffffb; 
			if (to == 56)
				castling &= 0xfffffff7; 
		}
		
		this.from = from;
		this.to = to;
		promote = 0;
		if (!whiteMove)
			fullMoves++;
		wasPromotion = false;
		passTarget = newPassTarget;
		figureMoved = fig;
		// A rook leaving column 0 or 7 on row 0 or 7 drops the mover's right on that side, and a
		// king move drops both of the mover's rights.
		if (fig == 3 || fig == 9) {
			if (fromX == 0 && (fromY == 0 || fromY == 7)) {
				castling &= whiteMove ? 0xfffffffd : 0xfffffff7;
			} else if (fromX == 7 && (fromY == 0 || fromY == 7)) {
				castling &= whiteMove ? 0xfffffffe : 0xfffffffb; 
			}
		} else if (fig == 1 || fig == 7) {
			castling &= whiteMove ? 0xfffffffc : 0xfffffff3; 
		}
		// whiteMove flips before the promotion step, so from here on it names the opponent of the
		// side that moved.
		whiteMove = !whiteMove;
		if (capturedFigure != 0 || fig == 6 || fig == 12)
			halfMoves = 0;
		else
			halfMoves++;
		
		// A pawn reaching row 0 or 7 becomes a queen at once: 8 after a Black move, 2 after a
		// White move. The method returns 2 so a caller can pick another piece through
		// makePromotion. An Atomic capture has already removed the pawn, so nothing is promoted
		// and 1 is returned.
		if ((fig == 6 || fig == 12) && (toY == 7 || toY == 0)) {
			if (gameType == ATOMIC && capt != 0) {
				return 1;
			}
			position [to] = (whiteMove ? 8 : 2);
			promote = 1;
			wasPromotion = true;
			return 2;
		}
		
		return 1;
	}

	/**
	 * Tests the enemy's bit on the king's cell; a white king is attacked when bit 2 is set there.
	 * With no king of that colour on the board the answer is false, so such a position never
	 * counts as check.
	 */
	private static boolean isKingUnderAttack (int[] pos, int[] cmap, boolean whiteMove) {
		int kingCell = 0;
		for (kingCell=0; kingCell<64; kingCell++) {
			if (pos [kingCell] == (whiteMove ? 1 : 7))
				break;
		}
		if (kingCell >= 64) {
			// No king on the board
			return false;
		}
		
		return ((whiteMove ? 2 : 1) & cmap [kingCell]) != 0;
	}
	
	/**
	 * Prints the board from row 7 down beside its attack map. Each map cell is "::|" for none, "*
	 * |" for White only, " +|" for Black only and "*+|" for both.
	 */
	private static void printCaptureMap (int[] position, int[] captureMap) {
		for (int i=7; i>=0; i--) {
			for (int j=0; j<8; j++)
				System.out.print (PIECES.charAt (position [i*8+j]) + " ");
			System.out.print ("   ");
			for (int j=0; j<8; j++) {
				if (captureMap [i*8+j] == 0)
					System.out.print ("::|");
					else if (captureMap [i*8+j] == 1)
						System.out.print ("* |");
					else if (captureMap [i*8+j] == 2)
						System.out.print (" +|");
						else if (captureMap [i*8+j] == 3)
							System.out.print ("*+|");
						
			}

			System.out.println ();
		}
		System.out.println ();
	}
	
	/**
	 * Clears the map, then ORs in the squares of every piece. With withAnyPawns false it gives
	 * attacked squares, and pawns mark both diagonals whatever stands there. With true it gives
	 * squares a piece could move to: pawn pushes, and pawn diagonals only when there is something
	 * to capture.
	 */
	private void makeCaptureMap (int[] position, int[] captureMap, boolean withAnyPawns) {
		
		for (int i=0; i<64; i++)
			captureMap [i] = 0;

		for (int m=0; m<64; m++) {
			if (position [m] == 0)
				continue;
			
			addCaptureMapFor (position, captureMap, m, withAnyPawns);
		} 
	}
	
	/**
	 * ORs into captureMap the squares reached by the piece on m, using the bit of that piece's
	 * colour. It does not clear the map, so callers that want one piece's squares zero the map
	 * first. Sliding pieces mark every cell up to and including the first occupied one, whatever
	 * its colour, so a defended piece shows as attacked.
	 */
	private void addCaptureMapFor (int[] position, int[] captureMap, int m, boolean withAnyPawns) {
		int fig = position [m];
		
		int col = 0;
		if (fig <= 6)
			col = 1;
		else 
			col = 2;
		
		int x = m % 8;
		int y = m / 8;
		
		if (fig == 5 || fig == 11) {//Knight
			markCapturePos (position, captureMap, x+2, y+1, col);
			markCapturePos (position, captureMap, x+2, y-1, col);
			markCapturePos (position, captureMap, x-2, y+1, col);
			markCapturePos (position, captureMap, x-2, y-1, col);
			markCapturePos (position, captureMap, x+1, y+2, col);
			markCapturePos (position, captureMap, x+1, y-2, col);
			markCapturePos (position, captureMap, x-1, y+2, col);
			markCapturePos (position, captureMap, x-1, y-2, col);
		}
		else if (fig == 4 || fig == 10) {//Bishop
			int f = 0;
			int a = 0;
			int b = 0;

			for (int i=1; i<8; i++)  {
				a = x-i;
				b = y+i;
				if (a < 0 || a >= 8 || b < 0 || b >= 8)
					break;
				f = position [b*8+a];
				captureMap [b*8+a] |= col;
				if (f != 0) 
					break;
			}            
			for (int i=1; i<8; i++)  {
				a = x-i;
				b = y-i;
				if (a < 0 || a >= 8 || b < 0 || b >= 8)
					break;
				f = position [b*8+a];
				captureMap [b*8+a] |= col;
				if (f != 0) 
					break;
			}            
			for (int i=1; i<8; i++)  {
				a = x+i;
				b = y+i;
				if (a < 0 || a >= 8 || b < 0 || b >= 8)
					break;

				f = position [b*8+a];
				captureMap [b*8+a] |= col;
				if (f != 0) 
					break;
			}            
			for (int i=1; i<8; i++)  {
				a = x+i;
				b = y-i;
				if (a < 0 || a >= 8 || b < 0 || b >= 8)
					break;
				f = position [b*8+a];
				captureMap [b*8+a] |= col;
				if (f != 0) 
					break;
			}            
			
		}
		else if (fig == 3 || fig == 9) {//Rook
			int f = 0;
			int a = 0;
			int b = 0;

			for (int i=1; i<8; i++)  {
				a = x-i;
				b = y;
				if (a < 0 || a >= 8 || b < 0 || b >= 8)
					break;
				f = position [b*8+a];
				captureMap [b*8+a] |= col;
				if (f != 0) 
					break;
			}            
			for (int i=1; i<8; i++)  {
				a = x+i;
				b = y;
				if (a < 0 || a >= 8 || b < 0 || b >= 8)
					break;
				f = position [b*8+a];
				captureMap [b*8+a] |= col;
				if (f != 0) 
					break;
			}
			
			for (int i=1; i<8; i++)  {
				a = x;
				b = y+i;
				if (a < 0 || a >= 8 || b < 0 || b >= 8)
					break;
				f = position [b*8+a];
				captureMap [b*8+a] |= col;
				if (f != 0) 
					break;
			}            
			for (int i=1; i<8; i++)  {
				a = x;
				b = y-i;
				if (a < 0 || a >= 8 || b < 0 || b >= 8)
					break;
				f = position [b*8+a];
				captureMap [b*8+a] |= col;
				if (f != 0) 
					break;
			}            
		}
		else if (fig == 2 || fig == 8) {//Queen
			int f = 0;
			int a = 0;
			int b = 0;

			for (int i=1; i<8; i++)  {
				a = x-i;
				b = y+i;
				if (a < 0 || a >= 8 || b < 0 || b >= 8)
					break;
				f = position [b*8+a];
				captureMap [b*8+a] |= col;
				if (f != 0) 
					break;
			}            
			for (int i=1; i<8; i++)  {
				a = x-i;
				b = y-i;
				if (a < 0 || a >= 8 || b < 0 || b >= 8)
					break;
				f = position [b*8+a];
				captureMap [b*8+a] |= col;
				if (f != 0) 
					break;
			}            
			for (int i=1; i<8; i++)  {
				a = x+i;
				b = y+i;
				if (a < 0 || a >= 8 || b < 0 || b >= 8)
					break;
				f = position [b*8+a];
				captureMap [b*8+a] |= col;
				if (f != 0) 
					break;
			}            
			for (int i=1; i<8; i++)  {
				a = x+i;
				b = y-i;
				if (a < 0 || a >= 8 || b < 0 || b >= 8)
					break;
				f = position [b*8+a];
				captureMap [b*8+a] |= col;
				if (f != 0) 
					break;
			}            
			
			for (int i=1; i<8; i++)  {
				a = x-i;
				b = y;
				if (a < 0 || a >= 8 || b < 0 || b >= 8)
					break;
				f = position [b*8+a];
				captureMap [b*8+a] |= col;
				if (f != 0) 
					break;
			}
			for (int i=1; i<8; i++)  {
				a = x+i;
				b = y;
				if (a < 0 || a >= 8 || b < 0 || b >= 8)
					break;
				f = position [b*8+a];
				captureMap [b*8+a] |= col;
				if (f != 0) 
					break;
			}

			for (int i=1; i<8; i++)  {
				a = x;
				b = y+i;
				if (a < 0 || a >= 8 || b < 0 || b >= 8)
					break;
				f = position [b*8+a];
				captureMap [b*8+a] |= col;
				if (f != 0) 
					break;
			}            
			for (int i=1; i<8; i++)  {
				a = x;
				b = y-i;
				if (a < 0 || a >= 8 || b < 0 || b >= 8)
					break;
				f = position [b*8+a];
				captureMap [b*8+a] |= col;
				if (f != 0) 
					break;
			}            
		}
		else if (fig == 6 || fig == 12) {//Pawn
			int d = 1;
			if (fig == 6)
				d = 1;
			else
				d = -1;
			
			// The en passant cell depends on the side to move, not on this pawn's colour: with
			// White to move and passTarget 4 it is 5*8 + 3 = 43.
			int passTargetCell = -1;
			if (passTarget != 0)
				passTargetCell = ((whiteMove ? 5 : 2) * 8) + passTarget - 1;
			
			// In move mode, forward cells are marked only while empty, and the second step only
			// from the starting row (1 for White, 6 for Black) with both cells empty. Diagonals
			// are marked only onto an enemy piece or the en passant cell.
			if (withAnyPawns) {
				if (y+d >= 0 && y+d < 8 && position [(y+d)*8+x] == 0) {
					markCapturePos (position, captureMap, x, y+d, col);
					if ((y == 6 && fig == 12) || (y == 1 && fig == 6)) {
						if (position [(y+d*2)*8+x] == 0)
							markCapturePos (position, captureMap, x, y+d*2, col);
					}
				}
				if (x > 0 && y+d >= 0 && y+d < 8 && (
						(
								position [(x-1)+(y+d)*8] != 0 && 
								(fig == 12 && position [(x-1)+(y+d)*8] <= 6 || fig == 6 && position [(x-1)+(y+d)*8] > 6)
						)
						||
						(x-1)+(y+d)*8 == passTargetCell
						||
						!withAnyPawns
				))
					markCapturePos (position, captureMap, x-1, y+d, col);
				if (x < 7 && y+d >= 0 && y+d < 8 && (
						(
								position [(x+1)+(y+d)*8] != 0 
								&&
								(fig == 12 && position [(x+1)+(y+d)*8] <= 6 || fig == 6 && position [(x+1)+(y+d)*8] > 6)
						)
						||
						(x+1)+(y+d)*8 == passTargetCell
						||
						!withAnyPawns
				))
					markCapturePos (position, captureMap, x+1, y+d, col);
				return;
			}
			
			// In attack mode, both diagonal cells are marked even when empty, and markCapturePos
			// drops any that fall off the board.
			markCapturePos (position, captureMap, x+1, y+d, col);
			markCapturePos (position, captureMap, x-1, y+d, col);
		}
		else if (fig == 1 || fig == 7) {//King
			markCapturePos (position, captureMap, x+1, y-1, col);
			markCapturePos (position, captureMap, x+1, y  , col);
			markCapturePos (position, captureMap, x+1, y+1, col);

			markCapturePos (position, captureMap, x-1, y-1, col);
			markCapturePos (position, captureMap, x-1, y  , col);
			markCapturePos (position, captureMap, x-1, y+1, col);
			
			markCapturePos (position, captureMap, x  , y+1, col);
			markCapturePos (position, captureMap, x  , y-1, col);
		}
	}
	
	/**
	 * Ignores coordinates off the board, so callers can pass raw offsets near the edges.
	 */
	private static void markCapturePos (int[] position, int[] captureMap, int x, int y, int col) {
		if (x < 0 || x > 7 || y < 0 || y > 7)
			return;
		
		captureMap [y*8+x] |= col;
	}
	
	/**
	 * Parse the notation and make the move.
	 * @return success
	 */
	public boolean parseNotation (String nota) {
		boolean ok = false;
		try {
			int num = 0;
			// The three-castle form is tested first because "O-O" is a prefix of "O-O-O". Both
			// move the king from column 4 of the home row (offset 0 or 56) to column 2 or 6, and
			// makeMove does the rest.
			if (nota.toLowerCase ().startsWith ("o-o-o") || nota.startsWith ("0-0-0")) {
				int homeOffset = whiteMove ? 0 : (8 * 7);
				ok = makeMove (homeOffset+4, homeOffset+2) > 0;
			} else if (nota.toLowerCase ().startsWith ("o-o") || nota.startsWith ("0-0")) {
				int homeOffset = whiteMove ? 0 : (8 * 7);
				ok = makeMove (homeOffset+4, homeOffset+6) > 0;
			} else {
				if (gameType == WILD && nota.indexOf ('@') >= 0) { 
					// n defaults to 6, the pawn, when the text starts with '@'. An uppercase
					// letter gives White's code, and 6 is added when Black is to move.
					int n = 6;
					if (nota.charAt (num) != '@') {
						n = PIECES.indexOf (nota.charAt (num));
						num++;
					}
					if (nota.charAt (num) != '@') {
						ok = false;
					} else {
						int fig = n + (whiteMove ? 0 : 6);
						num++;
						int x = COLUMNS.indexOf (nota.charAt (num));
						num++;
						int y = Character.getNumericValue (nota.charAt (num)) - 1;
						ok = makeMove (x+y*8, x+y*8, fig) == 1;
					}
				} else {
					int n = PIECES.indexOf (nota.charAt (num));
					int fig = 0;
					// Only K, Q, R, B or N (codes 1 to 5) names a piece; any other first character
					// must be a file letter, which starts a pawn move.
					if (n <= 5 && n > 0) {
						fig = n + (whiteMove ? 0 : 6);
						num++;
					} else {
						if (COLUMNS.indexOf (nota.charAt (num)) < 0)
							return false;
						if (whiteMove)
							fig = 6;
						else
							fig = 12;
					}
				
					int srcx = -1;
					int srcy = -1;
					int dstx = -1;
					int dsty = -1;
					int prom = 0;
					if (COLUMNS.indexOf (nota.charAt (num)) >= 0) {
						srcx = COLUMNS.indexOf (nota.charAt (num));
						num++;
					}
					if (Character.isDigit (nota.charAt (num))) {
						srcy = Character.getNumericValue (nota.charAt (num)) - 1;
						num++;
					}
					if (num < nota.length () && nota.charAt (num) == 'x') {
						num++;
						if (COLUMNS.indexOf (nota.charAt (num)) >= 0) {
							dstx = COLUMNS.indexOf (nota.charAt (num));
							num++;
							if (Character.isDigit (nota.charAt (num))) {
								dsty = Character.getNumericValue (nota.charAt (num)) - 1;
								num++;
							} else {
								return false;
							}
						} else {
							return false;
						}
					} else {
						if (num < nota.length () && nota.charAt (num) == '-') 
							num++;
						
						if (num < nota.length () && COLUMNS.indexOf (nota.charAt (num)) >= 0) {
							dstx = COLUMNS.indexOf (nota.charAt (num));
							num++;
							if (Character.isDigit (nota.charAt (num))) {
								dsty = Character.getNumericValue (nota.charAt (num)) - 1;
								num++;
							} else {
								return false;
							}
						} else {
							// When only one square was given, it is the destination: "Nf3" first
							// reads f and 3 as the origin and moves them here. For a pawn the file
							// is kept as the origin, so "e4" searches column 4 only.
							dsty = srcy;
							dstx = srcx;
							srcx = -1;
							srcy = -1;
							if (fig == 6 || fig == 12)
								srcx = dstx;
						}
					}
					if (num < nota.length ()) {
						char pp = nota.charAt (num);
						if (pp == '=') {
							num++;
							// prom uses the makePromotion scale, so Q gives 2-1 = 1 and N gives
							// 5-1 = 4. Lowercase letters are tried next through a lowercased copy
							// of PIECES, whose first q is at index 2.
							prom = PIECES.indexOf (nota.charAt (num)) - 1;
							if (prom < 1 || prom > 4) 
								prom = PIECES.toLowerCase ().indexOf (nota.charAt (num)) - 1;
							if (prom < 1 || prom > 4) 
								return false;
						} else {
							// Without '=', only a trailing uppercase Q, R, B or N sets the
							// promotion, and other trailing characters such as '+' or '#' are
							// ignored.
							int ppn = PIECES.indexOf (pp);
							if (ppn > 1 && ppn <= 5) {
								prom = ppn - 1;
							}
						}
					}
					
					if (dsty == -1 || dstx == -1) {
						return false;
					}
					
					// With no origin known, every square holding the piece is tried in index order
					// until makeMove accepts one; makeMove undoes each refused trial itself. A
					// loop index below 64 means a move was made.
					if (srcx == -1) {
						if (srcy == -1) {
							int i=0;
							for (; i<64; i++) {
								if (position [i] == fig) {
									int nr = makeMove (i, dstx+dsty*8);
									if (nr == 2) {
										makePromotion (prom);
									}
									if (nr != 0)
										break;
								}
							}
							ok = i < 64;
						} else {
							// With only the origin rank known, the eight squares of that row are
							// tried.
							int i = srcy * 8;
							for (; i<srcy*8+8; i++) {
								if (position [i] == fig) {
									int nr = makeMove (i, dstx+dsty*8);
									if (nr == 2) {
										makePromotion (prom);
									}
									if (nr != 0)
										break;
								}
							}
							ok = i < srcy*8 + 8;
						}
					} else if (srcy == -1) {
						// With only the origin file known, squares in that column are tried upward
						// in steps of 8, and the three-argument makeMove applies prom itself.
						int i=srcx;
						for (; i<64; i+=8) {
							if (position [i] == fig) {
								int nr = makeMove (i, dstx+dsty*8, prom);
								if (nr != 0)
									break;
							}
						}
						ok = i < 64;
					} else {
						// With both known, the named piece must stand on the origin square. Pawn
						// moves skip this test and go straight to makeMove.
						if (position [srcx+srcy*8] != fig && (fig != 6 && fig != 12)) {
							ok = false;
						} else {
							int nr = makeMove (srcx+srcy*8, dstx+dsty*8);
							if (nr == 2) {
								makePromotion (prom);
							}
							ok = nr > 0;
						}
					}
				}
			}
		} catch (Exception ex) {
		}

		return ok;
	}
	
	/**
	 * Each value combines the occupant's colour (1 White, 2 Black, 0 empty) with the reach bits of
	 * the move-mode map. For example, an empty cell White can move to is 1, and a black piece
	 * White can take is 2|1 = 3. A new array is returned on every call.
	 */
	public int[] getBlindMap () {
		makeCaptureMap (position, temp1, true);
		
		int[] blindMap = new int [64];
		for (int i=0; i<64; i++) {
			blindMap [i] = (position [i] == 0 ? 0 : (position [i] <= 6 ? 1 : 2)) | temp1 [i];
		}
		return blindMap;
	}
	
	/**
	 * Examines only Classical and Random. It counts pieces per colour, kings included. With white
	 * true it returns true when Black has only its king, or when each side has two pieces and they
	 * are White queen against Black knight or bishop, or White rook against Black bishop. With
	 * white false the same tests run with the colours swapped.
	 */
	public boolean isDrawPosition (boolean white) {
		if (gameType != CLASSICAL && gameType != RANDOM)
			return false;
		
		int figw = 0;
		int figb = 0;
		int[] figs = new int [13];
		for (int i=0; i<64; i++) {
			int fig = position [i];
			figs [fig]++;
			if (fig >= 1 && fig <= 6)
				figw++;
			else if (fig != 0)
				figb++;
		}

		
		if (white) {
			if (figb == 1)
				return true;
			if (figw == 2 && figb == 2 && 
					(figs [2] == 1 && figs [11] == 1 || figs [2] == 1 && figs [10] == 1 || figs [3] == 1 && figs [10] == 1)) 
				return true;
		} else {
			if (figw == 1)
				return true;
			if (figw == 2 && figb == 2 && 
					(figs [8] == 1 && figs [5] == 1 || figs [8] == 1 && figs [4] == 1 || figs [9] == 1 && figs [4] == 1))
				return true;
		}
		return false;
	}

	
	/**
	 * Returns 0 while play goes on. Otherwise the high byte is the winner (1 White, 2 Black, 3
	 * draw) and the low byte the reason: 6 king gone (Blind, Atomic), 7 Looser side without
	 * pieces, 1 checkmate, 4 fifty moves, 3 the material cases below, 2 no legal move. Call it
	 * after the move, while whiteMove names the side to reply.
	 */
	public int getGameOver () {
		// capturedFigure is the piece taken by the last move. Taking a king in Blind wins for the
		// side that moved, since whiteMove has already flipped.
		if (gameType == BLIND && (capturedFigure == 1 || capturedFigure == 7)) {
			return ((whiteMove ? 2 : 1) << 8) | 6;
		}
		
		if (gameType == LOOSER) {
			int n = 0;
			for (int i=0; i<64; i++) {
				int fig = position [i];
				// Kings (codes 1 and 7) are not counted, so a side to move left with only its king
				// wins Looser.
				if (whiteMove && fig > 1 && fig <= 6 || !whiteMove && fig > 7 && fig <= 12) 
					n++;
			}
			if (n == 0) {
				return ((whiteMove ? 1 : 2) << 8) | 7;
			}
		}
		
		if (gameType == ATOMIC) {
			// The names are from the point of view of the side that just moved, and if either king
			// is gone that side wins.
			int yourKing = !whiteMove ? 1 : 7; 
			int hisKing = !whiteMove ? 7 : 1;
			boolean hasYourKing = false;
		    boolean hasHisKing = false;

		    for (int i=0; i<64; i++) {
				int f = position [i];
				if (f == yourKing)
					hasYourKing = true;
				if (f == hisKing)
					hasHisKing = true;
			}
			
			if (!hasYourKing || !hasHisKing) 
				return ((whiteMove ? 2 : 1) << 8) | 6;
		}
		
		// In Looser, being checkmated counts as a win for the mated side.
		if (getCheckMate () == 2) {
			if (gameType == LOOSER) {
				return ((whiteMove ? 1 : 2) << 8) | 1;
			} else {
				return ((whiteMove ? 2 : 1) << 8) | 1;
			}
		}
		
		// Fifty-move rule
		if (halfMoves >= 100) 
			return 0x304;

		// The material and no-move tests run only for these four types; Atomic and Blind that get
		// this far return 0 at the end.
		if (gameType == CLASSICAL || gameType == RANDOM || gameType == WILD || gameType == LOOSER) {
			int figw = 0;
			int figb = 0;
			int[] figs = new int [13];
			boolean wBishop = false;
			boolean bBishop = false;
			for (int i=0; i<64; i++) {
				int fig = position [i];
				figs [fig]++;
				if (fig >= 1 && fig <= 6)
					figw++;
				else if (fig != 0)
					figb++;

				boolean cw = false;
				// cw marks one square colour: b1 (index 1, row 0, column 1) is true and a1 is
				// false. Only the last bishop found of each colour is recorded, which is enough
				// for the one-bishop-each case tested below.
				if (i/8 % 2 == 0) {
					if (i % 2 == 1) {
						cw = true;
					}
				} else {
					if (i % 2 == 0) {
						cw = true;
					}
				}
				if (fig == 4) {
					wBishop = cw;
				} else if (fig == 10) {
					bBishop = cw;
				}
			}
	
			if (gameType == CLASSICAL || gameType == RANDOM) {
				if (figw == 1 && figb == 1) {
					return 0x303;
				}
				// A king with one knight or bishop against a lone king; codes 5 and 4 are White's
				// knight and bishop, 11 and 10 Black's.
				if (figw == 2 && figb == 1) {
					if (figs [5] == 1)
						return 0x303;
					if (figs [4] == 1)
						return 0x303;
				}

				if (figw == 1 && figb == 2) {
					if (figs [11] == 1)
						return 0x303;
					if (figs [10] == 1)
						return 0x303;
				}
				
				if (figw == 2 && figb == 2) {
					if (figs [4] == 1 && figs [10] == 1 && wBishop == bBishop) 
						return 0x303;
				}
			}
			if (gameType == WILD) {
				// A reserve piece can still be dropped on an empty square
				boolean havePiece = false;
				// Any reserve piece of the side to move counts, pawns included. With one in hand
				// and an empty square on the board, the game goes on.
				for (int i=0; i<6; i++) {
					if ((figures [whiteMove ? i+1 : i+7]) > 0) {
						havePiece = true;
						break;
					}
				}
				
				if (havePiece) {
					for (int i=0; i<64; i++) {
						if (position [i] == 0) {
							return 0;
						}
					}
				}
			}

			// Every own piece's move squares onto empty or enemy cells are tried on the real
			// board, with en passant lifting the pawn behind the target, and each trial is undone
			// after the king test. The first safe move returns 0; if none is found the result is
			// 0x302.
			for (int i=0; i<64; i++) {
				if (position [i] <= 0)
					continue;
				if (position [i] <= 6 && whiteMove || position [i] >= 7 && !whiteMove) {
					for (int j=0; j<64; j++) {
						captureMap [j] = 0;
					}

					addCaptureMapFor (position, captureMap, i, true);
					int fig = position [i];
					
					int passCell = -1;
					// The en passant column comes from the last move's origin (from % 8), not from
					// passTarget.
					if (passTarget > 0 && (fig == 6 || fig == 12)) 
						passCell = ((whiteMove ? 5 : 2) * 8) + (from % 8);
					
					
					for (int j=0; j<64; j++) {
						if (captureMap [j] <= 0)
							continue;
						
						if (position [j] == 0 || (position [j] <= 6 && !whiteMove || position [j] >= 7 && whiteMove)) {
							if (gameType == ATOMIC) {
								boolean expl = false;
								if ((j == passCell && position [j] % 6 == 0) || position [j] != 0) {
									int kingCell = 0;
									for (kingCell=0; kingCell<64; kingCell++) {
										if (position [kingCell] == (whiteMove ? 1 : 7))
											break;
									}
									int kx = kingCell % 8;
									int ky = kingCell / 8;
									for (int ki=-1; ki<2 && !expl; ki++) {
										if (ky+ki < 0 || ky+ki > 7)
											continue;
										for (int kj=-1; kj < 2; kj++) {
											if (kx+kj < 0 || kx+kj > 7)
												continue;
											if ((ky+ki)*8+kx+kj == j) {
												expl = true;
												break;
											}
										}
									}
								}
								if (expl)
									continue;
							}
							
							int tempPos = 0;
							// An en passant capture lifts the pawn behind the target: on row 5 it
							// is at j-8, otherwise at j+8.
							if (j == passCell) {
								if (j / 8 == 5) {
									tempPos = position [j-8];
									position [j-8] = 0;
								} else {
									tempPos = position [j+8];
									position [j+8] = 0;
								}
							} else
								tempPos = position [j]; 
							
							position [j] = position [i];
							position [i] = 0;
							
							
							makeCaptureMap (position, temp1, false);
							
							if (!isKingUnderAttack (position, temp1, whiteMove)) {
								position [i] = position [j];
								if (j == passCell) {
									if (j / 8 == 5) {
										position [j-8] = tempPos;
										position [j] = 0;
									} else {
										position [j+8] = tempPos;
										position [j] = 0;
									}
								} else
									position [j] = tempPos; 
								return 0;
							}
							
							position [i] = position [j];
							if (j == passCell) {
								if (j / 8 == 5) {
									position [j-8] = tempPos;
									position [j] = 0;
								} else {
									position [j+8] = tempPos;
									position [j] = 0;
								}
							} else
								position [j] = tempPos; 
						}
					}
				}
			}
			return 0x302;
		}
		
		return 0;
	}

	/**
	 * @return 0 - no check; 1 - check; 2 - checkmate
	 */
	public int getCheckMate () {
		int kingCell = 0;
		for (kingCell=0; kingCell<64; kingCell++) {
			if (position [kingCell] == (whiteMove ? 1 : 7))
				break;
		}
		if (kingCell >= 64) {
			// No king on the board
			return 0;
		}
		int king = position [kingCell];
		// The king is lifted while the map is built, so rook, bishop and queen lines continue
		// through its cell. A square behind the king on the checking line is then marked as
		// attacked and is not taken as an escape.
		position [kingCell] = 0;
		makeCaptureMap (position, captureMap, false);
		position [kingCell] = king;
		
		int kingAttacks = captureMap [kingCell];
		
		if (((whiteMove ? 2 : 1) & kingAttacks) == 0) {
			return 0;
		}
		
		boolean canEscape = false;
		int flag = whiteMove ? 2 : 1;
		int kx = kingCell%8;
		int ky = kingCell/8;
		if (gameType == ATOMIC) {
			int fig = 0;
			// In Atomic the king may step only to an empty, unattacked neighbour, since makeMove
			// refuses any capture with the king inside the blast.
			canEscape |= kx-1 >= 0 && (captureMap [kingCell-1] & flag) == 0 && (fig = position [kingCell-1]) == 0;
			canEscape |= kx+1 <  8 && (captureMap [kingCell+1] & flag) == 0 && (fig = position [kingCell+1]) == 0;
			
			canEscape |= ky-1 >= 0 && (captureMap [kingCell-8] & flag) == 0 && (fig = position [kingCell-8]) == 0;
			canEscape |= ky+1 <  8 && (captureMap [kingCell+8] & flag) == 0 && (fig = position [kingCell+8]) == 0;
	
			canEscape |= kx-1 >= 0 && ky-1 >= 0 && (captureMap [kingCell-9] & flag) == 0 && (fig = position [kingCell-9]) == 0;
			canEscape |= kx-1 >= 0 && ky+1 <  8 && (captureMap [kingCell+7] & flag) == 0 && (fig = position [kingCell+7]) == 0;
			
			canEscape |= kx+1 <  8 && ky-1 >= 0 && (captureMap [kingCell-7] & flag) == 0 && (fig = position [kingCell-7]) == 0;
			canEscape |= kx+1 <  8 && ky+1 <  8 && (captureMap [kingCell+9] & flag) == 0 && (fig = position [kingCell+9]) == 0;
		} else {
			// Elsewhere, an unattacked neighbour held by an enemy piece also counts. Attack maps
			// mark occupied cells, so a defended enemy piece is not an escape.
			canEscape |= kx-1 >= 0 && (captureMap [kingCell-1] & flag) == 0 && ((position [kingCell-1] == 0)
					|| position [kingCell-1] <= 6 && !whiteMove
					|| position [kingCell-1] >  6 &&  whiteMove);
			canEscape |= kx+1 <  8 && (captureMap [kingCell+1] & flag) == 0 && ((position [kingCell+1] == 0)
					|| position [kingCell+1] <= 6 && !whiteMove
					|| position [kingCell+1] >  6 &&  whiteMove);
			
			canEscape |= ky-1 >= 0 && (captureMap [kingCell-8] & flag) == 0 && ((position [kingCell-8] == 0)
					|| position [kingCell-8] <= 6 && !whiteMove
					|| position [kingCell-8] >  6 &&  whiteMove);
			canEscape |= ky+1 <  8 && (captureMap [kingCell+8] & flag) == 0 && ((position [kingCell+8] == 0)  
					|| position [kingCell+8] <= 6 && !whiteMove
					|| position [kingCell+8] >  6 &&  whiteMove);
	
			canEscape |= kx-1 >= 0 && ky-1 >= 0 && (captureMap [kingCell-9] & flag) == 0 && ((position [kingCell-9] == 0)  
					|| position [kingCell-9] <= 6 && !whiteMove
					|| position [kingCell-9] >  6 &&  whiteMove);
			canEscape |= kx-1 >= 0 && ky+1 <  8 && (captureMap [kingCell+7] & flag) == 0 && ((position [kingCell+7] == 0)  
					|| position [kingCell+7] <= 6 && !whiteMove
					|| position [kingCell+7] >  6 &&  whiteMove);
			
			canEscape |= kx+1 <  8 && ky-1 >= 0 && (captureMap [kingCell-7] & flag) == 0 && ((position [kingCell-7] == 0)
					|| position [kingCell-7] <= 6 && !whiteMove
					|| position [kingCell-7] >  6 &&  whiteMove);
			canEscape |= kx+1 <  8 && ky+1 <  8 && (captureMap [kingCell+9] & flag) == 0 && ((position [kingCell+9] == 0)  
					|| position [kingCell+9] <= 6 && !whiteMove
					|| position [kingCell+9] >  6 &&  whiteMove);
		}
		
		if (canEscape)
			return 1;

		int passCell = -1;
		if (gameType == ATOMIC) {
			int hisKingCell = 0;
			for (hisKingCell=0; hisKingCell<64; hisKingCell++) {
				if (position [hisKingCell] == (!whiteMove ? 1 : 7))
					break;
			}
			int hkx = hisKingCell%8;
			int hky = hisKingCell/8;
			
			// If the side to move attacks an enemy piece next to the enemy king, a capture there
			// would blow that king up, so 0 is returned.
			for (int ii=-1; ii<2; ii++) {
				if (hky+ii < 0 || hky+ii > 7)
					continue;
				for (int jj=-1; jj<2; jj++) {
					if (hkx+jj < 0 || hkx+jj > 7)
						continue;
					
					int ki = (hky+ii)*8 + hkx+jj;
					int value = captureMap [ki];
					if ((value & (whiteMove ? 1 : 2)) != 0) {
						int otherFig = position [ki];
						if (otherFig > 0 && (otherFig <= 6 && !whiteMove || otherFig > 6 && otherFig <= 12 && whiteMove))
							return 0;
					}
				} 
			}
			
			//Process explosion
			int[] captureMap = new int [64];
			// The local captureMap and position declared here hide the fields until this block
			// ends. Each candidate capture is played on a fresh copy of the board with its blast
			// applied, and any result that leaves the king unattacked returns 0.
			int[] position = new int [64];
			if (passTarget > 0)
				passCell = ((whiteMove ? 5 : 2) * 8) + passTarget - 1;
			for (int i=0; i<64; i++) {
				int fig = this.position [i];
				if (fig <= 0 || fig <= 6 && !whiteMove || fig > 6 && whiteMove) 
					continue;
				
				for (int j=0; j<64; j++)
					captureMap [j] = 0;
				addCaptureMapFor (this.position, captureMap, i, true);

				for (int j=0; j<64; j++) {
					int fi = this.position [j];
					boolean capt = fi > 0 && fi <= 6 && !whiteMove || fi > 6 && whiteMove
							||
							j == passCell && fig % 6 == 0;
					// fig % 6 == 0 limits the en passant cell to pawns (6 and 12).
					if (captureMap [j] > 0 && j != i && capt) {
						System.arraycopy (this.position, 0, position, 0, 64);
						int cy = j / 8;
						int cx = j % 8;
						
						int yourKing = whiteMove ? 1 : 7; 
						boolean hasYourKing = false;
					    
						for (int k=-1; k<2; k++) {
							if (cy+k < 0 || cy+k > 7)
								continue;
							
							for (int l=-1; l<2; l++) {
								if (cx+l < 0 || cx+l > 7)
									continue;
								
								int f = position [(cy+k)*8+cx+l];
								if (f == yourKing)
									hasYourKing = true;
							}
						}
						
						
						// King remains intact - cannot capture every figure around.
						if (hasYourKing)
							continue;

						for (int k=-1; k<2; k++) {
							if (cy+k < 0 || cy+k > 7)
								continue;
							for (int l=-1; l<2; l++) {
								if (cx+l < 0 || cx+l > 7)
									continue;
								
								int cf = (cy+k)*8+cx+l;
								int f = position [cf];
								if (f == 0 || f == 6 || f == 12)
									continue;
								
								position [cf] = 0;
							}
						}
						// Unlike the blast loop, these cells are cleared whatever they hold, so
						// both the capturing piece and the captured one vanish even when they are
						// pawns. For en passant, the pawn behind the target is removed as well.
						position [j] = 0;
						position [i] = 0;
						if (j == passCell && fig % 6 == 0) 
							if (j / 8 == 5)
								position [j-8] = 0;
							else 
								position [j+8] = 0;
						
						makeCaptureMap (position, temp1, false);
						
						if (!isKingUnderAttack (position, temp1, whiteMove))
							return 0;
						
						
					} 
				}
			}
		}
		
		// Counts the enemy pieces whose move map reaches the king. With two checkers only a king
		// step could help, and none exists at this point, so it is mate.
		int figNum = -1;
		int figs = 0;
		
		passCell = -1;
		
		for (int i=0; i<64; i++) {
			int fig = position [i];
			if (fig <= 0 || fig <= 6 && whiteMove || fig > 6 && !whiteMove) 
				continue;
			
			for (int j=0; j<64; j++)
				captureMap [j] = 0;
			addCaptureMapFor (position, captureMap, i, true);
			
			if ((captureMap [kingCell] & flag) != 0) {
				figs++;
				figNum = i;
				if (figs > 1) {
					return 2;
				}
			}
		}
		
		// Reaching here means the attack map showed the king attacked but no single enemy piece
		// reached it.
		if (figNum == -1)
			throw new java.lang.RuntimeException ("ChessEngine.isCheckMate(): figNum < 0");

		if (gameType == ATOMIC) {
			// In Atomic a checker next to the king cannot be captured without the blast taking the
			// king, and the king cannot capture, so the check is mate.
			for (int i=-1; i<2; i++) {
				if (ky+i < 0 || ky+i > 7)
					continue;
				for (int j=-1; j<2; j++) {
					if (kx+j < 0 || kx+j > 7)
						continue;
					
					if ((ky+i)*8+kx+j == figNum)
						return 2;
				}
			}
		}
		
		int fig = position [figNum];
		
		int fromX = kingCell % 8;
		int fromY = kingCell / 8;
		int toX = figNum % 8;
		int toY = figNum / 8;
		
		// temp marks the cells a defender could use: 1 on each cell between the king and a sliding
		// checker, and 2 on the checker's cell. Knights and pawns leave only the checker's cell.
		for (int i=0; i<64; i++) {
			temp [i] = 0;
		}
		if (fig == 4 || fig == 10) {
			if (Math.abs (fromX - toX) != Math.abs (fromY - toY)) 
				throw new java.lang.RuntimeException ("ChessEngine.isCheckMate(): bishop");
			
			int dx = 0;
			int dy = 0;
			if (fromX < toX) 
				dx = 1;
			else 
				dx = -1;
			if (fromY < toY) 
				dy = 1;
			else 
				dy = -1;

			int x = fromX+dx;
			int y = fromY+dy;
			
			while (x != toX) {
				temp [y*8+x] = 1;
				x += dx;
				y += dy;
			}
		}
		else if (fig == 3 || fig == 9) {
			if (fromX != toX && fromY != toY) 
				throw new java.lang.RuntimeException ("ChessEngine.isCheckMate(): rook");
			
			int dx = 0;
			int dy = 0;
			if (fromY == toY) 
				if (fromX < toX) 
					dx = 1;
				else
					dx = -1;
			else
				if (fromY < toY)
					dy = 1;
				else 
					dy = -1;

			int x = fromX+dx;
			int y = fromY+dy;
			
			while (x != toX || y != toY) {
				temp [y*8+x] = 1;
				x += dx;
				y += dy;
			}
			
		}
		else if (fig == 2 || fig == 8) {
			if (fromX == toX || fromY == toY) {
				int dx = 0;
				int dy = 0;
				if (fromY == toY) 
					if (fromX < toX) 
						dx = 1;
					else
						dx = -1;
				else 
					if (fromY < toY)
						dy = 1;
					else 
						dy = -1;

				int x = fromX+dx;
				int y = fromY+dy;
				
				while (x != toX || y != toY) {
					temp [y*8+x] = 1;
					x += dx;
					y += dy;
				}
			}
			else {
				if (Math.abs (fromX - toX) != Math.abs (fromY - toY)) 
					throw new java.lang.RuntimeException ("ChessEngine.isCheckMate(): queen");
				
				int dx = 0;
				int dy = 0;
				if (fromX < toX) 
					dx = 1;
				else 
					dx = -1;
				if (fromY < toY) 
					dy = 1;
				else 
					dy = -1;
				int x = fromX+dx;
				int y = fromY+dy;
				
				while (x != toX) {
					temp [y*8+x] = 1;
					x += dx;
					y += dy;
				}
			}
		} else if (fig == 6 || fig == 12) {
			// A pawn checker that has just made a two-step may be taken en passant. passCell is
			// the cell behind it: row 2 for a white pawn, row 5 for a black one. For example, a
			// black pawn on d5 gives 5*8 + 3 = 43.
			if (figNum%8 == passTarget-1)
				passCell = ((fig == 6 ? 2 : 5) * 8) + (figNum % 8);
		}
		
		temp [figNum] = 2;
		
		// Wild: check can be blocked by dropping a reserve piece
		if (gameType == WILD) {
			int f = 0;
			// Sums the reserves of codes 1 to 5 for White, or 7 to 11 for Black. Any of these can
			// be dropped on a blocking cell. Pawns alone may use only cells in rows 1 to 6
			// (indices 8 to 55).
			for (int i=1; i<6; i++)
				f += figures [whiteMove ? i : i+6];
			if (f > 0) {
				for (int i=0; i<64; i++) {
					if (temp [i] != 1)
						continue;
					
					return 1;
				}
			} else if ((figures [whiteMove ? 6 : 12]) > 0) {
				for (int i=8; i<56; i++) {
					if (temp [i] != 1)
						continue;
					
					return 1;
				}
			}
		}
		
		for (int i=0; i<64; i++) {
			
			fig = position [i];
			
			if (fig <= 0 || fig <= 6 && !whiteMove || fig > 6 && whiteMove) 
				continue;
			
			for (int j=0; j<64; j++)
				captureMap [j] = 0;
			addCaptureMapFor (position, captureMap, i, true);
			
			for (int j=0; j<64; j++) {
				if (captureMap [j] <= 0 || j == i)
					continue;

				// Each own piece, king included, tries every reachable blocking cell, the
				// checker's cell, or for a pawn the en passant cell. Each trial is played on the
				// board, tested and undone.
				if (temp [j] > 0 || (j == passCell && fig % 6 == 0)) { 
					if (gameType == ATOMIC) {
						boolean expl = false;
						// In Atomic, capturing the checker or taking en passant next to the own
						// king is skipped, because the blast would take the king.
						if (j == passCell && fig % 6 == 0 || j == figNum) {
							for (int ki=-1; ki<2 && !expl; ki++) {
								if (ky+ki < 0 || ky+ki > 7)
									continue;
								for (int kj=-1; kj < 2; kj++) {
									if (kx+kj < 0 || kx+kj > 7)
										continue;
									if ((ky+ki)*8+kx+kj == j) {
										expl = true;
										break;
									}
								}
							}
						}
						if (expl)
							continue;
					}

					int tempPos = 0;
					if (j == passCell && fig % 6 == 0) {
						if (j / 8 == 5) {
							tempPos = position [j-8];
							position [j-8] = 0;
						} else {
							tempPos = position [j+8];
							position [j+8] = 0;
						}
					} else
						tempPos = position [j]; 
					
					
					position [j] = position [i];
					position [i] = 0;
					
					makeCaptureMap (position, temp1, false);
					
					if (!isKingUnderAttack (position, temp1, whiteMove)) {
						position [i] = position [j];
						if (j == passCell && fig % 6 == 0) {
							if (j / 8 == 5) {
								position [j-8] = tempPos;
								position [j] = 0;
							} else {
								position [j+8] = tempPos;
								position [j] = 0;
							}
						} else
							position [j] = tempPos; 
						return 1;
					}
					
					position [i] = position [j];
					if (j == passCell && fig % 6 == 0) {
						if (j / 8 == 5) {
							position [j-8] = tempPos;
							position [j] = 0;
						} else {
							position [j+8] = tempPos;
							position [j] = 0;
						}
					} else
						position [j] = tempPos; 
				}
			}
		}
		
		return 2;
	}

	public int[] getPosition() {
		// Returns the engine's own array, not a copy, so a caller's writes change the position.
		return position;
	}

	public int getCaptured() {
		return capturedFigure;
	}

	public int getMoveNumber() {
		return fullMoves;
	}

	public int getHalfMovesNum() {
		return halfMoves;
	}

	public int getFigureMoved() {
		return figureMoved;
	}

	public int getFrom() {
		return from;
	}

	public int getTo() {
		return to;
	}

	public int getPromotion() {
		return promote;
	}

	public boolean isWhiteMove() {
		return whiteMove;
	}

	public void setMoveNumber (int num) {
		fullMoves = num;
	}

	public void setHalfMovesNum (int num) {
		halfMoves = num;
	}

	public void setWhiteMove (boolean w) {
		this.whiteMove = w;
	}

	/**
	 * Takes column+1, with 0 for none, the same form setFEN stores.
	 */
	public void setPassTarget (int num) {
		passTarget = num;
	}
	
	public int getPassTarget () {
		return passTarget;
	}

	public int getCastling() {
		return castling;
	}
	
	public void setCastling (int num) {
		castling = num;
	}

	/**
	 * Builds the text of the last accepted move from the last-move fields. It runs after the move,
	 * so the check suffix comes from getCheckMate for the side now to move. It returns an empty
	 * string while figureMoved is 0.
	 */
	public String returnNotation() {
		StringBuffer sb = new StringBuffer ();
		
		if (figureMoved == 0) {
			return sb.toString ();
		}
		if (figureMoved == -2) {
			sb.append ("O-O-O");
		} else 
		if (figureMoved == -1) {
			sb.append ("O-O");
		} else {

			if (gameType == WILD && from == to) {
				if (figureMoved == 6 || figureMoved == 12) {
					sb.append ('@');
				} else {
					// Drops always print an uppercase letter, for Black too; a pawn drop prints
					// only '@'.
					sb.append (Character.toUpperCase (PIECES.charAt (figureMoved))).append ('@');
				}
			} else {
				if (figureMoved != 6 && figureMoved != 12) {
					sb.append (Character.toUpperCase (PIECES.charAt (figureMoved)));
					
					boolean hor = false;
					boolean ver = false;
			
					// To disambiguate, the board is set back as it was before the move (mover on
					// from, captured code on to). Every other piece with the same code that could
					// reach to is then tested. The post-move contents are restored afterwards.
					int tempFig = position [to];
				
					position [from] = figureMoved;
					position [to] = capturedFigure;
					for (int i=0; i<64; i++) {
						if (i == to || i == from)
							continue;
						if (position [i] == figureMoved) {
							for (int j=0; j<64; j++) {
								captureMap [j] = 0;
							}
							addCaptureMapFor (position, captureMap, i, true);

							if (captureMap [to] == 0)
								continue;
							
							// In Blind any such piece counts. Elsewhere it counts only if moving
							// it to to would not leave its own king attacked, tested with
							// !whiteMove because whiteMove already names the opponent.
							if (gameType == BLIND) {
								if (i % 8 == from % 8)
									ver = true;
								else
									hor = true;
							} else {
								
								int tmp = position [to];
								position [to] = figureMoved;
								position [i] = 0;
								
								makeCaptureMap (position, captureMap, false);
								position [i] = figureMoved;
								position [to] = tmp;
								
								if (isKingUnderAttack (position, captureMap, !whiteMove))
									continue;
								// A rival on the same file needs the origin rank, and any other
								// rival needs the origin file. For example, rooks on a1 and a5
								// that both reach a3 give "R1a3".
								if (i % 8 == from % 8)
									ver = true;
								else
									hor = true;
							}
						}
					}
					position [to] = tempFig;
					position [from] = 0;
				
					if (hor)
						sb.append (COLUMNS.charAt (from%8));
					if (ver)
						sb.append (from/8 + 1);
				} else {
					// A pawn prints its origin file only when it changed column, which for a pawn
					// means a capture.
					if (from % 8 != to % 8)
						sb.append (COLUMNS.charAt (from%8));
				}
				if (capturedFigure > 0) 
					sb.append ('x');
			}
			
			sb.append (COLUMNS.charAt (to%8));
			sb.append ((to/8 + 1));
			
			// Values 1 to 4 map to PIECES indexes 2 to 5, the uppercase Q, R, B and N.
			if (promote > 0 && from != to)
				sb.append ('=').append (PIECES.charAt (promote+1));
		}
		
		// Appends + for check or # for mate, judged for the side now to move.
		int n = getCheckMate ();
		sb.append (n == 1 ? "+" : (n == 2 ? "#" : ""));
		
		return sb.toString ();
	}
	
}
