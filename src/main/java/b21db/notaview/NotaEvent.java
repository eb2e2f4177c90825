/*
 * Event sent from the notation to a NotaListener such as a board, describing a step to another
 * position. It carries a step type, a move number, source and destination FEN, optional from and
 * to cells and promotion, and a check state. It can also hold piece, position and blind-map arrays
 * plus arrow and field marks. Every constructor sets gameType to 0. The arrays and prevMove have
 * no setters here, so they stay null unless code in the same package fills the protected fields.
 */
package b21db.notaview;

import java.util.ArrayList;
import java.util.EventObject;

public class NotaEvent
    extends EventObject
{
	/**
	 * Step types held in type and returned by getMoveType.
	 */
	public static final int MOVE_NEXT = 0;
	public static final int MOVE_PREV = 1;
	public static final int MOVE_OTHER = 2;

	protected int type;
	
	protected int moveNum;

	protected String destFen;

	protected String sourceFen;
	
	protected int sourceCell;

	protected int destCell;

	protected int promotion;

	protected int check;

	protected int [] figures;
	
	protected int [] position;

	protected int [] blindMap;

	protected int gameType;
	
	protected ArrayList arrows;

	protected ArrayList fields;

	protected NotaEvent prevMove = null;

	public NotaEvent(Object source, int type, int moveNum,
	                 String sourceFen, String destFen)
	{
		super(source);
		gameType = 0;
		this.destFen = destFen;
		this.sourceFen = sourceFen;
		this.type = type;
		// -1 means no cells or promotion were given.
		sourceCell = -1;
		destCell = -1;
		promotion = -1;
		this.moveNum = moveNum;
	}

	public NotaEvent(Object source, int type, int moveNum,
	                 String sourceFen, String destFen, int sourceCell,
	                 int destCell)
	{
		super(source);
		gameType = 0;
		this.destFen = destFen;
		this.sourceFen = sourceFen;
		this.type = type;
		this.sourceCell = sourceCell;
		this.destCell = destCell;
		promotion = -1;
		this.moveNum = moveNum;
	}

	public NotaEvent(Object source, int type, int moveNum,
	                 String sourceFen, String destFen,
	                 int sourceCell, int destCell, int promotion)
	{
		super(source);
		gameType = 0;
		this.destFen = destFen;
		this.sourceFen = sourceFen;
		this.type = type;
		this.sourceCell = sourceCell;
		this.destCell = destCell;
		this.promotion = promotion;
		this.moveNum = moveNum;
	}

	public int getMoveType()
	{
		return type;
	}
	
	public int getMoveNum()
	{
		return moveNum;
	}

	public NotaEvent getPrevMove()
	{
		return prevMove;
	}

	public String getSourceFen()
	{
		return sourceFen;
	}

	public String getDestFen()
	{
		return destFen;
	}

	public int getSourceCell()
	{
		return sourceCell;
	}

	public int getDestCell()
	{
		return destCell;
	}

	public int getPromotion()
	{
		return promotion;
	}

	public ArrayList getArrows()
	{
		return arrows;
	}
	
	public ArrayList getFields()
	{
		return fields;
	}

	/**
	 * Stores the given list itself; null clears the arrows.
	 */
	public void setArrows(ArrayList al)
	{
		if (al == null)
			arrows = null;
		else
			arrows = al;
	}

	/**
	 * Stores the given list itself; null clears the fields.
	 */
	public void setFields(ArrayList al)
	{
		if (al == null)
			fields = null;
		fields = al;
	}

	public int getCheck()
	{
		return check;
	}

	public void setCheck(int aCheck)
	{
		check = aCheck;
	}

	public int getGameType()
	{
		return gameType;
	}

	public void setGameType(int aType)
	{
		gameType = aType;
	}
	
	public int[] getFigures()
	{
		return figures;
	}
	
	public int[] getPosition()
	{
		return position;
	}

	public int[] getBlindMap()
	{
		return blindMap;
	}
	
}
