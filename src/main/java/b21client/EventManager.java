/*
 * Keeps the client's picture of one event, the tables shown in it, driven by packets from the
 * shared packet consumer. processAbstractEvent filters the consumer's commands and
 * processAsyncEvent adds, updates or removes tables, or routes a per-table event to the matching
 * GameView. Table rows in the event games list adapter are kept in the same order as eventGames.
 * Every GameView queues each event it receives, but only the selected view owns the single static
 * GameManager: its init() builds that manager and replays the queue onto the board. GameSender
 * sends a view's moves and results as packets tagged with its table ID. start() registers the
 * listener, and stop() unregisters it and tears every view down.
 */
package b21client;

import android.activities.EventActivity;
import android.activities.PlayActivity;
import android.fragments.EventGamesFragment;
import android.fragments.PlayFragment;

import b21.io.A21OutputStream;
import b21.swing.event.AbstractEvent;
import b21.swing.event.AbstractEventListener;
import b21.util.Util;

import b21db.chessboard.ChessBoard2D;
import b21db.notaview.MutableEvent;
import b21db.notaview.NotaView;

import com.nkdata.android.chessclient.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class EventManager implements AbstractEventListener
{
	/**
	 * Shared by every GameView: at most one manager exists at a time, and it belongs to the view
	 * whose init() ran last.
	 */
	public static GameManager gameManager;
	/**
	 * Holds GameView and GameInfo tables in arrival order; removeGame relies on the adapter rows
	 * having the same order. The constructor replaces the list, so a new EventManager drops the
	 * old tables.
	 */
	public static ArrayList eventGames;
	protected PacketConsumer pc;
	protected PacketProducer pp;
	public EventDescription eventDescription;
	protected Table gvSelected; // active table
	/**
	 * Set by eEventHold and cleared by eEventRelease and by init(EventDescription).
	 */
	private String holdBy;

	/**
	 * Groups the server's result codes into three result strings, with null for any code not
	 * listed. For example, code 16 gives "1-0" and code 18 gives "1/2-1/2", which is the inverse
	 * of the mapping in GameView.setResult.
	 */
	private static String parseResult(int r) {
		switch (r) {
			case 5:
			case 7:
			case 12:
			case 15:
			case 17:
				return "0-1";
			case 6:
			case 8:
			case 11:
			case 14:
			case 16:
				return "1-0";
			case 1:
			case 2:
			case 3:
			case 4:
			case 9:
			case 18:
				return "1/2-1/2";
			default:
				return null;
		}
	}

	public EventManager() {
		eventGames = new ArrayList();
		pc = Client.packetConsumer;
		pp = Client.packetProducer;
	}

	@Override
	public void processAbstractEvent(AbstractEvent e) {
		// Only events whose source is this manager's consumer and whose command is one of the
		// listed seven are handled; all others are ignored.
		if (e.getSource() == pc) {
			if (e.getCommand().equals("EventGame") ||
					e.getCommand().equals("UpdateEventGame") ||
					e.getCommand().equals("RemoveEventGame") ||
					e.getCommand().equals("EventEvent") ||
					e.getCommand().equals("eEventHold") ||
					e.getCommand().equals("eEventRelease") ||
					e.getCommand().equals("StartGame"))
				processAsyncEvent(e);
		}
	}

	private void processAsyncEvent(AbstractEvent e) {
		Object[] data;
		Table t;
		GameRecord gr;

		if (e.getCommand().equals("EventGame")) {
			data = (Object[]) e.getData();
			// The payload's second element is the GameRecord; the colour flag is set on it before
			// the table is built.
			gr = (GameRecord) data[1];
			gr.color = true;
			t = addGame(gr);
			if (t instanceof EventManager.GameView) {
				hilightGame(e.getCommand(), (GameView) t);
			}
		} else if (e.getCommand().equals("UpdateEventGame")) {
			data = (Object[]) e.getData();
			gr = (GameRecord) data[1];
			t = updateGame(gr);
			if (t instanceof EventManager.GameView) {
				hilightGame(e.getCommand(), (GameView) t);
			}
		} else if (e.getCommand().equals("RemoveEventGame")) {
			removeGame(((Integer) e.getData()).intValue());
		} else if (e.getCommand().equals("eEventHold")) {
			holdBy = (String) e.getData();
		} else if (e.getCommand().equals("eEventRelease")) {
			holdBy = null;
		} else if (e.getCommand().equals("EventEvent")) {
			data = (Object[]) e.getData();
			int tableID = ((Integer) data[0]).intValue();
			AbstractEvent event = (AbstractEvent) data[1];
			// Finds the first GameView with the nested event's table ID; a GameInfo with that ID
			// is passed over and the search goes on.
			for (int i = 0; i < eventGames.size(); i++) {
				Table tab = (Table) eventGames.get(i);
				if (tab.getTableID() == tableID && tab instanceof EventManager.GameView) {
					GameView gv = (GameView) tab;
					if (event.getCommand().equals("GameData")) {
						data = (Object[]) event.getData();
						byte[] gameData = (byte[]) data[1];
						// A GameData event whose byte payload is empty is dropped before it
						// reaches the view or its queue.
						if (gameData.length == 0) {
							return;
						}
					}
					// StartGame only matters while the view is in play mode, and eGameHold only
					// while it is not, so the other cases are dropped here.
					if (event.getCommand().equals("StartGame") && !gv.isInPlayMode() ||
							event.getCommand().equals("eGameHold") && gv.isInPlayMode()) {
						return;
					}
					if (event.getCommand().equals("eGameHold")) {
						// A hold taken by the current user makes this view take the shared manager
						// before it handles the event.
						if (((String) event.getData()).equalsIgnoreCase(Client.user.nickname)) {
							gv.init();
						}
					}
					gv.processAbstractEvent(event);
					if (event.getCommand().equals("Result")) {
						parseResult(((Integer) event.getData()).intValue());
					}
					if (event.getCommand().equals("Move") ||
							event.getCommand().equals("Result") ||
							event.getCommand().equals("eLearning") ||
							event.getCommand().equals("StartGame") ||
							event.getCommand().equals("eGameHold") ||
							event.getCommand().equals("DrawOffer")) {
						hilightGame(event.getCommand(), gv);
					}
					break;
				}
			}
		}
	}

	/**
	 * Takes no action in any branch; it only reads the view's mode, player and holder state.
	 */
	private void hilightGame(String cmd, GameView gv) {
		boolean selected = false;
		if (gv.isInPlayMode()) {
			if (gv.started) {
				if (gv.isPlayer() == 0) {
					if (!cmd.equals("eGameHold") && !selected) {
					}
				} else if (gv.isPlayer() == 1) {
					//white
				}
			}
		} else if (gv.isHolder()) {
			if (gv.getGameRecord().type == 3 && gv.getGameRecord().description != null && !"".equals(gv.getGameRecord().description)) {
			}
		} else if (gv.noHolder() || cmd.equals("eGameHold") || selected) {
		}
	}

	/**
	 * Clears the event-wide holder so that no hold carries over from an earlier event.
	 */
	public void init(EventDescription ed) {
		eventDescription = ed;
		holdBy = null;
	}

	public void start() {
		Client.packetConsumer.addAbstractEventListener(this);
	}

	public void stop() {
		Client.packetConsumer.removeAbstractEventListener(this);
		for (int i = 0; i < eventGames.size(); i++) {
			Table tab = (Table) eventGames.get(i);
			if (tab instanceof EventManager.GameView) {
				GameView gv = (GameView) tab;
				gv.stop();
			}
		}
		eventGames.clear();
		// The list rows go with the tables, or a later opening adds its rows after these.
		EventActivity.clearGames();
		// The cleared list no longer holds this view, so any selection left here would point at a
		// stopped table.
		gvSelected = null;
	}

	/**
	 * A record of type 0 becomes a text-only GameInfo; any other type becomes a GameView. Both get
	 * a list row, but a row is added only when the list fragment and its adapter exist. The first
	 * table added becomes the one shown: a game view takes the shared manager and the play
	 * fragment selects it, while an info table shows its description.
	 */
	private Table addGame(GameRecord gr) {
		Table table;
		if (gr.type != 0) {
			GameView view = new GameView(gr);
			table = view;
			EventGameRecord egr = new EventGameRecord();
			egr.newMoves = false;
			egr.white = gr.player1.nickname;
			egr.black = gr.player2.nickname;
			egr.result = gr.game.getTag("Result");
			// The row uses the short form, so a result tag of "1/2-1/2" is shown as "1/2".
			if ("1/2-1/2".equals(egr.result)) {
				egr.result = "1/2";
			}
			egr.gameType = gr.gameType;
			egr.id = view.getGameRecord().id;
			egr.boardType = 0;
			if (EventActivity.eventGamesFragment != null && EventGamesFragment.adapter != null) {
				EventGamesFragment.adapter.add(egr);
			}
			view.egr = egr;
			eventGames.add(table);
			if (eventGames.size() == 1) {
				EventActivity.infoSelected = false;
				view.init();
				EventActivity.playFragment.selectLast();
				// A finished game shows its result as the board title; an unfinished one ("*")
				// shows the board label.
				if (!"*".equals(egr.result)) {
					EventActivity.boardTitle = egr.result;
				} else {
					EventActivity.boardTitle = Util.getString(R.string.board);
				}
			}
		} else {
			GameInfo gi = new GameInfo(gr);
			EventGameRecord egr = new EventGameRecord();
			egr.newMoves = false;
			egr.title = gr.title;
			egr.description = gr.description;
			egr.boardType = 1;
			if (EventActivity.eventGamesFragment != null && EventGamesFragment.adapter != null) {
				EventGamesFragment.adapter.add(egr);
			}
			eventGames.add(gi);
			if (eventGames.size() == 1) {
				EventActivity.infoSelected = true;
				EventActivity.info = egr.description;
				EventActivity.boardTitle = Util.getString(R.string.board);
			}
			table = gi;
		}
		return table;
	}

	/**
	 * Returns the table whose ID equals gr.table, or null when none matches, which makes the
	 * caller skip the highlight.
	 */
	private Table updateGame(GameRecord gr) {
		Table table;
		int i = 0;
		while (i < eventGames.size()) {
			table = (Table) eventGames.get(i);
			if (table.getTableID() == gr.table) {
				if (table instanceof GameInfo) {
					((GameInfo) table).updateInfo(gr);
				} else {
					GameView gv = (GameView) table;
					gv.updateTitle(gr);
					// For type 3 games a holder who is the current user takes the shared manager.
					// The view that owns the manager then sets its timer to "0+0" and makes the
					// notation read-only.
					if (gr.type == 3) {
						if (gv.isHolder()) {
							gv.init();
						}
						if (gv.inited) {
							NotaView nv = (NotaView) gameManager.gc;
							NotaView.timer.setTimeControl("0+0");
							nv.setEditable(false);
							// The timer runs only while the game is unfinished, has a description
							// and the notation has more than two nodes; otherwise a running timer
							// is stopped.
							if ("*".equals(nv.getGameTag("Result")) && gr.description != null && !"".equals(gr.description) && nv.getNodesNum() > 2) {
								if (!NotaView.timer.isStarted()) {
									NotaView.timer.start();
								}
							} else if (NotaView.timer.isStarted()) {
								NotaView.timer.stop();
							}
						}
					}
				}
				return table;
			} else {
				i++;
			}
		}
		table = null;
		return table;
	}

	private void showEventGame(Table gv) {
		gvSelected = gv;
		Iterator it = eventGames.iterator();
		while (it.hasNext()) {
			Table tab = (Table) it.next();
			if (tab instanceof EventManager.GameView) {
				GameView view = (GameView) tab;

			}
		}
	}

	/**
	 * Removes only the first table with this ID, and does nothing if there is none.
	 */
	private void removeGame(int tableID) {
		int i = 0;
		while (i < eventGames.size()) {
			Table tab = (Table) eventGames.get(i);
			if (tab.getTableID() == tableID) {
				if (tab instanceof GameView) {
					GameView gv = (GameView) tab;
					gv.stop();
				} else {
					GameInfo info = (GameInfo) tab;
				}
				if (EventActivity.eventGamesFragment != null && EventGamesFragment.adapter != null) {
					// The adapter row is looked up by the same index i as the table, so adds and
					// removes must keep both lists in the same order.
					EventGameRecord egr = EventGamesFragment.adapter.getItem(i);
					EventGamesFragment.adapter.remove(egr);
					EventGamesFragment.adapter.notifyDataSetChanged();
				}
				eventGames.remove(tab);
				break;
			} else {
				i++;
			}
		}
	}

	/**
	 * Asks the server to start each type 1 game that has not started yet, one request per table
	 * ID.
	 */
	public void startAllSimul() {
		for (int i = 0; i < eventGames.size(); i++) {
			Table tab = (Table) eventGames.get(i);
			if (tab instanceof GameView) {
				GameView gv = (GameView) tab;
				if (gv.getGameRecord().type == 1) {
					if (!gv.isStarted()) {
						Client.packetProducer.sendSimulStartGame(gv.tableID);
					}
				}
			}
		}
	}

	/**
	 * Sends a single table's game actions on an existing connection. Each packet starts with a
	 * prefix byte and the table ID cast to a byte, so only the low eight bits of the ID are sent;
	 * a table ID of 300 goes out as 44.
	 */
	public static class GameSender extends PacketProducer
	{
		private int tableID;

		public GameSender(int tableID, Connection conn) {
			this.tableID = tableID;
			setConnection(conn);
		}

		public GameSender(int tableID, PacketProducer pp) {
			this(tableID, pp.conn);
		}

		public void sendELearning(MutableEvent event) {
			byte[] buf = event.toByteArray();
			byte[] b = new byte[buf.length + 2];
			// The event's bytes are shifted up by two so that the prefix and the table ID can go
			// in front.
			System.arraycopy(buf, 0, b, 2, buf.length);
			b[0] = -16;
			b[1] = (byte) tableID;
			conn.sendPacket(b);
		}

		@Override
		public void sendMove(int from, int to, int promotion, int time) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				A21OutputStream os = new A21OutputStream(bos);
				os.write(244);
				os.write(tableID);
				os.write(51);
				os.write(from);
				os.write(to);
				os.write(promotion);
				os.writeInt(time);
				conn.sendPacket(bos.toByteArray());
			} catch (Exception e) {
			}
		}

		@Override
		public void sendResult(int res) {
			byte[] b = new byte[4];
			b[0] = -12;
			b[1] = (byte) tableID;
			b[2] = 50;
			b[3] = (byte) res;
			conn.sendPacket(b);
		}

		@Override
		public void sendDrawOffer() {
			byte[] b = new byte[3];
			b[0] = -12;
			b[1] = (byte) tableID;
			b[2] = 53;
			conn.sendPacket(b);
		}

		@Override
		public void sendDrawAccept() {
			byte[] b = new byte[3];
			b[0] = -12;
			b[1] = (byte) tableID;
			b[2] = 55;
			conn.sendPacket(b);
		}

		@Override
		public void sendDrawReject() {
			byte[] b = new byte[3];
			b[0] = -12;
			b[1] = (byte) tableID;
			b[2] = 62;
			conn.sendPacket(b);
		}

		@Override
		public void sendCancelGame() {
			byte[] b = new byte[3];
			b[0] = -12;
			b[1] = (byte) tableID;
			b[2] = 59;
			conn.sendPacket(b);
		}

		@Override
		public void sendAbortGame() {
			byte[] b = new byte[3];
			b[0] = -12;
			b[1] = (byte) tableID;
			b[2] = 60;
			conn.sendPacket(b);
		}

		@Override
		public void sendWinGame() {
			byte[] b = new byte[3];
			b[0] = -12;
			b[1] = (byte) tableID;
			b[2] = 61;
			conn.sendPacket(b);
		}
	}

	public interface Table
	{
		int getTableID();
	}

	/**
	 * Text-only table that holds the title, ID and description of a record of type 0.
	 */
	public static class GameInfo implements Table
	{
		private GameRecord gr;
		public int tableID;

		public GameInfo(GameRecord gr) {
			tableID = gr.table;
			this.gr = gr;
			updateInfo(gr);
		}

		/**
		 * Copies only the title, ID and description into the held record; the players and the game
		 * are not changed.
		 */
		public void updateInfo(GameRecord gr) {
			this.gr.title = gr.title;
			this.gr.id = gr.id;
			this.gr.description = gr.description;
		}

		public int getTableID() {
			return tableID;
		}

		public GameRecord getGameRecord() {
			return gr;
		}
	}

	/**
	 * One game table in the event. It takes the table's events and either applies them through the
	 * shared GameManager or queues them for a later init().
	 */
	public static class GameView extends PacketConsumer implements Table
	{
		private boolean inited;
		private boolean initComplete;
		private boolean started;
		private boolean gameFinished;
		private String gameHolder;
		private int tableID;
		private GameRecord gr;
		boolean saveGame;
		/**
		 * Keeps every event this view has received, in order, so that init() can rebuild the board
		 * by replaying all of them.
		 */
		public ArrayList eventQueue;
		ResultSet resultPender;
		public static PlayFragment playFragment;
		public EventGameRecord egr;

		public GameView(GameRecord gr) {
			this.inited = false;
			this.initComplete = false;
			this.started = false;
			this.gameFinished = false;
			this.gameHolder = null;
			this.saveGame = true;
			this.resultPender = null;
			this.tableID = gr.table;
			this.gr = gr;
			this.eventQueue = new ArrayList();
			// Requires the game to have a Result tag; any value other than "*" marks the game
			// finished from the start.
			this.gameFinished = !gr.game.getTag("Result").equals("*");
		}

		public int getTableID() {
			return tableID;
		}

		public boolean hasGameManager(GameManager gm) {
			return gameManager == gm;
		}

		/**
		 * Turns false once the game has finished, and also after stop() sets gr to null.
		 */
		public boolean isInPlayMode() {
			return gr != null && gr.type == 1 && !gameFinished;
		}

		public boolean isStarted() {
			return started;
		}

		public GameRecord getGameRecord() {
			return gr;
		}

		public void updateTitle(GameRecord gr) {
			this.gr.title = gr.title;
			this.gr.id = gr.id;
			this.gr.description = gr.description;
		}

		/**
		 * Does nothing if this view already owns the shared manager. Otherwise it detaches the old
		 * manager's three listeners, then builds a new one with a GameSender for this table. A
		 * player in an unfinished play-mode game gets a new game with their colour; anyone else
		 * gets a view of the record. The queue is then replayed with board sound off, and the
		 * previous sound setting is restored afterwards.
		 */
		public void init() {
			if (!inited) {
				if (gameManager != null) {
					try {
						gameManager.pc.removeAbstractEventListener(gameManager);
						gameManager.nmis1.pc.removeAbstractEventListener(gameManager.nmis1);
						gameManager.nmis2.pc.removeAbstractEventListener(gameManager.nmis2);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				gameManager = new GameManager(EventActivity.playFragment, this, new GameSender(tableID, Client.packetProducer));
				if (isInPlayMode() && isPlayer() != 0) {
					if (gr.player1.nickname.equalsIgnoreCase(Client.user.nickname)) {
						gr.color = true;
					} else {
						gr.color = false;
					}
					// When both times are zero they are set to 5000 before the game starts.
					if (gr.whiteTime == 0 && gr.blackTime == 0) {
						gr.whiteTime = 5000L;
						gr.blackTime = 5000L;
					}
					gameManager.newGame(gr);
				} else {
					gameManager.viewGame(gr);
				}
				boolean snd = ChessBoard2D.sound;
				ChessBoard2D.sound = false;
				((NotaView) gameManager.gc).gameStarted = true;
				Iterator it = eventQueue.iterator();
				while (it.hasNext()) {
					processEvent((AbstractEvent) it.next());
				}
				ChessBoard2D.sound = snd;
				initComplete = true;
				// The shared manager is this view's now, no longer the one shown before.
				if (Client.eventManager.gvSelected instanceof GameView) {
					((GameView) Client.eventManager.gvSelected).inited = false;
				}
				inited = true;
				Client.eventManager.gvSelected = this;
			}
		}

		/**
		 * If a final result is already set, it is reset to "*" and the game is redisplayed before
		 * the manager starts, so that play can go on from the current position.
		 */
		public void start() {
			if (!started) {
				String res = gameManager.game.game.getTag("Result");
				if (res != null && !res.equals("") && !res.equals("*")) {
					gameManager.game.game.setTag("Result", "*");
					gameManager.viewGame(gameManager.game);
				}
				gameManager.start();
				started = true;
			}
		}

		public GameManager getGameManager() {
			return gameManager;
		}

		/**
		 * A Result event with a code that parseResult does not know is dropped entirely: it is not
		 * processed and not queued.
		 */
		public void processAbstractEvent(AbstractEvent event) {
			if (event.getCommand().equals("Result")) {
				String s = parseResult(((Integer) event.getData()).intValue());
				if (s == null) {
					return;
				}
				// Only the shown view raises the alert and updates the result in its list row.
				if (this == Client.eventManager.gvSelected) {
					EventActivity.alert(s);
					egr.result = s;
					EventActivity.eventPagerAdapter.notifyDataSetChanged();
				}
				if (!gameFinished) {
					started = false;
					gameFinished = true;
				}
				// The shared manager holds the notation of the view that has it, no other's.
				if (inited) {
					try {
						NotaView nv = (NotaView) gameManager.gc;
						boolean f = nv.fireMutableEvents;
						nv.fireMutableEvents = false;
						nv.setGameTag("Result", s);
						nv.fireMutableEvents = f;
					} catch (Exception e) {
					}
				}
			}
			if (event.getCommand().equals("eGameHold")) {
				gameHolder = (String) event.getData();
			} else if (event.getCommand().equals("eGameRelease")) {
				gameHolder = null;
			}
			// The shown view that has finished init applies the event at once and also queues it.
			// Any other view only queues it and flags its game row as having new moves. A player's
			// play-mode view that is shown but not yet initialised first runs init(), which
			// replays the earlier queue, then applies this event.
			if (initComplete && this == Client.eventManager.gvSelected) {
				processEvent(event);
				eventQueue.add(event);
			} else {
				if (egr != null) {
					// The flag is set once per row, and only for game rows (boardType 0), to avoid
					// repeated list refreshes.
					if (egr.boardType == 0 && !egr.newMoves) {
						egr.newMoves = true;
						if (EventActivity.eventPagerAdapter != null) {
							EventActivity.eventPagerAdapter.notifyDataSetChanged();
						}
					}
				}
				if (isInPlayMode() && isPlayer() != 0 && this == Client.eventManager.gvSelected) {
					init();
					processEvent(event);
					eventQueue.add(event);
				} else {
					eventQueue.add(event);
				}
			}
		}

		/**
		 * Hold, release and learning events are fired again with this view as their source and do
		 * not touch the game. Every other event may first start the game, then is fired again, and
		 * then the notation's Result tag is kept in step with it.
		 */
		private void processEvent(AbstractEvent event) {
			if (event.getCommand().equals("eEventHold") ||
					event.getCommand().equals("eEventRelease") ||
					event.getCommand().equals("eGameHold") ||
					event.getCommand().equals("eGameRelease") ||
					event.getCommand().equals("eLearning")) {
				AbstractEvent ev = new AbstractEvent(this, event.getCommand(), event.getData());
				fireAbstractEvent(ev);
			} else {
				// Reads the result before the event is fired, so that the check further down sees
				// the state the game had before this event.
				String res = gameManager.game.game.getTag("Result");
				if (!event.getCommand().equals("Time")) {
					// Time events never start the game. In play mode only StartGame starts it;
					// outside play mode any first event starts games whose type is not 3.
					if (isInPlayMode()) {
						if (event.getCommand().equals("StartGame") && !started) {
							start();
						}
					} else if (gr.type != 3 && !started) {
						start();
					}
				}

				// A Result with code 19 is not passed on, although its tag handling below still
				// runs.
				if (!(event.getCommand().equals("Result") && ((Integer) event.getData()).intValue() == 19)) {
					AbstractEvent ev = new AbstractEvent(this, event.getCommand(), event.getData());
					fireAbstractEvent(ev);
				}
				// A game that already had a final result announces that result again after any
				// non-Result event.
				if (!event.getCommand().equals("Result") && res != null && !res.equals("*") && !res.equals("")) {
					setResult(res);
				}
				if (event.getCommand().equals("Result")) {
					String s = parseResult(((Integer) event.getData()).intValue());
					if (s != null) {
						NotaView nv = (NotaView) gameManager.gc;
						// fireMutableEvents is turned off only for the tag change and then
						// restored to its earlier value.
						boolean f = nv.fireMutableEvents;
						nv.fireMutableEvents = false;
						nv.setGameTag("Result", s);
						nv.fireMutableEvents = f;
					}
				}
			}
		}

		/**
		 * Returns 1 if the name matches player1, 2 if it matches player2, and 0 otherwise,
		 * ignoring case. A null player or nickname is caught and also gives 0.
		 */
		public int isPlayer(String nickname) {
			int i = 0;
			try {
				if (gr.player1.nickname.equalsIgnoreCase(nickname)) {
					i = 1;
				} else if (gr.player2.nickname.equalsIgnoreCase(nickname)) {
					i = 2;
				}
			} catch (Exception e) {
			}
			return i;
		}

		public int isPlayer() {
			return isPlayer(Client.user.nickname);
		}

		/**
		 * While any shared manager exists, its holder is checked, even if another view owns it;
		 * otherwise this view's last eGameHold name is used.
		 */
		public boolean isHolder(String nickname) {
			boolean holder = false;
			try {
				if (gameManager != null) {
					holder = nickname.equalsIgnoreCase(gameManager.getHoldBy());
				} else {
					holder = nickname.equalsIgnoreCase(gameHolder);
				}
			} catch (Exception e) {
			}
			return holder;
		}

		public boolean isHolder() {
			return isHolder(Client.user.nickname);
		}

		/**
		 * A null or empty holder counts as none, and so does any exception thrown while checking.
		 */
		public boolean noHolder() {
			boolean none;
			try {
				none = false;
				if (gameManager != null) {
					if (gameManager.getHoldBy() == null || gameManager.getHoldBy().equals("")) {
						none = true;
					}
				} else if (gameHolder == null || gameHolder.equals("")) {
					none = true;
				}
			} catch (Exception e) {
				none = true;
			}
			return none;
		}

		/**
		 * Maps "1-0" to 16, "0-1" to 17 and "1/2-1/2" to 18, and any other string to 0. These are
		 * codes that parseResult turns back into the same strings, while 0 maps back to null.
		 */
		void setResult(String res) {
			int r = 0;
			if (res.equals("1-0")) {
				r = 16;
			} else if (res.equals("0-1")) {
				r = 17;
			} else if (res.equals("1/2-1/2")) {
				r = 18;
			}
			AbstractEvent e = new AbstractEvent(gameManager.pc, "Result", new Integer(r));
			started = false;
			fireAbstractEvent(e);
		}

		public void stop() {
			started = false;
			gr = null;
			// Only the view that has the shared manager lets it go; the others leave it to the
			// game shown.
			if (inited) {
				try {
					gameManager.pc.removeAbstractEventListener(gameManager);
					gameManager.nmis1.pc.removeAbstractEventListener(gameManager.nmis1);
					gameManager.nmis2.pc.removeAbstractEventListener(gameManager.nmis2);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Gives the play screen a fresh manager on the client's main consumer and
				// producer.
				Client.gameManager = new GameManager(PlayActivity.playFragment, Client.packetConsumer, Client.packetProducer);
			}
			if (inited) {
				gameManager.stop();
				gameManager.done();
			}
		}

		/**
		 * Holds a result code built with the same mapping as setResult, and fires it as a Result
		 * event when run.
		 */
		private class ResultSet implements Runnable
		{
			int r;

			ResultSet(String res) {
				this.r = 0;
				if (res.equals("1-0")) {
					this.r = 16;
				} else if (res.equals("0-1")) {
					this.r = 17;
				} else if (res.equals("1/2-1/2")) {
					this.r = 18;
				}
			}

			public void run() {
				AbstractEvent e = new AbstractEvent(gameManager.pc, "Result", new Integer(this.r));
				started = false;
				fireAbstractEvent(e);
			}
		}
	}
}
