/*
 * Notification sent by a game controller to its listeners. The id says what kind of event it is,
 * and each specialised constructor sets its own id and fills only the public fields that kind
 * needs; the rest keep Java defaults. A listener checks getID first and then reads the matching
 * fields.
 */
package b21db.game;

import b21db.engine.Game;

import java.util.EventObject;

public class GameEvent
    extends EventObject
    {
    /**
     * Event kinds kept in id; every specialised constructor picks its own, while the two-argument
     * constructor takes any value.
     */
    public static final int GAME_STARTED = 0;
    public static final int GAME_STOPPED = 1;
    public static final int RESIGN_OFFERED = 2;
    public static final int CANCEL_OFFERED = 3;
    public static final int DRAW_OFFERED = 4;
    public static final int MOVE = 5;
    public static final int TIME = 6;
    public static final int GAME_INIT = 7;
    public static final int DATA_CHANGED = 255;
    
    public MoveInputSource whitePlayer;
    public MoveInputSource blackPlayer;
    public MoveInputSource commentator;

    public boolean active = true;

    public int position;
    public Game game;

    public String fen;
    
    public int id = 0;

    public int stopCause;
    
    public int result;
    public int forceResult;

    public String move;
    public int fromCell;
    public int toCell;
    public int promoteTo;
    public int moveNum;

    public long whiteTime;
    public long blackTime;
        
    public boolean white;

    public boolean isActive()
    {
	return active;
    }

    public void setActive(boolean a)
    {
	active = a;
    }

    
    public GameEvent(Object source, int eventID) 
	{
	super(source);
	id = eventID;
	}
    
    /**
     * Builds a GAME_INIT event; min and sec carry the time control and are filled only here.
     */
    public GameEvent(Object source, Game g, int position, String fen, boolean whiteMove, int min, int sec) 
	{
	this(source, GAME_INIT);
	this.game = g;
	this.position = position;
	this.fen = fen;
	this.white = whiteMove;
	this.min = min;
	this.sec = sec;
	}
    
    public GameEvent(Object source, int eventID, boolean white) 
	{
	this(source, eventID);
	this.white = white;
	}
    
    /**
     * Builds a GAME_STOPPED event carrying the stop cause, the result and the forced result.
     */
    public GameEvent(Object source, int cause, int result, int force) 
	{
	this(source, GAME_STOPPED);
	this.stopCause = cause;
	this.result = result;
	this.forceResult = force;
	}
    
    /**
     * Builds a MOVE event with the move text, its number, from and to cells, promotion piece and
     * side.
     */
    public GameEvent(Object source, String move, int moveNum,
                     int fromCell, int toCell, int promoteTo, boolean white) 
	{
	this(source, MOVE);
	this.move = move;

	this.white = white;
	this.fromCell = fromCell;
	this.toCell = toCell;
	this.promoteTo = promoteTo;
	this.moveNum = moveNum;
	}
    
    /**
     * Builds a TIME event; GameTimer passes both clocks in milliseconds.
     */
    public GameEvent(Object source, long white, long black) 
	{
	this(source, TIME);
	this.whiteTime = white;
	this.blackTime = black;
	}
    
    public int getID()
	{
	return id;
	}

    /**
     * Declared after the constructors, but only the GAME_INIT constructor sets min and sec.
     */
    public int min;

    public int sec;

    }
