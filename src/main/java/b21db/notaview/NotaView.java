/*
 * Keeps a chess game's notation as one flat list of nodes: an opening and a closing TermNode
 * around MoveNodes that hold each move's ply, FEN and squares, TextNodes for comments, and
 * opening/closing SubNode pairs around variations, whose depth is each node's tabNum. Selection
 * lives in the nodes' own flags, and the select methods end in detectSelectionChange, which
 * compares the new move with lastSelectedMove and sends board listeners a NotaEvent built through
 * the display engine myce. Edits play the move on ce from the FEN of the node it follows, insert
 * nodes, renumber neighbours with correctMovesConnection and keep the closing TermNode equal to
 * the main line's end through correctTermNode. Node inserts, deletes, updates and selection
 * changes are also sent as MutableEvents so another view can mirror them through performMute,
 * while the GameController methods run a timed game with two players, a commentator, a shared
 * GameTimer and a threefold-repetition count.
 */
package b21db.notaview;

import android.activities.EventActivity;

import b21db.engine.ChessBase;
import b21db.engine.ChessEngine;
import b21db.engine.Game;
import b21db.engine.GameParser;
import b21db.engine.GameWriter;
import b21db.engine.PgnParser;
import b21db.game.GameController;
import b21db.game.GameEvent;
import b21db.game.GameEventListener;
import b21db.game.GameTimer;
import b21db.game.MoveInputSource;
import b21db.util.Util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class NotaView implements GameController {
	
	/**
	 * Static, so every NotaView instance reads and edits one node list; both constructors and
	 * performMute's NEW_DATA replace it. Once a game is loaded, index 0 and the last index hold
	 * the opening and closing TermNodes, with moves, comments and variation brackets between them.
	 */
	public static List nodes;
	final static String FIG_TXT = "KQRBN";
	private static boolean antialiasing = true;
	
	static boolean figureShow = true;
	/**
	 * Set through setChanged, which calls detectActionChange only when the flag actually flips;
	 * edits set it and loading a game through newGame(Game) clears it.
	 */
	public boolean changed;
	private static int metrics = 1;
	private boolean init = false;
	
	private boolean updateRequested;
	
	/**
	 * Its notaHeader is refreshed whenever game tags change.
	 */
	private NotaControl nc;
	private int actualWidth;
	/**
	 * Holds one of the GameController modes MODE_FREE, MODE_GAME or MODE_FREE_GAME; insertMove and
	 * addMove branch on it to decide who may add a move and whether it extends the main line or
	 * opens a variation.
	 */
	private int modeState = 0;
	private boolean editable = true;
	public boolean pasteAsNewAllowed = true;
	/**
	 * Pending draw offers per side: offerDraw sets one, a move by one player clears the opponent's
	 * offer in fireGameEvents, and stopGame and initGame clear both.
	 */
	private boolean wDrawOffer;
	private boolean bDrawOffer;
	/**
	 * Set and cleared as a pair by connectPlayers; a player's move is accepted only on its turn,
	 * White when the closing ply count is even.
	 */
	private MoveInputSource whitePlayer;
	private MoveInputSource blackPlayer;
	private boolean localCommentator = false;
	/**
	 * Source whose moves are inserted at the selection in MODE_FREE and become variations in
	 * MODE_FREE_GAME; it also receives game events.
	 */
	private MoveInputSource commentator;
	public boolean gameStarted = false;
	public boolean gamePaused = false;
	public boolean gameInited = false;
	private boolean ruleChecking = true; 
	/**
	 * Repetition counter: maps the first four FEN fields (placement, side to move, castling, en
	 * passant) to how often that position was reached on the main line. initGame and newGameData
	 * fill it, fireGameEvents adds each new move, and unmakeMove and truncateFrom take counts back
	 * out.
	 */
	private HashMap positions = new HashMap();
	/**
	 * Holds the same Properties object as the loaded Game's tags, so edits through setGameTag
	 * reach that Game too; getGame works on a clone.
	 */
	private Properties gameTags;
	/**
	 * While false, insertNodeAt, deleteNodeAt and nodeUpdated send nothing; loadGame switches it
	 * off so a whole game is built silently and callers send one NEW_DATA with the full list
	 * instead.
	 */
	public boolean fireMutableEvents = true;
	/**
	 * Listener sets: each map uses the listener as key and its interface class as value, so adding
	 * the same listener twice keeps one entry.
	 */
	HashMap gameListenerList = new HashMap();
	HashMap notaListenerList = new HashMap();
	HashMap mutableListeners = new HashMap();
	/**
	 * Engine used only to turn a FEN into board data for NotaEvents and for getPosition and
	 * getFEN, so showing a position never disturbs the playing engine ce.
	 */
	private ChessEngine myce = new ChessEngine();
	/**
	 * Playing engine: every new move is validated on it after setting the FEN of the move it
	 * follows, and its game type decides which variant myce is set to.
	 */
	ChessEngine ce = new ChessEngine();
	
	/**
	 * Move whose position board listeners last received; detectSelectionChange compares the new
	 * selection with it to choose MOVE_NEXT, MOVE_PREV or MOVE_OTHER. Callers set it to null, or
	 * to a node no longer in the list, to force a full MOVE_OTHER: index -1 makes the lookup throw
	 * inside the try and the catch sends the new position.
	 */
	private NotaNode lastSelectedMove;
	/**
	 * Static clock shared by all instances; the no-argument constructor replaces it.
	 */
	public static GameTimer timer = new GameTimer();
	
	
	/**
	 * Keeps the caller's control and starts a fresh shared node list; gameTags stays null until a
	 * game is loaded, so the tag methods and newInitPosition need a newGame call first.
	 */
	public NotaView (NotaControl nc) {
		nodes = new ArrayList();
		this.nc = nc;
	}
	
	
	private ArrayList tempVector = new ArrayList(20);
	
	private static ArrayList instances = new ArrayList();
	
	/**
	 * Create Nota
	 */
	public NotaView() {
		// Resets the game flags and replaces the static timer and node list, so creating another
		// view also empties the list any existing view shows.
		gameStarted = false;
		gamePaused = false;
		gameInited = false;
		positions = new HashMap();
		timer = new GameTimer();
		nc = new NotaControl();
		nodes = new ArrayList();
		
		lastSelectedMove = null;
	}
	
	
	@Override
	protected void finalize () throws Throwable {
		super.finalize();
	}
	
	/**
	 * Releases the shared timer; close calls this, and since timer is static it affects every
	 * instance.
	 */
	public void destroy() {
		timer.destroy();
	}
	
	public int getNodesNum() {
		return nodes.size();
	}
	
	/**
	 * Appends at the end and, through insertNodeAt, sends NODE_INSERTED with the new index.
	 */
	public void addNode (NotaNode nn) {
		insertNodeAt (nn, nodes.size());
	}
	
	public void insertNodeAt (NotaNode nn, int num) {
		// num must lie in 0..size; nodes from num on shift one place right, and listeners get the
		// index and node to repeat the insert.
		nodes.add(num, nn);
		fireMutableEvent(new MutableEvent (MutableEvent.NODE_INSERTED, num, nn));
	}
	
	public NotaNode getNodeAt (int num) {
		// Past the end this returns null instead of throwing, which callers use to probe; a
		// negative index still reaches the list and throws.
		if (num < nodes.size())
			return (NotaNode) nodes.get(num);
		else
			return null;
	}
	
	public int getNodeIndex (NotaNode nn) {
		// Gives -1 for null or for a node not in the list, such as a lastSelectedMove left over
		// from a cleared list.
		if (nn != null)
			return nodes.indexOf(nn);
		return -1;
	}
	
	public NotaNode getLastNode () {
		// Throws on an empty list; once a game is loaded this is the closing TermNode.
		return (NotaNode) nodes.get(nodes.size() - 1);
	}
	
	public NotaNode getFirstNode () {
		return (NotaNode) nodes.get(0);
	}
	
	private void deleteNodeAt (int num) {
		// Only the index is sent, since a mirror removes by position.
		nodes.remove(num);
		fireMutableEvent(new MutableEvent (MutableEvent.NODE_DELETED, num));
	}

	public void nodeUpdated (NotaNode node) {
		// idx is -1 when the node is not in the list; the event is sent anyway.
		int idx = getNodeIndex(node);
		fireMutableEvent(new MutableEvent (MutableEvent.NODE_UPDATED, idx, node));
	}

	
	private void deleteAllNodes () {
		// Sends no event; callers afterwards send NEW_DATA or rebuild through the insert methods.
		nodes.clear();
	}
	
	public void setEditable (boolean editable) {
		// While false, insertMove, addMove(source, ...) and the mark setters change nothing; the
		// newGame family forces it on during a rebuild and restores the caller's value afterwards.
		this.editable = editable;
	}
	
	
	public boolean isEditable() {
		return editable;
	}
	
	
	@Override
	public void setMode(int mode) {
		modeState = mode;
	}
	
	@Override
	public int getMode() {
		return modeState;
	}
	
	public int getSelectedNum () {
		// Linear scan returning the first selected index, or -1 when none; since selection is a
		// flag on each node, callers clear the old node before setting a new one to keep at most
		// one selected.
		for (int i = 0; i < getNodesNum(); i++) {
			NotaNode nn = getNodeAt(i);
			if (nn.selected)
				return i;
		}
		return -1;
	}
	
	
	
	public void setChanged (boolean value) {
		// Only a real flip reaches detectActionChange, so repeated setChanged(true) calls during
		// one edit trigger it once.
		if (changed != value) {
			changed = value;
			detectActionChange();
		}
	}
	
	
	public void addMutableListener(MutableListener l) {
		mutableListeners.put(l, MutableListener.class);
	}
	
	
	public void removeMutableListener(MutableListener l) {
		mutableListeners.remove(l);
	}

	
	/**
	 * Fire mutable event
	 */
	protected void fireMutableEvent(MutableEvent event) {
		if (fireMutableEvents) {
			// Listeners run on a copy, so one may add or remove listeners while the event is being
			// delivered.
			Map tmp = (Map) mutableListeners.clone();
			Iterator it = tmp.keySet().iterator();
			while (it.hasNext()) {
				Object o = it.next();
				((MutableListener)o).processMutableEvent(event);
			}
		}
	}

	public void addNotaListener(NotaListener l) {
		// Registers the listener and at once sends it alone the selected move's position as
		// MOVE_OTHER, built through myce as in fireNotaEvent. If nothing is selected or the
		// selection is not a move node, the lookup or cast throws and the empty catch leaves the
		// listener without an initial event.
		notaListenerList.put(l, NotaListener.class);
		try {
			MoveNode mn = (MoveNode) getNodeAt(getSelectedNum());
			NotaEvent ne = new NotaEvent(this,
					NotaEvent.MOVE_OTHER,
					mn.moveNum,
					mn.fen,
					mn.fen, mn.from, mn.to, mn.promote);
			if (mn.arrows != null)
				ne.setArrows(mn.arrows);
			if (mn.fields != null)
				ne.setFields(mn.fields);
			// Same board building as fireNotaEvent, repeated here because only the new listener is
			// to receive this event.
			if (ce.gameType != myce.gameType)
				myce.initGame(ce.gameType);
			myce.setFEN(ne.destFen);
			ne.position = myce.getPosition ();
			ne.gameType = myce.gameType;
			if (ne.gameType == ChessEngine.BLIND)
				ne.blindMap = myce.getBlindMap();
			else if (ne.gameType == ChessEngine.WILD)
				ne.figures = myce.figures;
			l.updateBoardState(ne);
		} catch (Exception e) {}
	}

	public void removeNotaListener(NotaListener l) {
		notaListenerList.remove(l);
	}
	
	protected void fireNotaEvent(NotaEvent event) {
		// myce is re-initialised only when the variant changed. Blind adds a blind map and Wild a
		// figure set.
		if (ce.gameType != myce.gameType)
			myce.initGame(ce.gameType);
		// Listeners get board data built from destFen alone, so senders supply only FENs and
		// squares and this step adds the position array.
		myce.setFEN(event.destFen);
		event.position = myce.getPosition ();
		event.gameType = myce.gameType;
		if (event.gameType == ChessEngine.BLIND)
			event.blindMap = myce.getBlindMap();
		else if (event.gameType == ChessEngine.WILD)
			event.figures = myce.figures;
		Iterator it = notaListenerList.keySet().iterator();
		while (it.hasNext()) {
			Object o = it.next();
			((NotaListener)o).updateBoardState(event);
		}
	}
	
	
	/**
	 * Add new listener for game event
	 */
	@Override
	public void addGameEventListener(GameEventListener l) {
		gameListenerList.put(l, GameEventListener.class);
	}
	
	
	/**
	 * Remove listener for game event
	 */
	@Override
	public void removeGameEventListener(GameEventListener l) {
		gameListenerList.remove(l);
	}
	
	
	/**
	 * Fire game event
	 */
	@Override
	public void fireGameEvent(GameEvent event) {
		// Copied before delivery, so a listener may connect or disconnect players, which edits
		// this map, while processing; null keys are skipped.
		HashMap tmp = (HashMap) gameListenerList.clone();
		Iterator it = tmp.keySet().iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o != null)	((GameEventListener)o).processGameEvent(event);
		}
	}
	
	
	public boolean isChanged() {
		return changed;
	}
	
	
	/**
	 * Collapse lines
	 */
	void collapse (int n) {
		// n must index an opening SubNode, or the cast throws. Every node after it is marked
		// collapsed up to and including the first closing bracket with the same tabNum; if the
		// selection lay inside that span it moves to the first visible move or terminal node after
		// it, or to the last node.
		SubNode nn = (SubNode) getNodeAt(n);
		int tabNum = nn.getTabNum();
		int j;
		int sel = getSelectedNum();
		for (j = n + 1; j < getNodesNum(); j++) {
			getNodeAt(j).setCollapsed(true);
			if (getNodeAt(j) instanceof SubNode && ((SubNode)getNodeAt(j)).opening == false && ((SubNode)getNodeAt(j)).getTabNum() == tabNum)
				break;
		}
		// j ends on the closing bracket, so the increment makes it the first node after the folded
		// span. Example: opening bracket at 5, variation move at 6, closing bracket at 7: nodes 6
		// and 7 are folded and j becomes 8.
		j++;
		// With the selection at 6 in that example, it moves to 8 when node 8 is a visible move,
		// otherwise further on.
		if (sel >= (n + 1) && sel < j) {
			for (; j != getNodesNum(); j++) {
					if ((getNodeAt(j) instanceof MoveNode || getNodeAt(j) instanceof TermNode) && !getNodeAt(j).isCollapsed()) {
						break;
					}
			}
			// No visible move after the span: the last node is used instead.
			if (j == getNodesNum()) j--;
			getNodeAt(sel).setSelected(false);
			getNodeAt(j).setSelected(true);
		}
	}
	
	
	/**
	 * Uncollapse lines
	 */
	int unCollapse (int tab, int n) {
		// tab is the depth of the variation's moves, one more than the bracket's tabNum. If the
		// bracket at n is marked open, each following node is shown; a nested opening bracket
		// recurses with its own depth and the scan resumes at the nested closing bracket it
		// returns, so a nested variation still marked folded keeps its content and closing bracket
		// hidden. The scan stops at the closing bracket at depth tab-1, whose index is returned,
		// or the list size if none is found.
		int j;
		j = n;
		if (((SubNode)getNodeAt(j)).stateCollapsed == false) {
			for (j = n + 1; j < getNodesNum(); j++) {
				getNodeAt(j).setCollapsed(false);
				if (getNodeAt(j) instanceof SubNode && ((SubNode)getNodeAt(j)).opening == true) {
					j = unCollapse(getNodeAt(j).getTabNum() + 1, j);
				}
				else
					if (getNodeAt(j) instanceof SubNode && ((SubNode)getNodeAt(j)).opening == false && ((SubNode)getNodeAt(j)).getTabNum() == tab - 1)
						break;
			}
		}
		else {
			// A folded bracket only skips ahead to its matching close so the caller can continue
			// past it.
			for (j = n + 1; j < getNodesNum(); j++)
				if (getNodeAt(j) instanceof SubNode && ((SubNode)getNodeAt(j)).opening == false && ((SubNode)getNodeAt(j)).getTabNum() == tab - 1)
					break;
		}
		return j;
	}
	
	
	public void selectNext () {
		// Moves the selection forward to the next move or terminal node, skipping comments and
		// brackets and unfolding any folded opening bracket passed. When no bracket lay in
		// between, it also looks beyond that move: if an opening bracket follows (after comments),
		// that variation is unfolded and the selection lands on its first move; a closing bracket
		// or a move there keeps the selection on the move found first. With no selection it starts
		// from node 0.
		int n = getSelectedNum();
		if (n < 0) n = 0;
		getNodeAt(n).setSelected(false);
		if (n < (getNodesNum() - 1))
			n++;
		boolean inSubnode = false;
		for (; n < (getNodesNum()); n++) {
			if (getNodeAt(n) instanceof MoveNode)
				break;
			if (getNodeAt(n) instanceof TermNode)
				break;
			if (getNodeAt(n) instanceof SubNode) {
				inSubnode = true;
				if (((SubNode)getNodeAt(n)).opening == true && ((SubNode)getNodeAt(n)).stateCollapsed == true) {
					((SubNode)getNodeAt(n)).stateCollapsed = false;
					int tabNum = ((SubNode)getNodeAt(n)).getTabNum() + 1;
					unCollapse (tabNum, n);
				}
			}
		}
		if (inSubnode == false) {
			// n1 is the plain next move to fall back on when no variation follows it.
			int n1 = n;
			n++;
			for (; n < (getNodesNum()); n++) {
				if (getNodeAt(n) instanceof MoveNode)
					break;
				if (getNodeAt(n) instanceof TermNode)
					break;

				if (getNodeAt(n) instanceof SubNode) {
					if (((SubNode)getNodeAt(n)).opening == false)
						break;
					else {
						inSubnode = true;
						if (((SubNode)getNodeAt(n)).stateCollapsed == true) {
							((SubNode)getNodeAt(n)).stateCollapsed = false;
							int tabNum = ((SubNode)getNodeAt(n)).getTabNum() + 1;
							unCollapse (tabNum, n);
						}
					}
				}
			}
			if (inSubnode == false) {
				n = n1;
			}
		}
		getNodeAt(n).setSelected(true);
		detectSelectionChange ();
	}
	
	
	
	/**
	 * Select previous item
	 */
	public void selectPrev () {
		// Moves back to the previous move or terminal node, or to node 0. A folded closing bracket
		// passed on the way has its opening bracket found (the nearest earlier folded opening at
		// the same tabNum) and its variation unfolded. inSubnode reflects the last bracket passed
		// going backwards; if that was an opening bracket, selectPrevMove steps once more, so
		// leaving a variation's first move backwards also skips the move just before the bracket.
		int n;
		n = getSelectedNum();
		if (n < 0) n = 0;
		getNodeAt(n).setSelected(false);
		if (n > 0)
			n--;
		boolean inSubnode = false;
		for (; n > 0; n--) {
			if (getNodeAt(n) instanceof MoveNode) {
				break;
			}
			if (getNodeAt(n) instanceof TermNode) {
				break;
			}
			if (getNodeAt(n) instanceof SubNode) {
				if (((SubNode)getNodeAt(n)).opening == false) {
					inSubnode = false;
					if (((SubNode)getNodeAt(n)).isCollapsed()) {
						int tab = ((SubNode)getNodeAt(n)).getTabNum();
						int j, i;
						i = n - 1;
						j = n - 1;
						for (; j > 0; j--) {
							if (getNodeAt(j) instanceof SubNode && 
									((SubNode)getNodeAt(j)).opening == true && 
										((SubNode)getNodeAt(j)).stateCollapsed == true &&
											((SubNode)getNodeAt(j)).getTabNum() == tab)
								break;
						}
						((SubNode)getNodeAt(j)).stateCollapsed = false;
						tab = ((SubNode)getNodeAt(j)).getTabNum()+1;
						unCollapse (tab, j);
					}
				}
				else
					inSubnode = true;
			}
		}
		getNodeAt(n).setSelected(true);
		if (inSubnode == true) {
			selectPrevMove ();
		}
		detectSelectionChange();
	}
	
	
	/**
	 * Select next move
	 */
	@Override
	public void selectNextMove () {
		// Steps to the next visible move or terminal node whose depth is at most the current one,
		// so deeper variations are skipped: from a main-line move (tabNum 0) only main-line nodes
		// qualify, while from inside a variation the walk can leave it for the shallower line.
		int n = getSelectedNum();
		if (n < 0) n = 0;
		getNodeAt(n).setSelected(false);
		int tn = getNodeAt(n).getTabNum();
		if (n < (nodes.size() - 1))
			n++;
		for (; n < nodes.size(); n++) {
			if ((getNodeAt(n) instanceof MoveNode || getNodeAt(n) instanceof TermNode) && (getNodeAt(n).getTabNum() <= tn) && (!getNodeAt(n).isCollapsed()))
				break;
		}
		getNodeAt(n).setSelected(true);
		detectSelectionChange();
	}
	
	
	/**
	 * Select previous move
	 */
	@Override
	public void selectPrevMove () {
		// Mirror of selectNextMove going backwards; the loop never tests node 0, so node 0 is
		// where it ends when no earlier node qualifies.
		int n = getSelectedNum();
		if (n < 0) n = 0;
		getNodeAt(n).setSelected(false);
		int tn = getNodeAt(n).getTabNum();
		if (n > 0)
			n--;
		for (; n > 0; n--) {
			if ((getNodeAt(n) instanceof MoveNode || getNodeAt(n) instanceof TermNode) && (getNodeAt(n).getTabNum() <= tn) && (!getNodeAt(n).isCollapsed()))
				break;
		}
		getNodeAt(n).setSelected(true);
		detectSelectionChange();
	}
	
	
	/**
	 * Select initial move
	 */
	@Override
	public void selectFirst () {
		// A selection must exist: with none, index -1 reaches the list and throws.
		int n = getSelectedNum();
		getNodeAt(n).setSelected(false);
		getNodeAt(0).setSelected(true);
		detectSelectionChange();
	}
	
	
	/**
	 * Select last move
	 */
	@Override
	public void selectLast () {
		// Selects the closing TermNode; like selectFirst it needs an existing selection.
		int n = getSelectedNum();
		getNodeAt(n).setSelected(false);
		getNodeAt(nodes.size() - 1).setSelected(true);
		detectSelectionChange();
	}
	

	@Override
	public void selectLastMove() {
		// Unlike the other selectors it accepts having no selection. It scans back from the node
		// before the closing TermNode for the last visible main-line move or terminal node, ending
		// at node 0 if none; with nodes [T, e4, e5, (, d5, ), T] it passes the bracket, d5 (tabNum
		// 1) and the opening bracket and picks e5 at index 2.
		int n = getSelectedNum();
		int tn;
		if (n >= 0)
			getNodeAt(n).setSelected(false);
		n = getNodesNum() - 1;
		tn = 0;
		if (n > 0) n--;
		for (; n > 0; n--) {
			if ((getNodeAt(n) instanceof MoveNode || getNodeAt(n) instanceof TermNode)
					&& (getNodeAt(n).getTabNum() <= tn) && (!getNodeAt(n).isCollapsed()))
				break;
		}
		getNodeAt(n).setSelected(true);
		detectSelectionChange();
	}
	
	
	public void collapseAll () {
		// Folds every node inside a variation and every closing bracket, and marks every opening
		// bracket as folded; opening brackets at depth 0 stay visible as fold markers. The
		// selection then moves forward from its index to the first main-line move or terminal
		// node, stopping at the last node; a selection must exist.
		for (int j = 0; j < (getNodesNum()); j++) {
			NotaNode nn = getNodeAt(j);
			if (nn.getTabNum() > 0 || (nn instanceof SubNode && ((SubNode)nn).opening == false))
				nn.setCollapsed(true);
			if (nn instanceof SubNode && ((SubNode)nn).opening == true)
				((SubNode)nn).stateCollapsed = true;
		}
		int nn;
		int n = getSelectedNum();
		nn = n;
		while (getNodeAt(nn).getTabNum() > 0 || (nn < (getNodesNum() - 1) && !(getNodeAt(nn) instanceof MoveNode) && !(getNodeAt(nn) instanceof TermNode)))
			nn++;
		getNodeAt(n).setSelected(false);
		getNodeAt(nn).setSelected(true);
		detectSelectionChange();
	}
	
	
	public void uncollapseAll () {
		// Shows every node and marks every bracket open; no selection or mutable event is sent.
		for (int j = 0; j < (getNodesNum()); j++) {
			NotaNode nn = getNodeAt(j);
			nn.setCollapsed(false);
			if (nn instanceof SubNode)
				((SubNode)nn).stateCollapsed = false;
		}		
	}

	
	public void collapseLine() {
		// Folds the variation holding the selection: tab is the depth of its enclosing brackets,
		// the loop walks back to the opening bracket at that depth, and collapse hides the span
		// and moves the selection out of it. On the main line tab is -1 and nothing folds.
		int n = getSelectedNum();
		int tab = getNodeAt(n).getTabNum()-1;
		if (tab >= 0) {
			while (n > 0 && !(getNodeAt(n) instanceof SubNode && ((SubNode)getNodeAt(n)).opening && getNodeAt(n).getTabNum() == tab)) n--;
			((SubNode)getNodeAt(n)).stateCollapsed = true;
			collapse(n);
		}
		detectSelectionChange();
	}

	public void uncollapseLine() {
		// Unfolds the folded variations that directly follow the selected node, after any
		// comments; unCollapse returns each variation's closing bracket, so +1 moves on to a
		// following variation and the chain continues while folded opening brackets keep coming.
		int n = getSelectedNum()+1;
		int tab;
		while (n < (getNodesNum()) && getNodeAt(n) instanceof TextNode) n++;
		while (n < (getNodesNum()) && getNodeAt(n) instanceof SubNode && ((SubNode)getNodeAt(n)).opening && ((SubNode)getNodeAt(n)).stateCollapsed) {
			((SubNode)getNodeAt(n)).stateCollapsed = false;
			tab = ((SubNode)getNodeAt(n)).getTabNum() + 1;
			n = unCollapse(tab, n) + 1;
		}
		detectSelectionChange();
	}


	private void detectSelectionChange () {
		// Turns a change of selected move into one NotaEvent: MOVE_NEXT when the new move is the
		// next ply reachable directly from lastSelectedMove, MOVE_PREV for the previous ply
		// reached directly, MOVE_OTHER with the full position otherwise. It then records the new
		// move and, when the index changed, sends NODE_SELECTED to mirrors and refreshes the game
		// terminal.
		int newSel = getSelectedNum();
		int oldSel = getNodeIndex (lastSelectedMove);
		// In a running MODE_FREE_GAME game, a selection other than the node right after the last
		// shown move stops the game with cause 3.
		if (gameStarted && getMode() == MODE_FREE_GAME && getNodeIndex (lastSelectedMove) != (newSel - 1))
			stopGame (3, 0, 0);
		MoveNode newnn;
		try {
			// Only a newly selected move node is processed; selecting a comment or bracket leaves
			// lastSelectedMove as it was.
			if ((getNodeAt(newSel) instanceof MoveNode) && (newSel != getNodeIndex(lastSelectedMove))) {
				MoveNode oldnn = (MoveNode) getNodeAt(getNodeIndex(lastSelectedMove));
				newnn = (MoveNode) getNodeAt(newSel);
				boolean fire = false;
				if (newnn.moveNum == oldnn.moveNum + 1) {
					// Forward one ply at the same depth: the nodes between the two moves are
					// scanned, and reaching newSel without meeting the closing bracket of the old
					// move's variation means the new move continues the same line. Example: old
					// move at 12 and new at 13, both tabNum 1, plies 10 and 11: the loop starts at
					// 13, equals newSel at once, and MOVE_NEXT fires.
					if (newnn.tabNum == oldnn.tabNum) {
						int i;
						for (i = getNodeIndex(lastSelectedMove) + 1; i < getNodesNum() && i < newSel; i++) {
							NotaNode nn = getNodeAt(i);
							if (nn instanceof SubNode) {
								if (((SubNode)nn).opening == false && nn.tabNum == oldnn.tabNum - 1) {
									break;
								}
							}
						}
						if (i == newSel)
							fire = true;
						else
							fire = false;
					}
					else {
						// One level deeper: scanning back from just before the new move, an
						// opening bracket at the old depth must come before any move, so the new
						// move is the first of a variation that starts after the old move.
						// Example: old move at 10 with tabNum 0, opening bracket at 11, new move
						// at 12 with tabNum 1: the scan meets the bracket at 11 and MOVE_NEXT
						// fires.
						if (newnn.tabNum == oldnn.tabNum + 1) {
							for (int i = newSel - 1; i > 0 && i > getNodeIndex(lastSelectedMove); i--) {
								NotaNode nn = getNodeAt(i);
								if (nn instanceof SubNode) {
									if (((SubNode)nn).opening == true && nn.tabNum == newnn.tabNum - 1) {
										fire = true;
										break;
									}
								}
								if (nn instanceof MoveNode) {
									fire = false;
									break;
								}
							}
						}
						else
							fire = false;
					}
					if (fire == true) {
						NotaEvent ne = new NotaEvent(this,
								NotaEvent.MOVE_NEXT,
								newnn.moveNum,
								oldnn.fen,
								newnn.fen, newnn.from, newnn.to);
						if (newnn.arrows != null)
							ne.setArrows(newnn.arrows);
						if (newnn.fields != null)
							ne.setFields(newnn.fields);
						ne.promotion = newnn.promote;
						ne.setCheck(newnn.getCheck());
						fireNotaEvent(ne);
					}
				}
				else
					if (newnn.moveNum == oldnn.moveNum - 1) {
						if (newnn.tabNum == oldnn.tabNum) {
							int i;
							for (i = getNodeIndex(lastSelectedMove) - 1; i > 0 && i > newSel; i--) {
								NotaNode nn = getNodeAt(i);
								if (nn instanceof SubNode) {
									if (((SubNode)nn).opening == true && nn.tabNum == oldnn.tabNum - 1) {
										break;
									}
								}
							}
							if (i == newSel)
								fire = true;
							else
								fire = false;
						}
						else {
							if (newnn.tabNum == oldnn.tabNum - 1) {
								for (int i = getNodeIndex(lastSelectedMove) - 1; i > 0 && i > newSel; i--) {
									NotaNode nn = getNodeAt(i);
									if (nn instanceof SubNode) {
										if (((SubNode)nn).opening == true && nn.tabNum == oldnn.tabNum - 1) {
											fire = true;
											break;
										}
									}
									if (nn instanceof MoveNode) {
										fire = false;
										break;
									}
								}
							}
							else 
								fire = false;
						}
						if (fire == true) {
							NotaEvent ne = new NotaEvent(this,
									NotaEvent.MOVE_PREV,
									newnn.moveNum,
									oldnn.fen,
									newnn.fen, newnn.from, newnn.to);
							// prevMove carries the old move's own position and squares, and the
							// promotion is taken from the old move as well.
							ne.prevMove = new NotaEvent (this,
									NotaEvent.MOVE_OTHER,
									newnn.moveNum,
									oldnn.fen,
									oldnn.fen, oldnn.from, oldnn.to, oldnn.promote);
							if (newnn.arrows != null)
								ne.setArrows(newnn.arrows);
							if (newnn.fields != null)
								ne.setFields(newnn.fields);
							ne.promotion = oldnn.promote;
							ne.setGameType(ce.gameType);
							ne.prevMove.setGameType(ce.gameType);
							ne.setCheck(newnn.getCheck());
							fireNotaEvent(ne);
						}
					}
				// Any other jump, including a ply that is not adjacent, sends MOVE_OTHER with the
				// new move's full position.
				if (fire == false) {
					NotaEvent ne = new NotaEvent(this,
							NotaEvent.MOVE_OTHER,
							newnn.moveNum,
							oldnn.fen,
							newnn.fen, newnn.from, newnn.to);
					if (newnn.arrows != null)
						ne.setArrows(newnn.arrows);
					if (newnn.fields != null)
						ne.setFields(newnn.fields);
					ne.promotion = newnn.promote;
					ne.setCheck(newnn.getCheck());
					fireNotaEvent(ne);
				}
				lastSelectedMove = getNodeAt(newSel);
			}
		} catch (Exception e) {
			lastSelectedMove = getNodeAt(newSel);
			newnn = (MoveNode) getNodeAt(newSel);
			NotaEvent ne = new NotaEvent(this,
					NotaEvent.MOVE_OTHER,
					newnn.moveNum,
					newnn.fen,
					newnn.fen, newnn.from, newnn.to);
			if (newnn.arrows != null)
				ne.setArrows(newnn.arrows);
			if (newnn.fields != null)
				ne.setFields(newnn.fields);
			ne.promotion = newnn.promote;
			ne.setCheck(newnn.getCheck());
			fireNotaEvent(ne);
		}
		// Compared with the index before this call, so re-selecting the same node sends neither
		// event.
		if (newSel != oldSel) {
			fireMutableEvent(new MutableEvent (MutableEvent.NODE_SELECTED, newSel));
			updateBoardTerminal();
		}
	}

	
	/**
	 * Load Game
	 */
	private void loadGame (Game game) {
		// Builds nodes from the parser without mutable events; callers send NEW_GAME and NEW_DATA
		// afterwards. It adds an opening TermNode with the parser's first move number and FEN, one
		// node per tag, and a closing TermNode with the Result tag and the parser's move number
		// and FEN after the last tag.
		fireMutableEvents = false;
		GameParser gp = new GameParser (game);
		addNode (new TermNode (this, "", gp.getMoveNum(), gp.getFEN(), true));
		while (gp.hasMoreTags()) {
			int tag = gp.nextTag();
			switch (tag) {
				case Game.TAG_MOVE:
					addNode (new MoveNode (this, gp.getTabNum(), gp.getMoveString(), gp.getMoveNum(), gp.getFEN(),
							gp.getFrom(), gp.getTo(), gp.getPromotion(), gp.getNagPrefix(), gp.getNagSuffix1(), gp.getNagSuffix2()));
					break;
				case Game.TAG_COMMENT:
					addNode (new TextNode(this, gp.getTabNum(), gp.getString()));
					break;
				case Game.TAG_RAV_OPEN:
					// An opening bracket is stored one below the parser's current depth while a
					// closing bracket keeps it; collapse, unCollapse and the delete code pair
					// brackets by equal tabNum.
					addNode (new SubNode (this, gp.getTabNum() - 1, true));
					break;
				case Game.TAG_RAV_CLOSE:
					addNode (new SubNode (this, gp.getTabNum(), false));
					break;
				case Game.TAG_MEDIA:
					// Media tags add no node; they attach square marks (type 1) or arrows (type 2)
					// to the last node added, which must be a move node.
					if (gp.getMediaType() == 1)
						((MoveNode)getLastNode()).fields = gp.getMarkMediaData();
					else if (gp.getMediaType() == 2)
						((MoveNode)getLastNode()).arrows = gp.getMarkMediaData();
					break;
			}
			
		}
		addNode (new TermNode (this, game.getTag("Result"), gp.getMoveNum(), gp.getFEN(), false));
		// Turned back on whatever its value was before the call.
		fireMutableEvents = true;
	}

	/**
	 * Update Nota with new data for game
	 */
	public void updateWithGameData (Game newGame) {
		// Merges a new version of the game into the list with as little change as possible: both
		// games are parsed in step and nodeIdx counts the nodes that still match. Media tags
		// create no node and so do not advance it.
		Game game = getGame();
		int oldTag, tag;
		GameParser oldParser = new GameParser (game);
		GameParser gp = new GameParser (newGame);
		
		if (nodes.size() == 0) {
			addNode (new TermNode (this, "", gp.getMoveNum(), gp.getFEN(), true));
			addNode (new TermNode (this, game.getTag("Result"), gp.getMoveNum(), gp.getFEN(), false));
		}

		// Index 1 is the first node after the opening TermNode.
		int nodeIdx = 1;
		boolean differs = false;
		while (true) {
			// When either game runs out, tag holds the new game's next tag if it has one, to be
			// inserted below, or -1.
			if (!oldParser.hasMoreTags() || !gp.hasMoreTags()) {
				if (gp.hasMoreTags())
					tag = gp.nextTag();
				else
					tag = -1;
				break;
			}
			oldTag = oldParser.nextTag();
			tag = gp.nextTag();
			if (oldTag != tag) {
				// the differing tag of the new game is inserted below
				differs = true;
				break;
			}
			// Two moves match only when squares, promotion and all three annotation codes agree.
			if (tag == Game.TAG_MOVE) {
				int oldFrom	= oldParser.getFrom();
				int oldTo	= oldParser.getTo();
				int oldPromo= oldParser.getPromotion();
				int oldPrefix= oldParser.getNagPrefix();
				int oldSuffix1= oldParser.getNagSuffix1();
				int oldSuffix2= oldParser.getNagSuffix2();
				
				int newFrom	= gp.getFrom();
				int newTo	= gp.getTo();
				int newPromo= gp.getPromotion();
				int newPrefix= gp.getNagPrefix();
				int newSuffix1= gp.getNagSuffix1();
				int newSuffix2= gp.getNagSuffix2();
				
				if (		(oldFrom != newFrom) 
					||	(oldTo != newTo)
					||	(oldPromo != newPromo)
					||	(oldPrefix != newPrefix)
					||	(oldSuffix1 != newSuffix1)
					||	(oldSuffix2 != newSuffix2)) { 
					differs = true;
					break;
				}
			}
			else
				if (tag == Game.TAG_COMMENT) {
					String oldComment;
					String newComment;
					oldComment = oldParser.getString();
					newComment = gp.getString();
					// Two null comments match; a null old comment against a non-null new one
					// counts as a difference.
					if ((oldComment != null && (!oldComment.equals(newComment)))||(oldComment == null && oldComment != newComment)) {
						differs = true;
						break;
					}
				}
			if (tag != Game.TAG_MEDIA)
				nodeIdx++;
		}
		// If the old game has more tags or a difference was found, every node from nodeIdx up to,
		// but not including, the closing TermNode is deleted and the selection moved to the last
		// main-line move before the rebuild.
		if (oldParser.hasMoreTags () || differs) {
			while (nodeIdx < (getNodesNum() - 1)) {
				deleteNodeAt(nodeIdx);
			}
			selectLastMove();
		}
		// Inserts the pending tag and all remaining new tags at nodeIdx; with tag -1 the switch
		// matches nothing and the loop ends. Example: old 1.e4 e5 and new 1.e4 e5 2.Nf3: two moves
		// match so nodeIdx is 3, the old game runs out, Nf3 is read and inserted at 3 before the
		// closing TermNode.
		do {
			switch (tag) {
				case Game.TAG_MOVE:
					insertNodeAt(new MoveNode (this, gp.getTabNum(), gp.getMoveString(), gp.getMoveNum(), gp.getFEN(),
							gp.getFrom(), gp.getTo(), gp.getPromotion(), gp.getNagPrefix(), gp.getNagSuffix1(), gp.getNagSuffix2()), nodeIdx);
					nodeIdx++;
					break;
				case Game.TAG_COMMENT:
					insertNodeAt(new TextNode(this, gp.getTabNum(), gp.getString()), nodeIdx);
					nodeIdx++;
					break;
				case Game.TAG_RAV_OPEN:
					insertNodeAt(new SubNode (this, gp.getTabNum() - 1, true), nodeIdx);
					nodeIdx++;
					break;
				case Game.TAG_RAV_CLOSE:
					insertNodeAt(new SubNode (this, gp.getTabNum(), false), nodeIdx);
					nodeIdx++;
					break;
				case Game.TAG_MEDIA:
					// Media marks attach to the node inserted just before them.
					if (gp.getMediaType() == 1)
						((MoveNode)getNodeAt(nodeIdx - 1)).fields = gp.getMarkMediaData();
					else if (gp.getMediaType() == 2)
						((MoveNode)getNodeAt(nodeIdx - 1)).arrows = gp.getMarkMediaData();
					break;
			}
			if (gp.hasMoreTags())
				tag = gp.nextTag();
			else
				tag = -1;
		} while (tag != -1);
		
		correctTermNode ();
		int selNode;
		// Any selection other than the closing TermNode is moved to the last main-line move.
		selNode = getSelectedNum();
		if (selNode < (getNodesNum() - 1))
			selectLastMove();
	}
	
	public void updateBoardTerminal() {
		// Only outside an inited game: finds the last main-line move before the closing TermNode,
		// passes its side to the timer and sends players a GameEvent with that move, marked active
		// only when that move is selected and Result is "*". A Result tag must exist, since equals
		// is called on it.
		if (!gameInited) {
			int i = getNodesNum() - 2;
			NotaNode nn = getNodeAt(i);
			while (i > 0 && ((nn.getTabNum() != 0) || !(nn instanceof MoveNode))) {
				i--; nn = getNodeAt(i);
			}
			MoveNode mn = (MoveNode)nn;
			timer.makeMove (mn.isBlackMove());
			GameEvent gameEvent = new GameEvent (this, mn.getNotation(), mn.moveNum,
				mn.from, mn.to, mn.promote, !mn.isBlackMove());
			gameEvent.setActive((i == getSelectedNum()) && getGameTag("Result").equals("*"));
			gameEvent.whiteTime = timer.getWhiteTime();
			gameEvent.blackTime = timer.getBlackTime();
			fireGameEvent(gameEvent);
		}
	}

	/**
	 * Prepare a new game from the given game
	 */
	public void newGame (Game game) {
		// Editing is forced on while the list is rebuilt and the caller's setting is restored at
		// the end.
		boolean ed = isEditable();
		setEditable (true);
		// Points at the old first node, which the clear below removes from the list.
		lastSelectedMove = getNodeAt(0);
		deleteAllNodes();
		gameTags = game.tags;
		// The GameType tag selects ce's variant.
		int type = ChessBase.getGameType (game.getTag("GameType"));
		ce.initGame (type);
		loadGame (game);
		if (getNodesNum() > 0)
			getNodeAt(0).setSelected(true);
		// A classical game lacking ECO goes through setGameTag with null, which removes nothing
		// but refreshes the header and sends NEW_GAME through setGameTags.
		if (getGameTag("ECO") == null && ChessBase.getGameType (getGameTag("GameType")) == ChessEngine.CLASSICAL) {
			setGameTag("ECO", null);
			nc.notaHeader.updateValues();
		}
		fireMutableEvent(new MutableEvent (MutableEvent.NEW_GAME, game));
		fireMutableEvent(new MutableEvent (MutableEvent.NEW_DATA, nodes));
		nc.notaHeader.updateValues();
		// Null forces the catch path of detectSelectionChange, so board listeners receive the full
		// starting position.
		lastSelectedMove = null;
		detectSelectionChange();
		// A freshly loaded game counts as unchanged.
		setChanged(false);
		setEditable(ed);
    }

	/**
	 * Prepare a new game
	 */
	public void newGame () {
		// Starts an empty classical game dated today; like newGame(Game) it rebuilds silently and
		// then sends NEW_GAME, NEW_DATA and a full position.
		boolean ed = isEditable();
		setEditable (true);
		deleteAllNodes();
		Game game = new Game();
		ce.initGame(ChessEngine.CLASSICAL);
		gameTags = game.tags;
		loadGame (game);
		if (getNodesNum() > 0)
			getNodeAt(0).setSelected(true);
		setGameTag("Date", Util.currentPgnDate());
		nc.notaHeader.updateValues();
		lastSelectedMove = null;
		fireMutableEvent(new MutableEvent (MutableEvent.NEW_GAME, getGame()));
		fireMutableEvent(new MutableEvent (MutableEvent.NEW_DATA, nodes));
		detectSelectionChange();
		setChanged(false);
		setEditable(ed);
    }


	/**
	 * Prepare a new game
	 * @param type type of new game, index in ChessBase.GAME_TYPES
	 */
	public void newGame (int type) {
		// type indexes ChessBase.GAME_TYPES; 0 leaves the GameType tag out and any other value
		// stores that variant's name in it.
		boolean ed = isEditable();
		setEditable (true);
		deleteAllNodes();
		lastSelectedMove = getNodeAt(0);
		Game game = new Game();
		if (type != 0)
			game.setTag("GameType", ChessBase.GAME_TYPES[type]);
		else
			game.removeTag("GameType");
		ce.initGame(type);
		gameTags = game.tags;
		loadGame (game);
		if (getNodesNum() > 0)
			getNodeAt(0).setSelected(true);
		setGameTag("Date", Util.currentPgnDate());
		nc.notaHeader.updateValues();
		lastSelectedMove = null;
		fireMutableEvent(new MutableEvent (MutableEvent.NEW_GAME, getGame()));
		fireMutableEvent(new MutableEvent (MutableEvent.NEW_DATA, nodes));
		detectSelectionChange();
		setChanged(false);
		setEditable(ed);
	}
	


	/**
	 * Create new Game from external pgn
	 */
	public void newGame (String pgn) {
		// A game from external PGN text starts out marked changed, unlike one loaded through
		// newGame(Game).
		newGame (PgnParser.parsePgn (pgn));
		setChanged (true);
	}
	
	
	/**
	 * Prepare new init position
	 */
	public void newInitPosition (String aFen) {
		// Restarts from a given FEN in the current variant: the GameType tag is matched
		// case-insensitively against GAME_TYPES and its index passed to ce. gameTags must come
		// from an earlier load.
		boolean ed = isEditable();
		setEditable (true);
		setChanged(true);
		deleteAllNodes();
		if (gameTags.get("GameType") != null) {
			String gameType = ((String)gameTags.get("GameType")).toLowerCase();
			int i = 0;
			for (; i < ChessBase.GAME_TYPES.length; i++) {
				if (ChessBase.GAME_TYPES[i].toLowerCase().equals(gameType))
					break;
			}
			ce.initGame(i);
		}
		else
			ce.initGame(ChessEngine.CLASSICAL);
		String initialFen = ce.getFEN();
		// A FEN the engine rejects is replaced by the standard starting FEN.
		if (ce.setFEN(aFen) == false)
			ce.setFEN(ChessEngine.INIT_FEN);
		String fen = ce.getFEN();
		lastSelectedMove = getNodeAt(0);
		// FEN and SetUp tags are written only when the position differs from the variant's own
		// start; otherwise both are removed.
		if (!fen.equals(initialFen)) {
			setGameTag("FEN", fen);
			setGameTag("SetUp", "1");
			ce.setFEN(fen);
		}
		else {
			setGameTag("FEN", null);
			setGameTag("SetUp", null);
		}
		// Ply count of the start position: full move 1 with White to move gives 0, full move 3
		// with Black to move gives (3-1)*2+1 = 5. Both TermNodes get it, since no moves exist yet.
		addNode(new TermNode (this, "", (ce.getMoveNumber() - 1) * 2 + (ce.isWhiteMove() ? 0 : 1), fen, true));
		addNode(new TermNode (this, getGameTag("Result"), (ce.getMoveNumber() - 1) * 2 + (ce.isWhiteMove() ? 0 : 1), fen, false));
		if (getNodesNum() > 0)
			getNodeAt(0).setSelected(true);
		lastSelectedMove = null;
		fireMutableEvent(new MutableEvent (MutableEvent.NEW_GAME, getGame()));
		fireMutableEvent(new MutableEvent (MutableEvent.NEW_DATA, nodes));
		detectSelectionChange();
		setEditable(ed);
	}
	
	
	public void newGameType (int type) {
		// Clears the game and restarts at the chosen variant's own start, marking the game
		// changed; type uses the same GAME_TYPES indexing as newGame(int).
		boolean ed = isEditable();
		setEditable (true);
		setChanged(true);
		deleteAllNodes();
		if (type != 0)
			setGameTag("GameType", ChessBase.GAME_TYPES[type]);
		else
			gameTags.remove("GameType");
		ce.initGame(type);
		String fen, initialFen = ce.getFEN();
		lastSelectedMove = getNodeAt(0);
		fen = initialFen;
		// fen was copied from initialFen, so this test is always equal and FEN and SetUp are
		// removed.
		if (!fen.equals(initialFen)) {
			setGameTag("FEN", fen);
			setGameTag("SetUp", "1");
			ce.setFEN(fen);
		}
		else {
			setGameTag("FEN", null);
			setGameTag("SetUp", null);
		}
		addNode(new TermNode (this, "", (ce.getMoveNumber() - 1) * 2 + (ce.isWhiteMove() ? 0 : 1), fen, true));
		addNode(new TermNode (this, getGameTag("Result"), (ce.getMoveNumber() - 1) * 2 + (ce.isWhiteMove() ? 0 : 1), fen, false));
		if (getNodesNum() > 0)
			getNodeAt(0).setSelected(true);
		lastSelectedMove = null;
		fireMutableEvent(new MutableEvent (MutableEvent.NEW_GAME, getGame()));
		fireMutableEvent(new MutableEvent (MutableEvent.NEW_DATA, nodes));
		detectSelectionChange();
		setEditable(ed);
	}

	
	public String exportPgn () {
		// Rebuilds a Game from the nodes and tags and hands it to PgnParser.
		return PgnParser.exportPgn(getGame());
	}
	
	
	public Properties getGameTags () {
		return gameTags;
	}
	
	public void setGameTags (Properties tags) {
		// Adopts the given tags as the live set, copies Result into the closing TermNode's
		// fullMove text, refreshes the header and sends NEW_GAME with a rebuilt game to mirrors.
		gameTags = tags;
		Enumeration e;
		String s;  
		e = tags.keys();
		while (e.hasMoreElements()) {
			s = (String)e.nextElement();
			// Only Result affects the nodes; the other keys are read and passed over.
			if (s.equals("Result"))
				if (getNodesNum() > 0)
					((TermNode)getNodeAt(nodes.size()-1)).fullMove = (String)tags.get("Result");
		}
		nc.notaHeader.updateValues();
		fireMutableEvent(new MutableEvent (MutableEvent.NEW_GAME, getGame()));
	}
	
	public void setGameTag (String tag, String value) {
		// A null value removes the tag. Every call runs setGameTags, so each single tag change
		// rebuilds the game and sends NEW_GAME.
		if (value != null)
			gameTags.put(tag, value);
		else
			gameTags.remove(tag);
		setGameTags(gameTags);
		nc.notaHeader.updateValues();
	}
	

	public String getGameTag (String tag) {
		return (String)gameTags.get(tag);
	}
	
	/**
	 * Get game as Game
	 */
	public Game getGame() {
		// Writes the nodes in order through a GameWriter into a fresh Game: TermNodes add their
		// marks and, for the closing one, PlyCount; moves write squares, promotion and annotation
		// codes followed by arrows and square marks; brackets write variation open or close;
		// comments write their text.
		Game game = new Game ();
		GameWriter gw = new GameWriter (game);
		boolean comments = false;
		// Tags are cloned, so changes to the returned game's tags leave the view's set untouched.
		game.tags = (Properties) gameTags.clone();
		int plyCount = 0;
		for (int i = 0; i < getNodesNum(); i++) {
			NotaNode nn = getNodeAt(i);
			if (nn instanceof TermNode) {
				TermNode tn = (TermNode) nn;
				if (tn.arrows != null)
					gw.writeMarkMediaData(2, tn.arrows);
				if (tn.fields != null)
					gw.writeMarkMediaData(1, tn.fields);
				// PlyCount is written at the closing TermNode and counts the main-line moves before
				// it.
				if (tn.starting == false)
					game.setTag("PlyCount", "" + plyCount);
			}
			else
			if (nn instanceof MoveNode) {
				MoveNode mn = (MoveNode) nn;
				gw.writeMove(mn.from, mn.to, mn.promote, mn.prefix, mn.suffix1, mn.suffix2);
				if (mn.arrows != null)
					gw.writeMarkMediaData(2, mn.arrows);
				if (mn.fields != null)
					gw.writeMarkMediaData(1, mn.fields);
				if (mn.getTabNum() == 0)
					plyCount++;
			} else
			if (nn instanceof SubNode) {
				if (((SubNode) nn).opening)
					gw.writeRavOpen();
				else
					gw.writeRavClose();
				// Any variation bracket sets the Comments tag to "1"; with none the tag is
				// removed.
				comments = true;
			} else
			if (nn instanceof TextNode) {
				TextNode tn = (TextNode) nn;
				gw.writeComments(tn.mess);
			}
		}
		if (comments)
			game.setTag ("Comments", "1");
		else
			game.removeTag("Comments");
		// A classical game drops GameType, matching how newGame(0) leaves it out.
		if (game.getTag("GameType") != null && ChessBase.getGameType (game.getTag("GameType")) == ChessEngine.CLASSICAL)
			game.removeTag ("GameType");
		gw.close();
	    return game;
    }
	
	
	private void correctMovesConnection (int move) {
		// Recomputes a move node's number prefix: a White move gets "N.", a Black move directly
		// after another move gets none, and a Black move after a comment, bracket or TermNode gets
		// "N...". Example: moveNum 9 for a White move gives 9/2+1 = 5, so "5."; moveNum 10 for a
		// Black move after a comment gives 10/2 = 5, so "5...". Mirrors hear of it only when the
		// text changed; non-move indexes are left alone.
		if (getNodeAt(move) instanceof MoveNode) {
			MoveNode mn = (MoveNode) getNodeAt(move);
			String oldNum = mn.number;
			if (mn.isBlackMove())
				if ((getNodeAt(move - 1) instanceof MoveNode) && (!(getNodeAt(move - 1) instanceof TermNode)))
					mn.number = "";
				else
					mn.number = (mn.moveNum / 2) + "...";
			else
				mn.number = (mn.moveNum / 2 + 1) + ".";
			if (!mn.number.equals(oldNum)) {
				nodeUpdated (mn);
			}
		}
	}

	
	private void correctTermNode () {
		// Keeps the closing TermNode in step with the main line's end: it searches back from just
		// before the closing node for the nearest move node with tabNum 0 and copies its ply, FEN,
		// squares and promotion, plus the Result tag as text. Other methods read this FEN and ply
		// as the current end position and side to move.
		int i;
		for (i = nodes.size() - 2; !(getNodeAt(i) instanceof MoveNode) || getNodeAt(i).getTabNum() > 0; i--);
		MoveNode mn = (MoveNode)getNodeAt(i);
		TermNode tm = (TermNode)getNodeAt(nodes.size() - 1);
		tm.moveNum = mn.moveNum;
		tm.fen = mn.fen;
		tm.from = mn.from;
		tm.to = mn.to;
		tm.promote = mn.promote;
		tm.fullMove = getGameTag("Result");
		nodeUpdated (tm);
		if (ChessBase.getGameType(getGameTag("GameType")) == ChessEngine.CLASSICAL) {
			String s = null;
			if (s != null) {
				String sOld = getGameTag("ECO");
				if (sOld == null || !sOld.equals(s)) {
					setGameTag("ECO", s);
					nc.notaHeader.updateValues();
				}
			}
		}
	}
	
    private void deleteNodeAtImpl (int position) {
		// Deletes the node at position together with what depends on it: node 0 starts a new empty
		// game, a comment is removed alone, a main-line move takes every later node up to the
		// closing TermNode with it, and a variation move takes the rest of its variation.
		int i, sel = position;
		int tabNum;
		NotaNode nn = getNodeAt(sel);

		if (sel == 0) {
			newGame ();
		}
		else
		if (nn instanceof TextNode) {
			setChanged(true);
			deleteNodeAt (sel);
			while (!(getNodeAt(sel) instanceof MoveNode)) sel++;
			// The next move may now follow a different node, so its number prefix is redone.
			correctMovesConnection (sel);
		}
		else
		if (nn instanceof MoveNode) {
			if (nn.getTabNum() == 0) {
				setChanged(true);
				i = sel - 1;
				while (!(getNodeAt(i) instanceof MoveNode) || getNodeAt(i).getTabNum() > 0) i--;
				// Everything after the move on the main line goes, variations included, until only
				// the closing TermNode follows.
				while (nodes.size() - 1 > sel)
					deleteNodeAt (sel);
				correctTermNode ();
			}
			else
			{
				i = sel - 1;
				setChanged(true);
				// Walks back over comments to the nearest bracket or move to learn whether the
				// deleted move opens its variation.
				while (i > 0 && (!(getNodeAt(i) instanceof SubNode) && !(getNodeAt(i) instanceof MoveNode)))
					i--;
				// First move of a variation: the whole variation from its opening bracket through
				// its closing bracket is removed.
				if (getNodeAt(i) instanceof SubNode && (((SubNode)getNodeAt(i)).opening == true)) {
					sel = i;
					tabNum = getNodeAt(sel).getTabNum();
					while (sel < (nodes.size() - 1) && !(getNodeAt(sel) instanceof SubNode && ((SubNode)getNodeAt(sel)).opening == false && ((SubNode)getNodeAt(sel)).getTabNum() == tabNum)) {
						deleteNodeAt (sel);
					}
					deleteNodeAt (sel);
				}
				else {
					// A later move in a variation: it and the rest of that line are removed up to
					// the bracket that closes the line, which stays.
					tabNum = getNodeAt(sel).getTabNum();
					while (sel < (nodes.size() - 1) && !(getNodeAt(sel) instanceof SubNode && ((SubNode)getNodeAt(sel)).opening == false && ((SubNode)getNodeAt(sel)).getTabNum() == tabNum - 1))
						deleteNodeAt (sel);
				}
				while (!(getNodeAt(sel) instanceof MoveNode)) sel++;
				// The move after the removed span is renumbered, since it may now follow a
				// bracket.
				correctMovesConnection (sel);
			}
		}
		// If the selected node was removed, the same index or the last node is selected, or the move
		// before it when that is a bracket or comment, and a full position event is sent.
		if (getSelectedNum() == -1) {
			if (position < getNodesNum())
				sel = position;
			else
				sel = getNodesNum() - 1;
			while (!(getNodeAt(sel) instanceof MoveNode)) sel--;
			getNodeAt(sel).setSelected(true);
			lastSelectedMove = getNodeAt(0);
			NotaEvent ne = new NotaEvent (this,
					NotaEvent.MOVE_OTHER,
					((MoveNode)getNodeAt(sel)).moveNum,
					((MoveNode)getNodeAt(sel)).fen,
					((MoveNode)getNodeAt(sel)).fen);
			ne.setCheck(((MoveNode)getNodeAt(sel)).getCheck());
			ne.promotion = ((MoveNode)getNodeAt(sel)).promote;
			fireNotaEvent(ne);
		}
		detectSelectionChange();
	}

    /**
     * Insert a move given by [fromCell, toCell, promoteTo] at the
     * currently selected position (for editing)
     *
     * @return the new FEN, or null if the move was not inserted
     */
    public String insertMove (int fromCell, int toCell, int promoteTo) {
    	// Passes a null source: in MODE_FREE the move is taken only while no commentator is
    	// connected, since null must equal commentator, and a promotion needing a choice must come
    	// with promoteTo above 0 because no source can be asked.
    	return 	(isEditable() ?	insertMove (null, fromCell, toCell, promoteTo) : null);
    }
    
    public String addMove (int fromCell, int toCell, int promoteTo) {
    	// Selects the closing TermNode first; insertMoveImpl maps that to the last main-line move,
    	// so the new move extends the main line. A selection must exist, and this selection change
    	// sends no event of its own.
    	getNodeAt(getSelectedNum()).setSelected(false);
    	getNodeAt(nodes.size() - 1).setSelected(true);
    	return insertMove (null, fromCell, toCell, promoteTo);
    }
    
    public void setNodeArrows (int[] arrows) {
		int sel = getSelectedNum();
		if (isEditable() && getNodeAt(sel) instanceof MoveNode && sel != nodes.size() - 1) {
			MoveNode nodeAt = (MoveNode) getNodeAt(getSelectedNum());
		}
    }
	

    public void setNodeFields (int[] fields) {
		int sel = getSelectedNum();
		if (isEditable() && getNodeAt(sel) instanceof MoveNode && sel != nodes.size() - 1) {
			MoveNode nodeAt = (MoveNode) getNodeAt(getSelectedNum());
		}
    }
    
    public boolean setMediaData (int type, Object data) {
    	// Works on the selected move node, never the closing node: type 1 sets its square marks
    	// and type 2 its arrows, and a null or empty list is stored as null. Returns true when
    	// stored and false for other types, a non-move selection or a read-only view; mirrors
    	// receive NODE_UPDATED.
    	if (type == 1) {
			int sel = getSelectedNum();
			if (isEditable() && getNodeAt(sel) instanceof MoveNode && sel != nodes.size() - 1) {
				MoveNode mn = (MoveNode) getNodeAt(getSelectedNum());
				if (data != null && ((ArrayList)data).size() != 0)
					mn.fields = (ArrayList) data;
				else
					mn.fields = null;
				setChanged(true);
				nodeUpdated (mn);
				return true;
			}
			else
				return false;
    	}
    	else
    	if (type == 2) {
			int sel = getSelectedNum();
			if (isEditable() && getNodeAt(sel) instanceof MoveNode && sel != nodes.size() - 1) {
				MoveNode mn = (MoveNode) getNodeAt(getSelectedNum());
				if (data != null && ((ArrayList)data).size() != 0)
					mn.arrows = (ArrayList) data;
				else
					mn.arrows = null;
				setChanged(true);
				nodeUpdated (mn);
				return true;
			}
			else
				return false;
    	}
    	return false;
    }

	public void close() {
		destroy();
	}
	
	/**
	 * Hook run by setChanged on each flip and by correctSel; it does nothing here unless
	 * overridden.
	 */
	protected void detectActionChange () {
		
	}
	
	/**
	 * Connect players
	 */
	@Override
	public void connectPlayers (MoveInputSource player1, MoveInputSource player2) {
		// Detaches both old players (listener entry and controller link) first, then attaches the
		// new pair only when both are given; passing one null clears both seats.
		if (whitePlayer != null) {
			removeGameEventListener(whitePlayer);
			whitePlayer.setGameController(null);
		}
		if (blackPlayer != null) {
			removeGameEventListener(blackPlayer);
			blackPlayer.setGameController(null);
		}
		if (player1 != null && player2 != null)	{
			whitePlayer = player1;
			blackPlayer = player2;
			addGameEventListener(whitePlayer);
			addGameEventListener(blackPlayer);
			whitePlayer.setGameController(this);
			blackPlayer.setGameController(this);
		}
		else {
			whitePlayer = null;
			blackPlayer = null;
		}
		
	}

	
	/**
	 * Connect commentator
	 */
	@Override
	public void connectCommentator (MoveInputSource inputSource, boolean local) {
		// Replaces the commentator after detaching the old one; local is only recorded for
		// isLocalCommentator.
		if (commentator != null) {
			removeGameEventListener(commentator);
			commentator.setGameController(null);
		}
		commentator = inputSource;
		
		if (commentator != null) {
			addGameEventListener(commentator);
			commentator.setGameController(this);
		}
		localCommentator = local;
	}
	
	@Override
	public boolean isLocalCommentator() {
		return localCommentator;
	}
	
	
	@Override
	public void stopGame (int cause, int result, int forceResult) {
		// Only a running game can stop. It sets the Result tag from result (0 "*", 1 "1-0", 2
		// "0-1", 3 "1/2-1/2"), clears both draw offers, stops the clock, sends the stop event and
		// clears gameInited so initGame may run again.
		if (gameStarted) {
			long toWT = timer.getWhiteTime();
			long toBT = timer.getBlackTime();
			// For cause 4 the final clock values are worked out: with no result given, the side
			// whose clock reads zero or less loses unless ce.isDrawPosition reports a draw, which
			// gives result 3; with both clocks at zero the result stays 0. A given result of 2
			// zeroes White's clock and 1 zeroes Black's.
			if (
					cause == 4) {
				if (result == 0) {
					if (timer.getWhiteTime() == 0 && timer.getBlackTime() == 0) {
					}
					else if (timer.getWhiteTime() <= 0) {
						toWT = 0;
						toBT = timer.getBlackTime();
						if (ce.isDrawPosition (true))
							result = 3;
						else
							result = 2;
					}
					else
						if (timer.getBlackTime() <= 0) {
							toWT = timer.getWhiteTime();
							toBT = 0;
							if (ce.isDrawPosition (false))
								result = 3;
							else
								result = 1;
						}
				}
				else if (result == 2) {
					toWT = 0;
					toBT = timer.getBlackTime();
				}
				else if (result == 1) {
					toWT = timer.getWhiteTime();
					toBT = 0;
				}
			}
			gameStarted = false;
			gamePaused = false;
			String s = "*";
			switch (result) {
				case 0:
					s = "*";
					break;
				case 1:
					s = "1-0";
					break;
				case 2:
					s = "0-1";
					break;
				case 3:
					s = "1/2-1/2";
					break;
			}
			setGameTag("Result", s);
			wDrawOffer = false;
			bDrawOffer = false;
			timer.stop();
			fireGameEvent(new GameEvent (this, cause, result, forceResult));
			gameInited = false;
			// The extra event reports the final clock values, only for cause 4.
			if (cause == 4)
				fireGameEvent(new GameEvent (this, toWT, toBT));
		}
	}
	
	
	/**
	 * Pause game
	 */
	@Override
	public void pauseGame () {
		// Pauses once; continueGame restarts the clock only from a pause, and neither checks
		// gameStarted.
		if (!gamePaused) {
			gamePaused = true;
			timer.stop();
		}
	}
	
	
	/**
	 * Continue game
	 */
	@Override
	public void continueGame () {
		if (gamePaused) {
			gamePaused = false;
			timer.start();
		}
	}
	
	
	/**
	 * Set / reset rule checking
	 */
	@Override
	public void setRuleChecking (boolean checking) {
		// When false, fireGameEvents stops neither for engine-detected endings nor for threefold
		// repetition.
		ruleChecking = checking;
	}
	

	/**
	 * Is Rule checking active
	 */
	@Override
	public boolean getRuleChecking () {
		return ruleChecking;
	}
	
	
	@Override
	public String insertMove (MoveInputSource source, int fromCell, int toCell, int promoteTo) {
		// Entry point for move sources, with rules per mode: in MODE_FREE only the commentator may
		// insert, at the selection; in MODE_GAME a player may add only on its turn, while the game
		// runs unpaused and the selected move (or lastSelectedMove when a non-move is selected) is
		// the main line's last move; MODE_FREE_GAME adds the same player rule and lets the
		// commentator make variations once moves exist. Returns the new FEN or null.
		String s = null;
		if (isEditable()) {
			if (modeState == MODE_FREE) {
				if (source == commentator)
					s = insertMoveImpl(source, getSelectedNum(), fromCell, toCell, promoteTo);
			}
			else if (modeState == MODE_GAME) {
				// num is the ply count stored in the closing TermNode, e.g. 4 after two full
				// moves, so White is to move.
				int num = ((TermNode)getNodeAt(nodes.size() - 1)).moveNum;
				NotaNode nn = getNodeAt(getSelectedNum());
				if (!(nn instanceof MoveNode))
					nn = lastSelectedMove;
				if (((MoveNode)nn).moveNum == num && ((MoveNode)nn).tabNum == 0 && gameStarted && !gamePaused
						&& ((source == whitePlayer && num % 2 == 0) || (source == blackPlayer && num % 2 == 1))) {
					s = addMoveImpl(source, fromCell, toCell, promoteTo);
					fireGameEvents(source, s);
				}
			}
			else if (modeState == MODE_FREE_GAME) {
				int num = ((TermNode)getNodeAt(nodes.size() - 1)).moveNum;
				NotaNode nn = getNodeAt(getSelectedNum());
				if (!(nn instanceof MoveNode))
					nn = lastSelectedMove;
				// More than two nodes means at least one move lies between the TermNodes.
				if (source == commentator && nodes.size() > 2)
					s = makeSublineImpl(source, getSelectedNum(), fromCell, toCell, promoteTo);
				else if (((MoveNode)nn).moveNum == num && ((MoveNode)nn).tabNum == 0 && gameStarted && !gamePaused
						&& ((source == whitePlayer && num % 2 == 0) || (source == blackPlayer && num % 2 == 1))) {
					s = addMoveImpl(source, fromCell, toCell, promoteTo);
					fireGameEvents(source, s);
				}
			}
		}
		return s;
	}
	
	
	@Override
	public String addMove (MoveInputSource source, int fromCell, int toCell, int promoteTo) {
		// Like insertMove but without the selection test: in MODE_GAME a player's move always
		// extends the main line, and in MODE_FREE_GAME it is inserted at the selection; the
		// commentator is refused in that mode once moves exist.
		String s = null;
		if (isEditable()) {
			if (modeState == MODE_FREE) {
				if (source == commentator)
					s = insertMoveImpl(source, getSelectedNum(), fromCell, toCell, promoteTo);
			}
			else if (modeState == MODE_GAME) {
				int num = ((TermNode)getNodeAt(nodes.size() - 1)).moveNum;
				if (gameStarted && !gamePaused
						&& ((source == whitePlayer && num % 2 == 0) || (source == blackPlayer && num % 2 == 1))) {
					s = addMoveImpl(source, fromCell, toCell, promoteTo);
					fireGameEvents(source, s);
				}
			}
			else if (modeState == MODE_FREE_GAME) {
				int num = ((TermNode)getNodeAt(nodes.size() - 1)).moveNum;
				if ((source != commentator || nodes.size() <= 2) && gameStarted && !gamePaused
						&& ((source == whitePlayer && num % 2 == 0) || (source == blackPlayer && num % 2 == 1))) {
					s = insertMoveImpl(source, getSelectedNum(), fromCell, toCell, promoteTo);
					fireGameEvents(source, s);
				}
			}
		}
		return s;
	}
	
	
	@Override
	public void resign (MoveInputSource source) {
		// The resigning side loses: White resigning gives result 2 ("0-1"), Black result 1.
		if (source == whitePlayer || source == blackPlayer)
			stopGame(2, source == whitePlayer ? 2 : 1, 0);
	}
	
	
	@Override
	public void offerDraw (MoveInputSource source) {
		// Offers count only in a running game and only from a player; the first offer from a side
		// is announced and remembered.
		if (gameStarted && (source == whitePlayer || source == blackPlayer)) {
			// a second offer from the other side accepts the draw
			if ((source == whitePlayer && !bDrawOffer) || (source == blackPlayer && !wDrawOffer)) {
				fireGameEvent(new GameEvent (this, GameEvent.DRAW_OFFERED, source == whitePlayer));
				if (source == whitePlayer)
					wDrawOffer = true;
				else
					bDrawOffer = true;
			}
			else
				stopGame(1, 3, 0);
		}
	}
	
	
	@Override
	public void offerCancel (MoveInputSource source) {
		// Only relays the request to listeners; nothing is stopped here.
		if (gameStarted && (source == whitePlayer || source == blackPlayer))
			fireGameEvent(new GameEvent (this, GameEvent.CANCEL_OFFERED, source == whitePlayer));
	}
	
	
	@Override
	public boolean setMediaData (MoveInputSource source, int type, Object data) {
		// Since source must equal commentator, the middle test excludes MODE_FREE_GAME: the
		// commentator may mark squares and arrows on the selected move in the other modes, and no
		// other source can.
		return (isEditable() && (modeState != MODE_FREE_GAME || source != commentator) && source == commentator)
				? setMediaDataImpl(getSelectedNum(), type, data) : false;
	}
	
	
	@Override
	public void initGame (Game game) {
		// Runs once until stopGame clears gameInited: loads the game, switches a free-mode view to
		// game mode, counts main-line positions for repetition, sets the clock from the
		// TimeControl tag or to zero, selects the closing TermNode so play continues from the end,
		// and sends players a GameEvent with the whole game, clocks and participants.
		if (!gameStarted && !gameInited) {
			gameInited = true;
			wDrawOffer = false;
			bDrawOffer = false;
			positions.clear();
			if (getMode() == MODE_FREE)
				setMode(MODE_GAME);
			newGame(game);
			String f;
			for (int i = 0; i < getNodesNum() - 1; i++) {
				if (getNodeAt(i) instanceof MoveNode && getNodeAt(i).getTabNum() == 0) {
					MoveNode mn = (MoveNode) getNodeAt (i);
					StringTokenizer st = new StringTokenizer (mn.fen);
					// Repetition key: the first four FEN fields, so differing move counters do not
					// split equal positions.
					f = st.nextToken() + " " + st.nextToken() + " " + st.nextToken() + " " + st.nextToken(); 
					Integer nn = (Integer)positions.get(f);
					if (nn != null)
						positions.put(f, new Integer(nn.intValue() + 1));
					else
						positions.put(f, new Integer(1));
				}
			}
			String control = game.getTag("TimeControl");
			if (control != null)
				timer.initTimer(control, true);
			else
				timer.initTimer(0, 0, true);
			for (int j = 0; j < nodes.size(); j++)
				getNodeAt(j).setSelected(false);
			int position = getNodesNum() - 1;
			getNodeAt(position).setSelected(true);
			// ce and the timer's side are set to the end position before play continues.
			ce.setFEN(((MoveNode)getNodeAt(position)).fen);
			timer.setMove (ce.isWhiteMove());
			detectSelectionChange();
			GameEvent ge = new GameEvent (this, getGame(), position, ((MoveNode)getNodeAt(getSelectedNum())).fen,
					ce.isWhiteMove(), timer.min, timer.sec);
			ge.whiteTime = timer.getWhiteTime();
			ge.blackTime = timer.getBlackTime();
			ge.whitePlayer = whitePlayer;
			ge.blackPlayer = blackPlayer;
			ge.commentator = commentator;
			fireGameEvent(ge);
		}
	}
	
	
	@Override
	public void initGame (int type, int min, int sec) {
		// With moves in the list it starts a fresh game of the given type; with only the two
		// TermNodes it restarts from the current starting FEN, keeping a set-up position. The
		// start position is counted once for repetition and the clock set to min and sec.
		if (!gameStarted && !gameInited) {
			gameInited = true;
			wDrawOffer = false;
			bDrawOffer = false;
			positions.clear();
			if (getNodesNum() > 2)
				newGame(type);
			else
				newInitPosition(((MoveNode)getNodeAt(0)).fen);
			ce.setFEN(((MoveNode)getNodeAt(0)).fen);
			StringTokenizer st = new StringTokenizer (((MoveNode)getNodeAt(0)).fen);
			String f = st.nextToken() + " " + st.nextToken() + " " + st.nextToken() + " " + st.nextToken();
			positions.put(f, new Integer(1));
			timer.initTimer(min, sec, true);
			GameEvent ge = new GameEvent (this, getGame(), 0, ((MoveNode)getNodeAt(getSelectedNum())).fen,
					ce.isWhiteMove(), min, sec);
			ge.whiteTime = timer.getWhiteTime();
			ge.blackTime = timer.getBlackTime();
			ge.whitePlayer = whitePlayer;
			ge.blackPlayer = blackPlayer;
			ge.commentator = commentator;
			fireGameEvent(ge);
		}
	}
	
	
	@Override
	public void startGame () {
		// Starts only an inited game whose Result is "*" or empty, so a finished game keeps its
		// result.
		String s = getGameTag("Result");
		if (!gameStarted && gameInited && (s.equals("*") || s.equals(""))) {
			timer.start();
			gameStarted = true;
			fireGameEvent(new GameEvent (this, GameEvent.GAME_STARTED));
		}
	}
	
	
	@Override
	public void correctTime (MoveInputSource mis, long time) {
		// The side comes from the closing node's ply count: even means White to move, so White's
		// clock is set.
		if (((MoveNode)getNodeAt(getNodesNum() - 1)).moveNum % 2 == 0)
			correctTime(true, time);
		else
			correctTime(false, time);
	}
	
	
	@Override
	public boolean isGameStarted () {
		return gameStarted;
	}
	
	
	@Override
	public boolean isWhiteMove () {
		// An even ply count in the closing TermNode means White to move; with no nodes it answers
		// White.
		boolean white = true;
		if (nodes.size() != 0) {
			int num = ((TermNode)getNodeAt(nodes.size() - 1)).moveNum;
			white = num % 2 == 0;
		}
		return white;
	}
	
	
	@Override
	public MoveInputSource getCommentator () {
		return commentator;
	}
	
	
	@Override
	public void correctTime (boolean white, long time) {
		if (white)
			timer.setWhiteTime(time);
		else
			timer.setBlackTime(time);
		fireGameEvent(new GameEvent (this, timer.getWhiteTime(), timer.getBlackTime()));
	}
	
	
	@Override
	public void correctTime (long wtime, long btime) {
		timer.setWhiteTime(wtime);
		timer.setBlackTime(btime);
		fireGameEvent(new GameEvent (this, timer.getWhiteTime(), timer.getBlackTime()));
	}
	
	
	private void fireGameEvents (Object source, String fen) {
		String s, notation, fen1;
		int moveNumber, gameOver, from, to, promotion;
		boolean moveColor;
		// Called after a player's move with the FEN it produced; null means the move was refused
		// and nothing happens. ce still holds the position after that move, so notation, squares
		// and game-over state are read from it.
		if (fen != null) {
			// A move by one side clears the other side's pending draw offer.
			if (source == whitePlayer)
				bDrawOffer = false;
			else
				wDrawOffer = false;
			timer.makeMove (ce.isWhiteMove());
			s = ce.returnNotation();
			moveNumber = ce.getMoveNumber();
			fen1 = ce.getFEN();
			from = ce.getFrom();
			to = ce.getTo();
			promotion = ce.getPromotion();
			// A temporary node formats the notation the same way the list shows moves.
			MoveNode mn = new MoveNode (this, 0, s, moveNumber, fen1, from, to, promotion, 0, 0, 0);
			notation = mn.getNotation();
			// Turns the full-move number into a ply count, as the nodes number them. For example,
			// full move 5 gives 8 after Black's move and 9 after White's.
			moveNumber = (ce.getMoveNumber() - 1) * 2 + (ce.isWhiteMove() ? 0 : 1);
			from = ce.getFrom();
			to = ce.getTo();
			promotion = ce.getPromotion();
			moveColor = !ce.isWhiteMove();
			GameEvent gameEvent = new GameEvent (this, notation, moveNumber, from, to,
					promotion, moveColor);
			gameEvent.whiteTime = timer.getWhiteTime();
			gameEvent.blackTime = timer.getBlackTime();
			fireGameEvent(gameEvent);
			gameOver = ce.getGameOver();
			// With ruleChecking off, engine-detected endings are reported to listeners but the
			// game keeps running.
			if (gameOver > 0 && ruleChecking) {
				// high byte holds the result, low byte the reason
				int result = gameOver >> 8;
				stopGame(0, result, gameOver & 255);
			}
			// position key without the move counters, used to detect threefold repetition
			StringTokenizer st = new StringTokenizer (fen);
			fen = st.nextToken() + " " + st.nextToken() + " " + st.nextToken() + " " + st.nextToken();
			if (positions.containsKey(fen)) {
				// Reaching a count of 3 ends the game with result 3, a draw in stopGame's mapping;
				// if the game already stopped above, that second stopGame does nothing since
				// gameStarted is false.
				int n = ((Integer) positions.get(fen)).intValue() + 1;
				positions.put(fen, new Integer(n));
				if (n == 3 && ruleChecking) 
					stopGame(0, 3, 5);
			}
			else
				positions.put(fen, new Integer(1));
		}

	}
	
	
	protected String insertMoveImpl (MoveInputSource source, int idx, int fromCell, int toCell, int promoteTo) {
		// Plays a move from the node at idx and records it: if the line already continues after
		// that node, the move becomes a new variation, otherwise it extends the line. Returns the
		// new FEN, or null when ce refuses the move.
		String fen = null;
		String move;
		int i, sel = idx;
		int selectedNode = getSelectedNum();
		boolean changeSelection = false;
		
		// The selected node and the target are normalised the same way: a non-move falls back to
		// lastSelectedMove, and the closing TermNode maps to the last main-line move. When both
		// end on the same node, the new move takes over the selection.
		if (!(getNodeAt(selectedNode) instanceof MoveNode))
			selectedNode = getNodeIndex(lastSelectedMove);
		if (selectedNode == getNodesNum() - 1) {
			selectedNode--;
			while (!(getNodeAt(selectedNode) instanceof MoveNode) || getNodeAt(selectedNode).getTabNum() > 0) selectedNode--;
		}
		if (!(getNodeAt(sel) instanceof MoveNode))
			sel = getNodeIndex(lastSelectedMove);
		if (sel == getNodesNum() - 1) {
			sel--;
			while (!(getNodeAt(sel) instanceof MoveNode) || getNodeAt(sel).getTabNum() > 0) sel--;
		}
		if (selectedNode == sel)
			changeSelection = true;
		// i finds what follows sel at sel's depth: deeper nodes and same-depth comments are
		// skipped, so i stops at the line's next move, a bracket that ends the line, or the
		// closing TermNode.
		i = sel + 1;
		int tabNum = getNodeAt(sel).getTabNum();
		while ((i < (nodes.size() - 1) && getNodeAt(i).getTabNum() > tabNum) || (getNodeAt(i).getTabNum() == tabNum && !(getNodeAt(i) instanceof MoveNode))) {
			i++;
		}
		// A following move exists, so the new move becomes an alternative to it: the insert point
		// goes past that move, its comments and any variations already attached to it.
		if (!(getNodeAt(i) instanceof SubNode) && !(getNodeAt(i) instanceof TermNode)) {
			int n = 0;
			MoveNode mnNext = (MoveNode) getNodeAt(i);
			if (n == 0) {
				i++;
				while (getNodeAt(i) instanceof TextNode)
					i++;
				tabNum = getNodeAt(sel).getTabNum();
				while ((getNodeAt(i) instanceof SubNode && getNodeAt(i).getTabNum() == tabNum) || getNodeAt(i).getTabNum() > tabNum) {
					i++;
				}
				ce.setFEN(((MoveNode)getNodeAt(sel)).fen);
				int moveResult;
				// moveResult 0 or less means the move was refused and 2 that a promotion piece is
				// still needed; with none supplied the source is asked.
				if (promoteTo > 0)
					moveResult = ce.makeMove (fromCell, toCell, promoteTo);
				else
					moveResult = ce.makeMove (fromCell, toCell);
				
				if (moveResult > 0) {
					if (moveResult == 2) {
						if (promoteTo > 0)
							ce.makePromotion (promoteTo);
						else
							ce.makePromotion (source.requestPromotion());
					}
					int promotion = ce.getPromotion();
					move = ce.returnNotation();

					setChanged(true);
					MoveNode mn = (MoveNode)getNodeAt(sel);
					NotaNode oldMn = getNodeAt(i);
					fen = ce.getFEN();
					
					// The variation is wrapped in brackets at sel's depth with the move one level
					// deeper. Example: nodes [T, e4, e5, T] with sel at e4 (index 1) and a new
					// reply d5: i stops at e5 (2), moves on to 3, and the result is [T, e4, e5, (,
					// d5, ), T] with d5 at 4.
					insertNodeAt(new SubNode (this, mn.getTabNum(), true), i);
					i++;
					insertNodeAt(new MoveNode (this, mn.getTabNum() + 1, move, mn.moveNum + 1, fen, fromCell, toCell, promotion, 0, 0, 0), i);
					i++;
					insertNodeAt(new SubNode (this, mn.getTabNum(), false), i);
					// Steps back from the closing bracket so sel names the new move.
					i--;
					sel = i;
					
					if (changeSelection == true) {
						for (i = 0; i < nodes.size(); i++)
							getNodeAt(i).setSelected(false);
						getNodeAt(sel).setSelected(true);
						detectSelectionChange();
					}
					// Both the new move and the node that was at the insert point get their
					// prefixes redone, the latter now following the closing bracket.
					correctMovesConnection (sel);
					correctMovesConnection (nodes.indexOf(oldMn));
				}
				else return null;
			}
			else return null;
		} else {
			// The line ends at i, so the move is placed there at the same depth, with the closing
			// TermNode refreshed when this is the main line.
			MoveNode mn = (MoveNode)getNodeAt(sel);
			ce.setFEN(mn.fen);
			int moveResult;
			if (promoteTo > 0)
				moveResult = ce.makeMove (fromCell, toCell, promoteTo);
			else
				moveResult = ce.makeMove (fromCell, toCell);
			
			if (moveResult > 0) {
				if (moveResult == 2) {
					if (promoteTo > 0)
						ce.makePromotion (promoteTo);
					else
						ce.makePromotion (source.requestPromotion());
				}
				int promotion = ce.getPromotion();
				move = ce.returnNotation();

				setChanged(true);
				fen = ce.getFEN();
				
				insertNodeAt(new MoveNode (this, mn.getTabNum(), move, mn.moveNum + 1, fen, fromCell, toCell, promotion, 0, 0, 0), i);
				sel = i;
				if (tabNum == 0)
					correctTermNode ();

				if (changeSelection == true) {
					for (i = 0; i < nodes.size(); i++)
						getNodeAt(i).setSelected(false);
					getNodeAt(sel).setSelected(true);
					detectSelectionChange();
				}

				correctMovesConnection (sel);
			}
			else return null;
		}
		return fen;
	}
	
	protected String addMoveImpl (MoveInputSource source, int fromCell, int toCell, int promoteTo) {
		// Always extends the main line: the move is played from the last main-line move and
		// inserted right after it, whatever is selected. The selection follows only when that last
		// move was selected, a selected closing TermNode counting as it.
		String fen = null;
		String move;
		int i, sel;
		int selectedNode = getSelectedNum();
		boolean changeSelection = false;
		
		sel = getNodesNum() - 2;
		while (!(getNodeAt(sel) instanceof MoveNode) || getNodeAt(sel).getTabNum() > 0) sel--;
		if (!(getNodeAt(selectedNode) instanceof MoveNode))
			selectedNode = getNodeIndex(lastSelectedMove);
		if (selectedNode == getNodesNum() - 1) {
			selectedNode--;
			while (!(getNodeAt(selectedNode) instanceof MoveNode) || getNodeAt(selectedNode).getTabNum() > 0) selectedNode--;
		}
		if (selectedNode == sel)
			changeSelection = true;
		MoveNode mn = (MoveNode)getNodeAt(sel);
		ce.setFEN(mn.fen);
		int moveResult;
		if (promoteTo > 0)
			moveResult = ce.makeMove (fromCell, toCell, promoteTo);
		else
			moveResult = ce.makeMove (fromCell, toCell);

		if (moveResult > 0) {
			if (moveResult == 2) {
				if (promoteTo > 0)
					ce.makePromotion (promoteTo);
				else
					ce.makePromotion (source.requestPromotion());
			}
			int promotion = ce.getPromotion();
			move = ce.returnNotation();
			setChanged(true);

			fen = ce.getFEN();

			insertNodeAt(new MoveNode (this, mn.getTabNum(), move, mn.moveNum + 1, fen, fromCell, toCell, promotion, 0, 0, 0), sel + 1);
			correctTermNode ();

			sel++;
			if (changeSelection == true) {
				for (i = 0; i < nodes.size(); i++)
					getNodeAt(i).setSelected(false);
				getNodeAt(sel).setSelected(true);
				detectSelectionChange();
			}
			correctMovesConnection (sel);
		}
		else return null;
		return fen;
	}
	
    /** Make a subline */
    protected String makeSublineImpl (MoveInputSource source, int idx, int fromCell, int toCell, int promoteTo) {
		// Like insertMoveImpl, except when the line at sel already ends at the closing TermNode: a
		// variation is still made, with a copy of sel's move and the new move wrapped in brackets
		// before the TermNode. A line ending in a bracket is extended in place, and a line that
		// continues gets a new variation after its next move, as in insertMoveImpl.
		String fen = null;
		String move;
		int i, sel = idx;
		int selectedNode = getSelectedNum();
		boolean changeSelection = false;
		
		if (!(getNodeAt(selectedNode) instanceof MoveNode))
			selectedNode = getNodeIndex(lastSelectedMove);
		if (selectedNode == getNodesNum() - 1) {
			selectedNode--;
			while (!(getNodeAt(selectedNode) instanceof MoveNode) || getNodeAt(selectedNode).getTabNum() > 0) selectedNode--;
		}
		if (!(getNodeAt(sel) instanceof MoveNode))
			sel = getNodeIndex(lastSelectedMove);
		if (sel == getNodesNum() - 1) {
			sel--;
			while (!(getNodeAt(sel) instanceof MoveNode) || getNodeAt(sel).getTabNum() > 0) sel--;
		}
		if (selectedNode == sel)
			changeSelection = true;
		i = sel + 1;
		int tabNum = getNodeAt(sel).getTabNum();
		while ((i < (nodes.size() - 1) && getNodeAt(i).getTabNum() > tabNum) || (getNodeAt(i).getTabNum() == tabNum && !(getNodeAt(i) instanceof MoveNode))) {
			i++;
		}
		MoveNode mn;
		if (getNodeAt(i) instanceof TermNode) {
			mn = (MoveNode)getNodeAt(sel);
			NotaNode oldMn = getNodeAt(i);
			ce.setFEN(mn.fen);
			int moveResult;
			if (promoteTo > 0)
				moveResult = ce.makeMove (fromCell, toCell, promoteTo);
			else
				moveResult = ce.makeMove (fromCell, toCell);
			
			if (moveResult > 0) {
				if (moveResult == 2) {
					if (promoteTo > 0)
						ce.makePromotion (promoteTo);
					else
						ce.makePromotion (source.requestPromotion());
				}
				int promotion = ce.getPromotion();
				move = ce.returnNotation();
				setChanged(true);
				fen = ce.getFEN();
				
				insertNodeAt(new SubNode (this, mn.getTabNum(), true), i);
				i++;
				// The copy keeps sel's ply, FEN and squares one level deeper, so the variation
				// restates the move it branches from.
				insertNodeAt(new MoveNode (this, mn.getTabNum() + 1, mn.move, mn.moveNum, mn.fen, mn.from, mn.to, mn.promote, 0, 0, 0), i);
				i++;
				insertNodeAt(new MoveNode (this, mn.getTabNum() + 1, move, mn.moveNum + 1, fen, fromCell, toCell, promotion, 0, 0, 0), i);
				i++;
				insertNodeAt(new SubNode (this, mn.getTabNum(), false), i);
				i--;
				sel = i;
				
				if (changeSelection == true) {
					for (i = 0; i < nodes.size(); i++)
						getNodeAt(i).setSelected(false);
					getNodeAt(sel).setSelected(true);
					detectSelectionChange();
				}
				correctMovesConnection (sel);
				correctMovesConnection (nodes.indexOf(oldMn));
			}
			else
				return null;
		}
		else
		if (getNodeAt(i) instanceof SubNode) {
			mn = (MoveNode)getNodeAt(sel);
			ce.setFEN(mn.fen);
			int moveResult;
			if (promoteTo > 0)
				moveResult = ce.makeMove (fromCell, toCell, promoteTo);
			else
				moveResult = ce.makeMove (fromCell, toCell);
			
			if (moveResult > 0) {
				if (moveResult == 2) {
					if (promoteTo > 0)
						ce.makePromotion (promoteTo);
					else
						ce.makePromotion (source.requestPromotion());
				}
				int promotion = ce.getPromotion();
				move = ce.returnNotation();
				setChanged(true);
				fen = ce.getFEN();
				
				insertNodeAt(new MoveNode (this, mn.getTabNum(), move, mn.moveNum + 1, fen, fromCell, toCell, promotion, 0, 0, 0), i);
				sel = i;
				if (tabNum == 0)
					correctTermNode ();

				if (changeSelection == true) {
					for (i = 0; i < nodes.size(); i++)
						getNodeAt(i).setSelected(false);
					getNodeAt(sel).setSelected(true);
					detectSelectionChange();
				}

				correctMovesConnection (sel);
			}
			else return null;
		} else {
			int n = 0;
			MoveNode mnNext = (MoveNode) getNodeAt(i);
			if (n == 0) {
				i++;
				while (getNodeAt(i) instanceof TextNode)
					i++;
				tabNum = getNodeAt(sel).getTabNum();
				while ((getNodeAt(i) instanceof SubNode && getNodeAt(i).getTabNum() == tabNum) || getNodeAt(i).getTabNum() > tabNum) {
					i++;
				}
				ce.setFEN(((MoveNode)getNodeAt(sel)).fen);
				int moveResult;
				if (promoteTo > 0)
					moveResult = ce.makeMove (fromCell, toCell, promoteTo);
				else
					moveResult = ce.makeMove (fromCell, toCell);
				
				if (moveResult > 0) {
					if (moveResult == 2) {
						if (promoteTo > 0)
							ce.makePromotion (promoteTo);
						else
							ce.makePromotion (source.requestPromotion());
					}
					int promotion = ce.getPromotion();
					move = ce.returnNotation();
	
					setChanged(true);
					mn = (MoveNode)getNodeAt(sel);
					NotaNode oldMn = getNodeAt(i);
					fen = ce.getFEN();
					
					insertNodeAt(new SubNode (this, mn.getTabNum(), true), i);
					i++;
					
					insertNodeAt(new MoveNode (this, mn.getTabNum() + 1, move, mn.moveNum + 1, fen, fromCell, toCell, promotion, 0, 0, 0), i);
					i++;
					insertNodeAt(new SubNode (this, mn.getTabNum(), false), i);
					i--;
					sel = i;
					
					if (changeSelection == true) {
						for (i = 0; i < nodes.size(); i++)
							getNodeAt(i).setSelected(false);
						getNodeAt(sel).setSelected(true);
						detectSelectionChange();
					}
	
					correctMovesConnection (sel);
					correctMovesConnection (nodes.indexOf(oldMn));
				}
				else return null;
			}
			else return null;
		}
		return fen;
	}
    
    
	private void correctGameState () {
		// Puts the selection on the closing TermNode, sets ce and the timer's side to its FEN and
		// sends players a GameEvent with the whole game, clocks and participants; no NotaEvent is
		// sent.
		int j, position;
		for (j = 0; j < (nodes.size()); j++) {
			((NotaNode)nodes.get(j)).setSelected(false);
		}
		position = getNodesNum() - 1;
		getNodeAt(position).setSelected(true);
		ce.setFEN(((MoveNode)getNodeAt(position)).fen);
		timer.setMove (ce.isWhiteMove());
		GameEvent ge = new GameEvent (this, getGame(), position, ((MoveNode)getNodeAt(getSelectedNum())).fen,
				ce.isWhiteMove(), timer.min, timer.sec);
		ge.whiteTime = timer.getWhiteTime();
		ge.blackTime = timer.getBlackTime();			
		ge.whitePlayer = whitePlayer;
		ge.blackPlayer = blackPlayer;
		ge.commentator = commentator;
		fireGameEvent(ge);
	}
	

	
	/**
	 * New game data
	 */
	@Override
	public void newGameData (String fen, byte[] gameData) {
		// Rebuilds the game from a starting FEN and raw move data, keeping the current tags, then
		// recounts main-line positions, selects the end and sends players the full game state.
		int i, j;
		String f;
		Game g = getGame ();
		// FEN and SetUp are kept only for a non-standard start; null or the standard FEN removes
		// them.
		if (fen != null && !fen.equals(ChessEngine.INIT_FEN)) {
			g.setTag("FEN", fen);
			g.setTag("SetUp", "1");
			ce.setFEN(fen);
		}
		else {
			g.removeTag("FEN");
			g.removeTag ("SetUp");
		}
		// Null data becomes an empty array, giving a game with no moves.
		if (gameData != null)
			g.setGameData (gameData);
		else
			g.setGameData (new byte[0]);
		positions.clear ();
		newGame(g);
		// The closing TermNode repeats the last move's FEN, so it is left out.
		for (i = 0; i < nodes.size() - 1; i++) {
			if (getNodeAt(i) instanceof MoveNode && ((MoveNode)getNodeAt(i)).getTabNum() == 0) {
				MoveNode mn = (MoveNode) getNodeAt (i);
				StringTokenizer st = new StringTokenizer (mn.fen);
				f = st.nextToken() + " " + st.nextToken() + " " + st.nextToken() + " " + st.nextToken(); 
				Integer nn = (Integer)positions.get(f);
				if (nn != null)
					positions.put(f, new Integer(nn.intValue() + 1));
				else
					positions.put(f, new Integer(1));
			}
		}
		for (j = 0; j < (nodes.size()); j++) {
			((NotaNode)nodes.get(j)).setSelected(false);
		}
		int position = getNodesNum() - 1;
		getNodeAt(position).setSelected(true);
		ce.setFEN(((MoveNode)getNodeAt(position)).fen);
		timer.setMove (ce.isWhiteMove());
		detectSelectionChange();
		GameEvent ge = new GameEvent (this, getGame(), position, ((MoveNode)getNodeAt(getSelectedNum())).fen,
				ce.isWhiteMove(), timer.min, timer.sec);
		ge.whiteTime = timer.getWhiteTime();
		ge.blackTime = timer.getBlackTime();			
		ge.whitePlayer = whitePlayer;
		ge.blackPlayer = blackPlayer;
		ge.commentator = commentator;
		fireGameEvent(ge);		
	}
	
	
	/**
	 * Unmake move
	 */
	@Override
	public void unmakeMove () {
		// Takes back the last main-line move: its position's repetition count drops first, then
		// deleteNodeAtImpl removes it and everything after it.
		int sel;
		String f;
		sel = getNodesNum() - 2;
		while (!(getNodeAt(sel) instanceof MoveNode) || getNodeAt(sel).getTabNum() > 0) sel--;
		MoveNode mn = (MoveNode)getNodeAt(sel);
		StringTokenizer st = new StringTokenizer (mn.fen);
		f = st.nextToken() + " " + st.nextToken() + " " + st.nextToken() + " " + st.nextToken(); 
		Integer nn = (Integer)positions.get(f);
		if (nn != null) {
			if (nn.intValue() > 1)
				positions.put(f, new Integer(nn.intValue() - 1));
			else
				positions.remove(f);
		}
		deleteNodeAtImpl(sel);
		// After the delete the closing TermNode sits at index sel, and correctTermNode has given
		// it the previous move's FEN, so ce and the timer continue from there.
		ce.setFEN(((MoveNode)getNodeAt(sel)).fen);
		timer.setMove (ce.isWhiteMove());
		GameEvent ge = new GameEvent (this, getGame(), sel, ((MoveNode)getNodeAt(getSelectedNum())).fen,
				ce.isWhiteMove(), timer.min, timer.sec);
		ge.whiteTime = timer.getWhiteTime();
		ge.blackTime = timer.getBlackTime();			
		ge.whitePlayer = whitePlayer;
		ge.blackPlayer = blackPlayer;
		ge.commentator = commentator;
		fireGameEvent(ge);		
	}
	
	
	/**
	 * Unmake moves from the given move number
	 */
	@Override
	public void truncateFromMove (int moveNum) {
		// Walks back along main-line moves from the end until one has a ply count of moveNum or
		// less, and truncates there only when that count equals moveNum. Example: main line with
		// plies 1 to 6 and moveNum 4: the walk stops at ply 4 and truncateFrom removes plies 4 to
		// 6.
		int sel;
		sel = getNodesNum() - 2;
		while (!(getNodeAt(sel) instanceof MoveNode) || getNodeAt(sel).getTabNum() > 0) sel--;
		while (sel != 0 && ((MoveNode)getNodeAt(sel)).moveNum > moveNum) {
			sel--;
			while (!(getNodeAt(sel) instanceof MoveNode) || getNodeAt(sel).getTabNum() > 0) sel--;
		}
		if (((MoveNode)getNodeAt(sel)).moveNum >= moveNum)
			truncateFrom (sel);
	}

	
	/**
	 * Unmake moves from position
	 */
	@Override
	public void truncateFrom (int pos) {
		// Deletes from pos through deleteNodeAtImpl; only when pos is on the main line are
		// repetition counts lowered and players sent the new game state.
		int i, sel;
		String f;
		sel = pos;		
		int tabNum = getNodeAt(sel).getTabNum();
		if (tabNum == 0) {
			// Repetition counts are lowered while the removed nodes still exist. The closing
			// TermNode, which repeats the last move's FEN, is left out.
			for (i = sel; i < getNodesNum() - 1; i++) {
				if (getNodeAt(i) instanceof MoveNode && ((MoveNode)getNodeAt(i)).getTabNum() == 0) {
					MoveNode mn = (MoveNode) getNodeAt (i);
					StringTokenizer st = new StringTokenizer (mn.fen);
					f = st.nextToken() + " " + st.nextToken() + " " + st.nextToken() + " " + st.nextToken(); 
					Integer nn = (Integer)positions.get(f);
					if (nn != null) {
						if (nn.intValue() > 1)
							positions.put(f, new Integer(nn.intValue() - 1));
						else
							positions.remove(f);
					}
				}
			}
		}
		deleteNodeAtImpl(sel);
		if (tabNum == 0) {
			ce.setFEN(((MoveNode)getNodeAt(sel)).fen);
			timer.setMove (ce.isWhiteMove());
			GameEvent ge = new GameEvent (this, getGame(), sel, ((MoveNode)getNodeAt(getSelectedNum())).fen,
					ce.isWhiteMove(), timer.min, timer.sec);
			ge.whiteTime = timer.getWhiteTime();
			ge.blackTime = timer.getBlackTime();			
			ge.whitePlayer = whitePlayer;
			ge.blackPlayer = blackPlayer;
			ge.commentator = commentator;
			fireGameEvent(ge);
		}
	}
	
	/**
	 * Make a subline
	 */
	@Override
	public void makeSubline (int pos, int fromCell, int toCell, int promoteTo) {
		// With a null source, a promotion needing a choice must arrive in promoteTo.
		makeSublineImpl (null, pos, fromCell, toCell, promoteTo);
	}
	
	
	/**
	 * Set media data
	 */
	@Override
	public boolean setMediaData (int pos, int type, Object data) {
		// lastSelectedMove is reset so detectSelectionChange resends the selected position with
		// its new marks, unless node 0 itself is selected.
		boolean result = setMediaDataImpl (pos, type, data);
		lastSelectedMove = getNodeAt(0);	
		detectSelectionChange();
		return result;
	}
	
	
	/**
	 * Add or remove graphics marks on the last main line move
	 */
	@Override
	public void addGraphics (int from, int to, int action, int color) {
		// Edits marks on the last main-line move: action 0 sets a square mark, 1 removes one, 2
		// removes arrows touching a square, 3 sets an arrow; other values do nothing.
		int sel;
		sel = getNodesNum() - 2;
		while (!(getNodeAt(sel) instanceof MoveNode) || getNodeAt(sel).getTabNum() > 0) sel--;
		MoveNode mn = (MoveNode)getNodeAt(sel);
		if (action == 0) {
			setFieldMark (sel, mn.fields, from, color);
		}
		else
		if (action == 1) {
			removeFieldMark (sel, mn.fields, from);
		}
		else
		if (action == 2) {
			removeArrowMark (sel, mn.arrows, from);
		}
		else
		if (action == 3) {
			setArrowMark (sel, mn.arrows, from, to, color);
		}
	}

	
	/**
	 * Set field mark
	 */
	private void setFieldMark (int pos, ArrayList nodeFields, int cell, int markColor) {
		// Square marks are int[]{cell, color} entries; a mark already on the cell is recoloured in
		// place, otherwise a new entry is appended, and the list is written back through
		// setMediaData so it is stored and the position resent.
		if (nodeFields != null) {
			for (int i = 0; i < nodeFields.size(); i++) {
				int v[] = (int[])nodeFields.get(i);
				int c = v[0];
				int color = v[1];
				if (c == cell) {
					v[0] = cell;
					v[1] = markColor;
					setMediaData(pos, 1, nodeFields);
					return;
				}
			}
		}
		else
			nodeFields = new ArrayList();
		nodeFields.add(new int[]{cell, markColor});
		setMediaData(pos, 1, nodeFields);
		
	}

	
	/**
	 * Remove field mark
	 */
	private void removeFieldMark (int pos, ArrayList nodeFields, int cell) {
		// Removes the first mark on the cell; if the list ends up empty, setMediaDataImpl stores
		// null. A missing list or cell changes nothing.
		if (nodeFields != null) {
			int c;
			for (int i = 0; i < nodeFields.size(); i++) {
				int v[] = (int[])nodeFields.get(i);
				c = v[0];
				if (c == cell) {
					nodeFields.remove(i);
					setMediaData(pos, 1, nodeFields);
					return;
				}
			}			
		}
	}
	
	
	/**
	 * Remove arrow marks that start or end at the given cell
	 */
	private void removeArrowMark (int pos, ArrayList nodeArrows, int cell) {
		int c1, c2;
		if (nodeArrows != null) {
			// Every arrow starting or ending on the cell is removed; i steps back after each
			// removal so the entry shifted into place is checked too. The list is written back
			// even when nothing matched.
			for (int i = 0; i < nodeArrows.size(); i++) {
				int v[] = (int[])nodeArrows.get(i);
				c1 = v[0];
				c2 = v[1];
				if (c1 == cell || c2 == cell) {
					nodeArrows.remove(i);
					i--;
				}
			}
			setMediaData(pos, 2, nodeArrows);
		}
	}
	
	
	/**
	 * Set arrow mark
	 */
	protected void setArrowMark (int pos, ArrayList nodeArrows, int cell1, int cell2, int markColor) {
		// Arrows are int[]{from, to, color}; both cells must lie in 0..63 and differ. Only an
		// arrow with the same start and end is recoloured, so a reversed arrow becomes a separate
		// entry.
		if ((cell1 < 0) || (cell1 > 63) || (cell2 < 0) || (cell2 > 63) || (cell1 == cell2))
			return;
		if (nodeArrows != null) {
			for (int i = 0; i < nodeArrows.size(); i++) {
				int v[] = (int[])nodeArrows.get(i);
				int c1 = v[0];
				int c2 = v[1];
				if ((c1 == cell1) && (c2 == cell2)) {
					v[0] = cell1;
					v[1] = cell2;
					v[2] = markColor;
					setMediaData(pos, 2, nodeArrows);
					return;
				}
			}
		}
		else
			nodeArrows = new ArrayList();
		nodeArrows.add(new int[] {cell1, cell2, markColor});
		setMediaData(pos, 2, nodeArrows);
	}
	

    
    
	
    private boolean setMediaDataImpl (int pos, int type, Object data) {
	   	// Same rules as setMediaData(type, data), but for the node at pos instead of the
	   	// selection.
	   	if (type == 1) {
			int sel = pos;
			if (isEditable() && getNodeAt(sel) instanceof MoveNode && sel != nodes.size() - 1) {
				MoveNode mn = (MoveNode) getNodeAt(sel);
				if (data != null && ((ArrayList)data).size() != 0)
					mn.fields = (ArrayList) data;
				else
					mn.fields = null;
				setChanged(true);
				nodeUpdated (mn);
				return true;
			}
			else
				return false;
    	}
    	else
    	if (type == 2) {
			int sel = pos;
			if (isEditable() && getNodeAt(sel) instanceof MoveNode && sel != nodes.size() - 1) {
				MoveNode mn = (MoveNode) getNodeAt(sel);
				if (data != null && ((ArrayList)data).size() != 0)
					mn.arrows = (ArrayList) data;
				else
					mn.arrows = null;
				setChanged(true);
				nodeUpdated (mn);
				return true;
			}
			else
				return false;
    	}
    	return false;
	}
    
    
	public void performMute(MutableEvent event) {
		// Applies a MutableEvent from another view to this one so both views show the same game.
		// Its edits go through the same insert, delete and update methods, which send matching
		// events to this view's own listeners in turn.
		switch (event.getID()) {
			case MutableEvent.NEW_GAME:
				{
					// NEW_GAME takes the sender's tags and variant but keeps this view's moves,
					// editable flag and selected index; a selected index that no longer exists is
					// dropped by the catch.
					boolean ed = editable;
					int sel = getSelectedNum();
					getNodeAt(sel).setSelected(false);
					Game g = event.getGame();
					Game actual = getGame();
					// The incoming game is given this view's move data, so only tags and variant
					// change.
					g.setGameData(actual.getGameData());
					newGame(g);
					setEditable (ed);
					for (int i = 0; i < nodes.size(); i++)
						getNodeAt(i).setSelected(false);
					try {
						getNodeAt(sel).setSelected(true);
						lastSelectedMove = getNodeAt(sel);
					}
					catch (Exception e) { }
					detectSelectionChange();
					break;
				}
			case MutableEvent.NEW_DATA:
				{
					NotaNode nSel;
					// Copied before the clear, since the sender's list may be the shared one.
					ArrayList received = new ArrayList(event.getNodes());
					lastSelectedMove = getNodeAt(0);
					deleteAllNodes();
					// getGame here sees the cleared list, so only the current tags decide the
					// variant.
					int type = ChessBase.getGameType (getGame().getTag("GameType"));
					ce.initGame (type);
					// Takes the received nodes, points every node at this view and renumbers all
					// moves between the TermNodes.
					nodes = received;
					for (int i = 0; i < nodes.size(); i++)
						getNodeAt(i).setNotaView(this);
					for (int i = 1; i < nodes.size() - 1; i++)
						correctMovesConnection (i);
					int sel = 0;
					nSel = getNodeAt (sel);
					if (nSel != null)
						nSel.setSelected(true);
					lastSelectedMove = null;
					if (nSel != null)
						detectSelectionChange();
					if (nSel instanceof MoveNode) {
						MoveNode newnn = (MoveNode) getNodeAt(sel);
						NotaEvent ne = new NotaEvent(this,
								NotaEvent.MOVE_OTHER,
								newnn.moveNum,
								newnn.fen,
								newnn.fen, newnn.from, newnn.to);
						if (newnn.arrows != null)
							ne.setArrows(newnn.arrows);
						if (newnn.fields != null)
							ne.setFields(newnn.fields);
						ne.promotion = newnn.promote;
						ne.setCheck(newnn.getCheck());
						fireNotaEvent(ne);
					}
					break;
				}
			case MutableEvent.NODE_INSERTED:
				{
					NotaNode nn = event.getNode();
					// nextn is read before the insert shifts the list and is found again by
					// identity afterwards for renumbering.
					NotaNode nextn = getNodeAt(event.getIndex() + 1);
					nn.setNotaView(this);
					insertNodeAt(nn, event.getIndex());
					correctMovesConnection(event.getIndex());
					if (nextn != null) {
						int idx = getNodeIndex(nextn);
						correctMovesConnection(idx);
					}
					break;
				}
			case MutableEvent.NODE_UPDATED:
				{
					NotaNode nn = event.getNode();
					nn.setNotaView(this);
					// The received node's content is applied to the local node at the same index
					// through update; a change to the selected move resends its position to board
					// listeners.
					getNodeAt(event.getIndex()).update(nn);
					correctMovesConnection(event.getIndex());
					int sel = getSelectedNum();
					if (event.getIndex() == sel) {
						if (getNodeAt(sel) instanceof MoveNode) {
							MoveNode newnn = (MoveNode) getNodeAt(sel);
							NotaEvent ne;
							ne = new NotaEvent(this,
									NotaEvent.MOVE_OTHER,
									newnn.moveNum,
									newnn.fen,
									newnn.fen, newnn.from, newnn.to);
							if (newnn.arrows != null)
								ne.setArrows(newnn.arrows);
							if (newnn.fields != null)
								ne.setFields(newnn.fields);
							ne.promotion = newnn.promote;
							ne.setCheck(newnn.getCheck());
							fireNotaEvent(ne);
						}
					}
					break;
				}
				case MutableEvent.NODE_DELETED:
					{
						deleteNodeAt(event.getIndex());
						// Renumbers whatever node moved into the freed index.
						correctMovesConnection(event.getIndex());
						break;
					}
				case MutableEvent.NODE_SELECTED:
					{
						// Moves the selection to idx and unfolds every folded opening bracket met
						// walking back from it to the nearest earlier main-line node; a negative
						// idx only clears the current selection.
						int i, tabNum;
						NotaNode nn;
						int idx = event.getIndex();
						int n = getSelectedNum ();
						if (n < 0) n = 0;
						if (getNodeAt(n) == null)
							break;
						getNodeAt(n).setSelected(false);
						if (idx >= 0) {
							getNodeAt(idx).setSelected(true);
							i = idx;
							while (i > 0) {
								nn = getNodeAt(i);
								if (nn instanceof SubNode) {
									if (((SubNode)nn).opening == true && ((SubNode)nn).stateCollapsed == true) {
										((SubNode)nn).stateCollapsed = false;
										tabNum = ((SubNode)nn).getTabNum() + 1;
										unCollapse (tabNum, i);
									}
								}
								else if (nn.tabNum == 0)
									break;
								i--;
							}
							EventActivity.playFragment.selectLastMove();
							detectSelectionChange();
						}
					}
					break;
		}
	}
	
	
	public void fireInitMutable() {
		// Sends the full state in order, game tags, node list and selection, so a listener
		// attached late can build its copy from scratch.
		fireMutableEvent(new MutableEvent (MutableEvent.NEW_GAME, getGame()));
		fireMutableEvent(new MutableEvent (MutableEvent.NEW_DATA, nodes));
		fireMutableEvent(new MutableEvent (MutableEvent.NODE_SELECTED, getSelectedNum()));
	}
	
	private void correctSel () {
		// Resends the selected move's full position to board listeners as MOVE_OTHER; the
		// selection must be a move node.
		int sel = getSelectedNum();
		getNodeAt(sel).setSelected(true);
		lastSelectedMove = getNodeAt(0);
		NotaEvent ne = new NotaEvent (this,
				NotaEvent.MOVE_OTHER,
				((MoveNode)getNodeAt(sel)).moveNum,
				((MoveNode)getNodeAt(sel)).fen,
				((MoveNode)getNodeAt(sel)).fen);
		ne.setCheck(((MoveNode)getNodeAt(sel)).getCheck());
		ne.promotion = ((MoveNode)getNodeAt(sel)).promote;
		fireNotaEvent(ne);
		detectActionChange();
	}
	
	
	@Override
	public int[] getPosition () {
		// Answers from myce, the engine last used to build a listener position, not from the
		// playing engine ce.
		return myce != null ? myce.getPosition() : null;
	}
	
	
	@Override
	public String getFEN () {
		return myce != null ? myce.getFEN() : null;
	}

	
	/**
	 * Holds one GameEvent and delivers it through fireGameEvent when run.
	 */
	private class GameEventFirer implements Runnable {
		GameEvent ge;
		
		GameEventFirer (GameEvent ge) {
			this.ge = ge;
		}
		
		@Override
		public void run() {
			fireGameEvent (ge);
		}
	}

}
