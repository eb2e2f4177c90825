/*
 * Notation node for one move. init splits the move text into a leading number, a piece letter, the
 * move body and a trailing check mark. It also strips any promotion suffix and looks up display
 * strings for the prefix and suffix annotation codes. getNotation and getLocaleNotation put these
 * parts back together. readData and writeData serialize the node after the NotaNode fields,
 * storing arrow and field marks as length-prefixed game data blocks. readData ends with init, so
 * the derived parts are rebuilt from the stored full move.
 */
package b21db.notaview;

import b21.io.A21InputStream;
import b21.io.A21OutputStream;

import b21db.Resources;
import b21db.engine.Game;
import b21db.engine.GameReader;
import b21db.engine.GameWriter;
import b21db.util.Util;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class MoveNode extends NotaNode
{
	public int suffix1;

	public int suffix2;

	public int prefix;

	protected int moveNum;

	public String number;

	protected String figure;

	protected int promote;

	protected String check;

	protected String move;

	protected String fullMove;

	protected int from;

	protected int to;

	public String fen;

	public ArrayList fields;

	public ArrayList arrows;

	protected String prefixStr, suffix1Str, suffix2Str;

	public MoveNode(NotaView nv, int level, String aMove,
	                int aMoveNum, String aFen, int aFrom, int aTo,
	                int aPromote, int aPrefix, int aSuffix1, int aSuffix2)
	{
		super(nv, level);
		init(aMove,
		     aMoveNum, aFen, aFrom, aTo,
		     aPromote, aPrefix, aSuffix1,
		     aSuffix2);
	}

	/**
	 * Leading digits, spaces and dots become number, e.g. "12. e4+" gives number "12. ". If none
	 * of its letters is in FIG_TXT, it then gives check "+" and move "e4".
	 */
	protected void init(String aMove,
	                    int aMoveNum, String aFen, int aFrom, int aTo,
	                    int aPromote, int aPrefix, int aSuffix1, int aSuffix2)
	{
		int i = 0;
		fullMove = aMove;
		move = "";
		number = "";
		figure = "";
		check = "";

		// Skip the leading move number
		for (i = 0; i < aMove.length(); i++)
		{
			if (!Character.isDigit(aMove.charAt(i)) && aMove.charAt(i) != ' '
			    && aMove.charAt(i) != '.')
				break;
		}

		if (i > 0)
			number = aMove.substring(0, i);

		// The piece letter is the first FIG_TXT character, in FIG_TXT order, found anywhere in the
		// move, not just at i. For a promotion it can therefore be the promoted piece, which the
		// notation methods then put after the move.
		for (int j = 0; j < NotaView.FIG_TXT.length(); j++)
		{
			int cn = aMove.indexOf(NotaView.FIG_TXT.charAt(j));
			if (cn >= 0)
			{
				figure = String.valueOf(NotaView.FIG_TXT.charAt(j));
				break;
			}
		}

		// Only a piece letter right after the number is skipped from the move body.
		if (i < aMove.length() && NotaView.FIG_TXT.indexOf(aMove.charAt(i)) >= 0)
			i++;

		if (aMove.length() > 0
		    && (aMove.charAt(aMove.length() - 1) == '+'
		        || aMove.charAt(aMove.length() - 1) == '#'))
		{
			check = String.valueOf(aMove.charAt(aMove.length() - 1));
			move = aMove.substring(i, aMove.length() - 1);
		}
		else
			move = aMove.substring(i);

		// Strip the promotion piece, with its '=' if present
		if (aPromote > 0 && aFrom != aTo)
		{
			// Needs at least two characters left: "e8=Q" and "e8Q" both become "e8".
			if (move.charAt(move.length() - 2) == '=')
				move = move.substring(0, move.length() - 2);
			else
				move = move.substring(0, move.length() - 1);
		}

		fen = aFen;
		from = aFrom;
		to = aTo;
		promote = aPromote;
		moveNum = aMoveNum;
		setAttr(aPrefix, aSuffix1, aSuffix2);
	}

	protected MoveNode(NotaView nv, byte[] data)
	{
		super(nv, data);
	}

	/**
	 * Rebuilds this node from another one through init and shares its arrow and field lists, the
	 * same objects rather than copies.
	 */
	public void update(NotaNode nn)
	{
		super.update(nn);
		MoveNode mn = (MoveNode) nn;
		init(mn.fullMove, mn.moveNum, mn.fen, mn.from, mn.to, mn.promote,
		     mn.prefix, mn.suffix1, mn.suffix2);
		arrows = mn.arrows;
		fields = mn.fields;
	}

	/**
	 * Must read in the order writeData writes: move, number, FEN, three bytes, three ints, then
	 * the arrow block and the field block. A block length of 0 leaves that list as it was.
	 */
	protected void readData(A21InputStream is)
	    throws java.io.IOException
	{
		super.readData(is);
		String fullMove = is.readUTF();
		int moveNum = is.readUnsignedShort();
		String fen = is.readUTF();
		int from = is.readByte();
		int to = is.readByte();
		int promote = is.readByte();
		int prefix = is.readInt();
		int suffix1 = is.readInt();
		int suffix2 = is.readInt();

		int n = is.readInt();
		if (n > 0)
		{
			// The block is loaded into a throwaway Game so a GameReader can return its mark list.
			Game g = new Game();
			byte[] gd = readBytes(is, n);
			g.setGameData(gd);
			GameReader gr = new GameReader(g);
			gr.nextTag(); // Force reading moves
			arrows = gr.getMarkMediaData();
		}

		n = is.readInt();
		if (n > 0)
		{
			Game g = new Game();
			byte[] gd = readBytes(is, n);
			g.setGameData(gd);
			GameReader gr = new GameReader(g);
			gr.nextTag(); // Force reading moves
			fields = gr.getMarkMediaData();
		}

		init(fullMove, moveNum, fen, from, to, promote,
		     prefix, suffix1, suffix2);
	}

	/**
	 * Reads exactly n bytes in chunks of up to 4096, e.g. 10000 comes as 4096, 4096 and 1808.
	 * readFully throws if the stream ends early.
	 */
	private static byte[] readBytes(A21InputStream is, int n)
	    throws java.io.IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		while (n > 0)
		{
			byte[] chunk = new byte[Math.min(n, 4096)];
			is.readFully(chunk);
			bos.write(chunk, 0, chunk.length);
			n -= chunk.length;
		}
		return bos.toByteArray();
	}

	/**
	 * moveNum is written as a short and read back unsigned, so only its low 16 bits survive. from,
	 * to and promote keep only their low 8 bits. Arrows use mark type 2 and fields type 1.
	 */
	protected void writeData(A21OutputStream os)
	    throws java.io.IOException
	{
		super.writeData(os);
		os.writeUTF(fullMove);
		os.writeShort(moveNum);
		os.writeUTF(fen);
		os.writeByte(from);
		os.writeByte(to);
		os.writeByte(promote);
		os.writeInt(prefix);
		os.writeInt(suffix1);
		os.writeInt(suffix2);

		if (arrows != null)
		{
			GameWriter gw = new GameWriter(null);
			gw.writeMarkMediaData(2, arrows);
			byte[] buf = gw.getGameData();
			os.writeInt(buf.length);
			os.write(buf);
		}
		else
			os.writeInt(0);

		if (fields != null)
		{
			GameWriter gw = new GameWriter(null);
			gw.writeMarkMediaData(1, fields);
			byte[] buf = gw.getGameData();
			os.writeInt(buf.length);
			os.write(buf);
		}
		else
			os.writeInt(0);
	}

	/**
	 * Even move numbers are black's: 2 gives true, 3 gives false.
	 */
	public boolean isBlackMove()
	{
		return moveNum % 2 == 0;
	}

	/**
	 * 0 when there is no check mark, 1 for '+', 2 for '#'.
	 */
	public int getCheck()
	{
		return check.length() != 0 ? (check.charAt(0) == '+' ? 1 : 2) : 0;
	}

	protected int getNotaWidth()
	{
		return width;
	}

	/**
	 * Codes with no entry in NOTA_NAG_ATTR show as empty strings.
	 */
	public void setAttr(int aPrefix, int aSuffix1, int aSuffix2)
	{
		prefix = aPrefix;
		suffix1 = aSuffix1;
		suffix2 = aSuffix2;

		prefixStr = (String) Resources.NOTA_NAG_ATTR.get(new Integer(
		                                                     aPrefix));
		suffix1Str = (String) Resources.NOTA_NAG_ATTR.get(new Integer(
		                                                      aSuffix1));
		suffix2Str = (String) Resources.NOTA_NAG_ATTR.get(new Integer(
		                                                      aSuffix2));

		if (prefixStr == null)
			prefixStr = "";
		if (suffix1Str == null)
			suffix1Str = "";
		if (suffix2Str == null)
			suffix2Str = "";
	}

	/**
	 * When a piece letter comes with a promotion, the letter follows the move ("e8" then the
	 * letter); otherwise it comes first. Any check mark is added last.
	 */
	public String getNotation()
	{
		String s = figure + move;

		if (move.startsWith("O-"))
			s = move;
		
		if (figure.length() > 0 && promote > 0 && from != to)
		{
			s = move + figure;
		}
		else
			s = figure + move;
		
		if (check.length() > 0)
		{
			s = s + check;
		}
		return s;
	}
        
        /**
         * Same assembly as getNotation, but with the piece letter passed through
         * Util.getLocaleFigure.
         */
        public String getLocaleNotation()
	{
		String fig = "";
		if (figure != null && !"".equals(figure)) {
                    fig = Util.getLocaleFigure(figure);
                }
		String s = fig + move;

		if (move.startsWith("O-"))
			s = move;

		if (figure.length() > 0 && promote > 0 && from != to)
		{
			s = move + fig;
		}
		else
			s = fig + move;
		
		if (check.length() > 0)
		{
			s = s + check;
		}
		return s;
	}

}
