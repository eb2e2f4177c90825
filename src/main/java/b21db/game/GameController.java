/*
 * Declares what a game controller offers to players, a commentator and the notation view. It
 * connects move sources, sets up and starts a game, and adds, inserts or truncates moves. It also
 * steps through moves, handles draw, cancel and resign offers, corrects clocks and sends GameEvent
 * objects to registered listeners.
 */
package b21db.game;

import b21db.engine.Game;

/**
 * Interface between game and user
 */
public interface GameController {

	public void connectPlayers(MoveInputSource white, MoveInputSource black);
	public void connectCommentator(MoveInputSource white, boolean toOtherPlayers);
	public MoveInputSource getCommentator();
	public boolean isLocalCommentator();
	
	public void startGame();

	/**
	 * A game can be set up from time-control minutes and seconds plus a type code, or from an
	 * existing Game object.
	 */
	public void initGame(int timeMin, int timeSec, int type);
	public void initGame(Game game);
	
	// Add move on a top of current
	public String addMove(MoveInputSource player, int fromCell, int toCell, int promotion);
	// Insert move before current
	public String insertMove(MoveInputSource player, int fromCell, int toCell, int promotion);
	// Truncate from a specified move
	public void truncateFrom(int moveNum);
	// Alias to truncateFrom
	public void truncateFromMove(int moveNum);
	// Make alternative move from current position
	public void makeSubline(int moveNum, int fromCell, int toCell, int promotion);


	public boolean setMediaData(MoveInputSource m, int mediaType, Object mediaData);
	public boolean setMediaData(int moveNum, int mediaType, Object mediaData);

	public void setRuleChecking(boolean on);
	public boolean getRuleChecking();

	public void offerDraw(MoveInputSource  player);
	public void offerCancel(MoveInputSource  player);
	public void resign(MoveInputSource  player);

	public void selectFirst();
	public void selectPrevMove();
	public void selectNextMove();
	public void selectLast();

	public void stopGame(int cause, int time, int material);

	public int getMode();
	public void setMode(int gameMode);
	
	public boolean isWhiteMove();
	public boolean isGameStarted();

	public void continueGame();
	public void pauseGame();
	public void unmakeMove();
	
	/**
	 * Clock corrections can be given for both sides at once, for the side a move source plays, or
	 * by colour.
	 */
	public void correctTime(long white, long black);
	public void correctTime(MoveInputSource  p, long time);
	public void correctTime(boolean white, long time);

	/**
	 * Listeners get every GameEvent passed to fireGameEvent; GameTimer sends its TIME events
	 * through that method.
	 */
	public void addGameEventListener(GameEventListener gel);
	public void removeGameEventListener(GameEventListener gel);
	public void fireGameEvent(GameEvent ge);
	
	public int [] getPosition();

	public void addGraphics(int moveNumEncoded, int cellNum, int fig, int color);

	public void newGameData(String mes, byte [] gameData);
	public void selectLastMove();
	public String getFEN();

	/**
	 * Mode values taken by setMode and returned by getMode.
	 */
	public final static int MODE_FREE = 0;
	public final static int MODE_GAME = 1;
	public final static int MODE_FREE_GAME = 2;

}
