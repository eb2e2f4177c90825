/*
 * Holds the app's one server session as static state and listens to the connection and the packet
 * consumer, turning each command string into screen changes, list updates, dialogs and chat
 * messages. init must run first: it builds the user, the packet producer and consumer, the
 * connection, the game and event managers and the sound pool, and registers the listeners.
 * startConnection picks a port. Connection events then retry other ports on failure, send the
 * login once connected and reset the status when the login is accepted. Packet events open games,
 * observations, tournaments and events, fill the lists and report ratings. activeStatus decides
 * which activity is in front and where systemMessage writes, and disconnect clears game, event and
 * tournament state and brings back the login dialog.
 */
package b21client;

import android.activities.EventActivity;
import android.activities.MainActivity;
import android.activities.PlayActivity;
import android.adapters.TournamentsAdapter;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.dialogs.LoginDialog;
import android.dialogs.TournamentDialog;
import android.dialogs.VIPDialog;
import android.fragments.EventsFragment;
import android.fragments.GamesFragment;
import android.fragments.PlayFragment;
import android.fragments.TournamentsFragment;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.util.Log;

import b21.swing.event.AbstractEvent;
import b21.swing.event.AbstractEventListener;
import b21.util.LogSystem;
import b21.util.Util;

import b21db.chessboard.ChessBoard2D;
import b21db.engine.ChessBase;

import com.nkdata.android.chessclient.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Main client object.
 */
public class Client implements AbstractEventListener
{
	public static final int MAX_COMPLAIN_LENGTH = 4096;

	/**
	 * Shared singletons, null until init creates them; the source checks in processAbstractEvent
	 * compare events against connection and packetConsumer.
	 */
	public static User user;
	public static Connection connection;
	public static PacketProducer packetProducer;
	public static PacketConsumer packetConsumer;
	public static GameManager gameManager;
	public static EventManager eventManager;

	public static String lastPrivateMessageFrom;
	public static String roomName;

	/**
	 * Both flags are cleared by PlayRequest, TournamentResult and disconnect; while both are true,
	 * setActiveStatus refuses to leave the main chat screen.
	 */
	public static boolean isTournamentReady;
	public static boolean isTournamentWindow;

	public final static String version = "VIP_A_2.02";

	public static String serverHost = "game-server.example";
	/**
	 * Ports tried in this order, indexed by MainActivity.portIdx; a Failed event moves to the next
	 * one, wrapping with modulo.
	 */
	public static int ports[] = { 5300, 22, 23, 110, 143, 8080};
	/**
	 * Counts port advances after Failed; with six ports the retry loop stops once it reaches 5, so
	 * each port is tried once.
	 */
	public static int failedCount = 0;
	/**
	 * Set when a tournament pairing arrives while a game or event activity is in front, which is
	 * then sent back with backToGraph instead of showing the dialog.
	 */
	public static boolean tournamentDialogPending = false;

	public static SoundPool soundPool;
	/**
	 * Maps each SOUND_ key below to the id that SoundPool.load returned for its resource.
	 */
	public static HashMap<Integer, Integer> soundPoolMap;
	public static int SOUND_MOVE = 1;
	public static int SOUND_CAPTURE = 2;
	public static int SOUND_CASTLING = 3;
	public static int SOUND_JAQUE = 4;
	public static int SOUND_JAQUEMATE = 5;
	public static int SOUND_START = 6;
	public static int SOUND_END = 7;

	/**
	 * Current screen state: -1 before login or after disconnect, 0 main chat, 1 playing, 3
	 * observing, 5 event; values 1 to 4 count as the game group.
	 */
	protected static int activeStatus = -1;
	/**
	 * Number of the user's own open seeks; reset to 0 when a game, observation or event opens.
	 */
	protected static int userRetoNum = 0;

	/**
	 * Formats event dates as two-digit day, month and year followed by 24-hour time for the events
	 * list.
	 */
	public static DateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm");

	//TODO verificar si hace falta
	public static Hashtable nicknamesGratuitos = new Hashtable();
	/**
	 * Replaced for each OpenTournament pairing and dismissed when TournamentResult arrives.
	 */
	public static TournamentDialog tournamentDialog;

	//useful, but not pretty
	public static Client me = new Client();

	/**
	 * The order matters: consumer and producer must exist before the Connection that takes them,
	 * and the MainActivity fragments and PlayActivity.playFragment are read at this moment, so
	 * they must already be created.
	 */
	public static void init()
	{
		user = new User();
		packetConsumer = new PacketConsumer();
		packetProducer = new PacketProducer();
		connection = new Connection(packetConsumer, packetProducer);

		connection.addAbstractEventListener(me);
		packetConsumer.addAbstractEventListener(me);
		packetConsumer.addAbstractEventListener(MainActivity.seeksFragment);
		packetConsumer.addAbstractEventListener(MainActivity.chatFragment);

		gameManager = new GameManager( PlayActivity.playFragment, packetConsumer,
			packetProducer );

		eventManager = new EventManager();

		try
    	{
	        // At most two sounds play at once on the music stream; any failure while loading is
	        // swallowed, leaving soundPool or its map possibly incomplete, and playSound also
	        // swallows errors.
	        soundPool = new SoundPool( 2, AudioManager.STREAM_MUSIC, 100 );
	        soundPoolMap = new HashMap<Integer, Integer>();
    	    soundPoolMap.put( SOUND_MOVE, soundPool.load( MainActivity.mainActivity,
				R.raw.move, 1));
    	    soundPoolMap.put( SOUND_CAPTURE, soundPool.load( MainActivity.mainActivity,
				R.raw.capture, 1));
    	    soundPoolMap.put( SOUND_CASTLING, soundPool.load( MainActivity.mainActivity,
				R.raw.castling, 1));
    	    soundPoolMap.put( SOUND_JAQUE, soundPool.load( MainActivity.mainActivity,
				R.raw.jaque, 1));
    	    soundPoolMap.put( SOUND_JAQUEMATE, soundPool.load( MainActivity.mainActivity,
				R.raw.jaquemate, 1));
    	    soundPoolMap.put( SOUND_START, soundPool.load( MainActivity.mainActivity,
				R.raw.start, 1));
    	    soundPoolMap.put( SOUND_END, soundPool.load( MainActivity.mainActivity,
				R.raw.end, 1));
		}
		catch (Exception ex)
		{
		}
	}

	public static void start()
	{
		LogSystem.info("Starting client...");
	}

	/**
	 * A saved index past the end falls back to the first port, e.g. portIdx 6 with six ports
	 * becomes 0.
	 */
	public static void startConnection()
	{
		if (MainActivity.portIdx >= ports.length)
			MainActivity.portIdx = 0;
		connection.connect(serverHost, ports[MainActivity.portIdx]);
	}

	public static void exitRoom()
	{
		connection.disconnect();
	}

	public static void quit()
	{
		LogSystem.info("Saving config...");
		LogSystem.info("QUIT");
	}



	/**
	 * Dispatches first on the event source, then on the command string; unknown commands are
	 * ignored, and each payload is cast straight to the type its command carries.
	 */
	@Override
	public void processAbstractEvent(AbstractEvent aEvent)
	{
		if(aEvent.getSource() == connection)
		{
			if (aEvent.getCommand().equals("Connecting"))
			{
			}
			else if (aEvent.getCommand().equals("Failed"))
			{
				Log.i("Ajedrez", "Failed on port " + ports[MainActivity.portIdx]);
				// The first test holds only when there is a single port, e.g. (0 + 1) % 1 == 0;
				// the second stops after every port has failed once.
				if ((MainActivity.portIdx + 1) % ports.length == MainActivity.portIdx ||
					failedCount >= (ports.length - 1))
				{
					MainActivity.portIdx = 0;
					// With no nickname or no login dialog the error appears as an alert; otherwise
					// it goes into the dialog's message, falling back to an alert if that fails.
					if ("".equals(MainActivity.nickname) || MainActivity.loginDialog == null)
						MainActivity.alert(Util.getString(R.string.login_error_3));
					else
					{
						try
						{
							AlertDialog t = (AlertDialog)MainActivity.loginDialog.getDialog();
							if (t == null)
								MainActivity.alert(Util.getString(R.string.login_error_3));
							else
								t.setMessage(Util.getString(R.string.login_error_3));
						}
						catch (Exception ex)
						{
							MainActivity.alert(Util.getString(R.string.login_error_3));
						}
					}
				}
				else
				{
					// Tries the next port, e.g. after port index 5 the index wraps to 0.
					failedCount += 1;
					MainActivity.portIdx = (MainActivity.portIdx + 1) % ports.length;
					connection.connect(serverHost, ports[MainActivity.portIdx]);
				}
			}
			else if (aEvent.getCommand().equals("Broken"))
			{
				// A break before login finished only shows the error in the login dialog; after a
				// user or guest login it tears the session down.
				if (MainActivity.connectionState != MainActivity.ConnectionState.CONNECTED_AS_USER &&
					MainActivity.connectionState != MainActivity.ConnectionState.CONNECTED_AS_GUEST)
				{
					try
					{
						AlertDialog t = (AlertDialog)MainActivity.loginDialog.getDialog();
						if (t != null)
							t.setMessage(Util.getString(R.string.login_error_3));
					}
					catch (Exception ex)
					{
					}
				}
				else
				{
					disconnect();
				}
			}
			else if (aEvent.getCommand().equals("Disconnected"))
			{
				disconnect();
			}
			else if (aEvent.getCommand().equals("Ping"))
			{
			}
			else if (aEvent.getCommand().equals("ServerTime"))
			{
				systemMessage(Util.getString(R.string.server_time) + " " +
					(String)aEvent.getData());
			}
			else if (aEvent.getCommand().equals("Connected"))
			{
				//after connecting we send to server our name and password
				MainActivity.connectionState = MainActivity.ConnectionState.NOT_LOGGED;
				// The title changes only for a named login with an open dialog; an empty nickname
				// is treated as a guest in Accepted.
				try
				{
					if (!"".equals(MainActivity.nickname) && MainActivity.loginDialog != null)
						MainActivity.loginDialog.getDialog().setTitle(R.string.login_verifying);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					Log.e("Ajedrez", "Error login", ex);
				}

				connection.login(MainActivity.nickname, MainActivity.password);

				// Saved after the connection succeeded, so portIdx holds the port that worked.
				MainActivity.savePortIdx();
			}
			else if (aEvent.getCommand().equals("Accepted"))
			{

				// Resetting to -1 first keeps setActiveStatus(0) from returning early, so it
				// always runs the switch to the main screen and stops any game.
				activeStatus = -1;
				setActiveStatus(0);

				if ("".equals(MainActivity.nickname))
					MainActivity.connectedAsGuest();
				else
				{
					user.nickname = MainActivity.nickname;
					MainActivity.connectedAsUser();
					// Builds an HTML block with one line per statistic, each label followed by its
					// value in red, from the fields of user.
					String msg = Util.getString(R.string.stats_1) + "<br/>" +
							Util.getString(R.string.stats_2)+
							": <font color=\"#FF0000\">" + user.rating + "</font><br/>" +
							Util.getString(R.string.stats_9) +
							": <font color=\"#FF0000\">" + user.wins + "</font><br/>" +
							Util.getString(R.string.stats_10) +
							": <font color=\"#FF0000\">" + user.looses + "</font><br/>" +
							Util.getString(R.string.stats_11) +
							": <font color=\"#FF0000\">" + user.draws + "</font><br/>" +
							Util.getString(R.string.stats_4) +
							": <font color=\"#FF0000\">" + user.blindRating + "</font><br/>" +
							Util.getString(R.string.stats_5) +
							": <font color=\"#FF0000\">" + user.looserRating + "</font><br/>" +
							Util.getString(R.string.stats_6) +
							": <font color=\"#FF0000\">" + user.randomRating + "</font><br/>" +
							Util.getString(R.string.stats_7) +
							": <font color=\"#FF0000\">" + user.wildRating + "</font><br/>" +
							Util.getString(R.string.stats_8) +
							": <font color=\"#FF0000\">" + user.atomicRating + "</font><br/>" +
							Util.getString(R.string.clubis) +
							": <font color=\"#FF0000\">" + user.clubis + "</font>";
					systemMessage(msg);
				}

				// A restricted account gets the restriction window at once; the Restriction packet
				// sets the same flag later.
				if (user.restriction == 1)
					MainActivity.showRestrictionWindow();
			}
			else if (aEvent.getCommand().equals("Rejected"))
			{
				// Data is [Integer type, String reason]; a reason from the server wins, otherwise
				// types 1, 2 and 4 to 7 pick a local text.
				Object[] d = (Object[])aEvent.getData();
				int type = ((Integer)d[0]).intValue();
				String reason = (String)d[1];

				MainActivity.connectionState = MainActivity.ConnectionState.NOT_LOGGED;
				if (reason == null)
				{
					switch (type)
					{
						case 1:
							reason = Util.getString(R.string.login_error_1);
							break;
						case 2:
							reason = Util.getString(R.string.login_error_2);
							break;
						case 4:
							reason = Util.getString(R.string.login_error_3);
							break;
						case 5:
							reason = Util.getString(R.string.login_error_4);
							break;
						case 6:
							reason = Util.getString(R.string.login_error_5);
							break;
						case 7:
							reason = Util.getString(R.string.login_error_6);
							break;
					}
				}
				// A saved login refused at start has no login dialog open: the alert shows why,
				// as for a failed connection.
				if (MainActivity.loginDialog == null || MainActivity.loginDialog.getDialog() == null)
					MainActivity.alert(reason);
				else
					((AlertDialog)MainActivity.loginDialog.getDialog()).setMessage(reason);
			}
		}
		else if(aEvent.getSource() == packetConsumer)
		{
			if (aEvent.getCommand().equals("RetoFailed"))
			{
				int type = ((Integer)aEvent.getData()).intValue();
				MainActivity.alert(type == 0?Util.getString(R.string.seek_message_6):Util.getString(R.string.seek_message_6));
			}
			else if (aEvent.getCommand().equals("Restriction"))
			{
				user.restriction = 1;
				MainActivity.showRestrictionWindow();
			}
			else if (aEvent.getCommand().equals("PlayRequest"))
			{
				// Clearing the tournament flags first keeps setActiveStatus(1) from refusing the
				// switch away from the main chat.
				isTournamentWindow = false;
				isTournamentReady = false;
				GameRecord ob = (GameRecord)aEvent.getData();
				// The game starts only if the switch to status 1 was allowed.
				if (setActiveStatus(1))
				{
					gameManager.newGame(ob);
					userRetoNum = 0;
					gameManager.start();
					if (ob.tournament)
						systemMessage(Util.getString(R.string.tournament_7));

					// The club amount replaces "{0}" in the text, e.g. clubis 5 puts "5" there.
					if (ob.clubis > 0)
						systemMessage(Util.getString(R.string.game_message_15).replace("{0}", "" + ob.clubis));

					if (ob.reconnect == true)
						systemMessage(Util.getString(R.string.game_message_16));
				}
			}
			else if (aEvent.getCommand().equals("UpdateRating"))
			{
				// Data is [nickname, new rating, old rating]; only the user's own rating is
				// stored, into the field chosen by the current game type, and the message reads
				// like "... 1500 ---> 1512".
				Object[] d = (Object[])aEvent.getData();
				String nickname = (String)d[0];
				int rating = ((Integer)d[1]).intValue();
				int oldRating = ((Integer)d[2]).intValue();
				
				if(nickname.equalsIgnoreCase(user.nickname))
				{
					String yourNewRat = Util.getString(R.string.game_message_22);
					if(gameManager.getGameType()==0)
					{				
						systemMessage(yourNewRat+" "+Integer.toString(oldRating)+" ---> "+ Integer.toString(rating));
						user.rating=rating;
					}
					else if (gameManager.getGameType()==1)
					{
						systemMessage(yourNewRat +" "+Integer.toString(oldRating)+" ---> "+ Integer.toString(rating));
						user.blindRating=rating;
					}
					else if (gameManager.getGameType()==2)
					{
						systemMessage(yourNewRat  +" "+Integer.toString(oldRating)+" ---> "+ Integer.toString(rating));
						user.looserRating=rating;
					}
					else if (gameManager.getGameType()==3)
					{
						systemMessage(yourNewRat  +" "+Integer.toString(oldRating)+" ---> "+ Integer.toString(rating));
						user.randomRating=rating;
					}
					else if (gameManager.getGameType()==4)
					{
						systemMessage(yourNewRat  +" "+Integer.toString(oldRating)+" ---> "+ Integer.toString(rating));
						user.wildRating=rating;
					}
					else if (gameManager.getGameType()==5)
					{
						systemMessage(yourNewRat  +" "+Integer.toString(oldRating)+" ---> "+ Integer.toString(rating));
						user.atomicRating=rating;
					}
				}
				// The board's rating display is updated for any player, not only the user.
				GameManager.playFragment.updateRating( nickname, rating);
			}
			else if (aEvent.getCommand().equals("ObserveRequest"))
			{
				// While a tournament is ready, observing is refused with an alert.
				if (isTournamentReady)
				{
					MainActivity.alert( Util.getString(R.string.tournament_6));
					return;
				}
				GameRecord ob = (GameRecord)aEvent.getData();
				
				if(ChessBase.getGameType(ob.game.getTag("GameType")) == 1)
				{
					return; //no se debe poder observar juegos a ciegas
				}

				// The old status is kept because setActiveStatus(3) returns at once when already
				// observing, so the play activity is recreated below to show the new game.
				int oldStatus = getActiveStatus();
				if (setActiveStatus(3))
				{
					gameManager.viewGame(ob);
					// An observed game always starts unflipped with white at the bottom.
					PlayFragment.flipped = false;
					GameManager.playFragment.isWhite = true;

					userRetoNum = 0;
					gameManager.start();
					if(oldStatus == 3)
					{
						PlayActivity.playActivity.recreate();
					}
				}
			}
			else if (aEvent.getCommand().equals("GamesList"))
			{
				// d[1] holds one Object[] row of nine fields per game; d is reused for each row,
				// and only watchable games that are not type 1 reach the list.
				Object[] d = (Object[])aEvent.getData();
				ArrayList list = (ArrayList)d[1];

				GamesFragment.adapter.clear();

				for (int i = 0; i < list.size(); i++)
				{
					GameListRecord glr = new GameListRecord();
					d = (Object[])list.get(i);
					glr.white = (String)d[0];
					glr.black = (String)d[1];
					glr.wrating = ((Integer)d[2]).intValue();
					glr.brating = ((Integer)d[3]).intValue();
					glr.min = ((Integer)d[4]).intValue();
					glr.sec = ((Integer)d[5]).intValue();
					glr.gameType = ((Integer)d[6]).intValue();
					glr.watch = ((Boolean)d[7]).booleanValue();
					glr.tournament = ((Boolean)d[8]).booleanValue();
					if (glr.watch && glr.gameType != 1)
						GamesFragment.adapter.add(glr);
				}
				GamesFragment.adapter.notifyDataSetChanged();
			}
			else if (aEvent.getCommand().equals("TournamentList"))
			{
				Object[] d;
				ArrayList list = (ArrayList)aEvent.getData();

				// tipo 0 marks the tournaments layout; coming from the games layout (tipo 1) a new
				// adapter with the tournament row layout is installed first.
				if (TournamentsFragment.tipo == 0)
					TournamentsFragment.adapter.clear();
				else
				{
					TournamentsFragment.adapter.clear();
					TournamentsFragment.adapter = new TournamentsAdapter(MainActivity.mainActivity,
						R.layout.raw_list_tournaments);

					TournamentsFragment.tournaments.setAdapter(TournamentsFragment.adapter);
					TournamentsFragment.tipo = 0;
				}

				for (int i = 0; i < list.size(); i++)
				{
					d = (Object[])list.get(i);
					Tournament t = new Tournament();
					t.tipo = 0;
					t.name = (String)d[0];
					t.timeControl = (String)d[1];
					t.time = (String)d[2];
					t.players = (String)d[3];
					t.state = ((Integer)d[4]).intValue();
					TournamentsFragment.adapter.add(t);
				}
				TournamentsFragment.adapter.notifyDataSetChanged();
			}
			else if (aEvent.getCommand().equals("TournamentGamesList"))
			{
				Object[] d;
				ArrayList list = (ArrayList)aEvent.getData();
				// Same switch as TournamentList, but toward the tournament games layout marked by
				// tipo 1.
				if (TournamentsFragment.tipo == 1)
					TournamentsFragment.adapter.clear();
				else
				{
					TournamentsFragment.adapter.clear();
					TournamentsFragment.adapter = new TournamentsAdapter(MainActivity.mainActivity,
						R.layout.raw_list_tgames);

					TournamentsFragment.tournaments.setAdapter(TournamentsFragment.adapter);
					TournamentsFragment.tipo = 1;
				}

				for (int i = 0; i < list.size(); i++)
				{
					d = (Object[])list.get(i);
					Tournament t = new Tournament();
					t.tipo = 1;
					t.white = (String)d[0];
					t.wstate = ((Integer)d[1]).intValue();
					t.black = (String)d[2];
					t.bstate = ((Integer)d[3]).intValue();
					t.status = (String)d[4];
					TournamentsFragment.adapter.add(t);
				}
			}
			else if (aEvent.getCommand().equals("OpenTournament"))
			{
				// Data is [white, black, date, time control, game type].
				Object[] d = (Object[])aEvent.getData();
				String white = (String)d[0];
				String black = (String)d[1];
				String date = (String)d[2];
				String timeControl = (String)d[3];
				int gametype = ((Integer)d[4]).intValue();


				// A pairing window opens only when none is open, the status is neither 1 nor 4,
				// and the game type is neither 1 nor 4.
				if (!isTournamentWindow && getActiveStatus() != 1 && getActiveStatus() != 4 &&
					gametype != 1 && gametype != 4)
				{
					// A new dialog for each pairing: one kept from an earlier round showed that
					// round's players.
					tournamentDialog = new TournamentDialog(white + " vs. " + black + " " + date +
						" " + timeControl);
					// On the main screen the dialog shows at once; from a game, observation or
					// event the pending flag is set and that activity goes back instead.
					if (getActiveStatus() == 0)
						tournamentDialog.show(MainActivity.mainActivity.getFragmentManager(), "tournament_dialog");

					else if (getActiveStatus() == 2 || getActiveStatus() == 3)
					{
						tournamentDialogPending = true;
						PlayActivity.playActivity.backToGraph();
					}
					else if (getActiveStatus() == 5) {

						tournamentDialogPending = true;
						EventActivity.eventActivity.backToGraph();
					}

					isTournamentWindow = true;
				}
			}

			else if (aEvent.getCommand().equals("TournamentResult"))
			{
				// Result 1 and 2 have their own texts; any other value uses the third.
				int ret = ((Integer)aEvent.getData()).intValue();
				if (isTournamentWindow)
				{
					isTournamentWindow = false;
					if (tournamentDialog != null)
						tournamentDialog.dismiss();
				}
				isTournamentReady = false;
				switch (ret)
				{
					case 1:
						MainActivity.alert(Util.getString(R.string.tournament_8));
						break;
					case 2:
						MainActivity.alert(Util.getString(R.string.tournament_9));
						break;
					default:
						MainActivity.alert(Util.getString(R.string.tournament_10));
						break;
				}
			}
			else if (aEvent.getCommand().equals("EventList"))
			{
				// Only events of type 3 are listed; a failing entry is logged and skipped so the
				// rest of the list still fills.
				ArrayList list = (ArrayList)aEvent.getData();
				EventDescription ed;

				EventsFragment.adapter.clear();
				for (int i = 0; i < list.size(); i++)
				{
					try
					{
						ed = (EventDescription)list.get(i);
						if (ed.type == 3)
						{
							EventListRecord er = new EventListRecord();
							er.name = ed.title;
							er.time = df.format(ed.date);
							er.uid = ed.uid;
							er.eventType = ed.type;
							EventsFragment.adapter.add(er);
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						Log.e("Ajedrez", "Error event", ex);
					}
				}
				EventsFragment.adapter.notifyDataSetChanged();
			}
			else if (aEvent.getCommand().equals("OpenEvent"))
			{
				EventDescription ed = (EventDescription)aEvent.getData();
				// The event manager is set up before setActiveStatus(5), which starts it and opens
				// the event activity.
				eventManager.init(ed);

				if (setActiveStatus(5))
				{
					userRetoNum = 0;
				}
			}
			else if (aEvent.getCommand().equals("OpenEventFailed"))
			{
				int n = ((Integer)aEvent.getData()).intValue();

				MainActivity.hideInfo();

				// Code 1 gets a plain alert; any other code opens the VIP dialog.
				if (n == 1)
					MainActivity.alert(Util.getString(R.string.event_1));
				else
				{
					VIPDialog vipDialog = new VIPDialog(Util.getString(R.string.event_2));
					vipDialog.show(MainActivity.mainActivity.getFragmentManager(), "vip_dialog");
				}
			}
			else if (aEvent.getCommand().equals("AddGameObserver") || aEvent.getCommand().equals("AddGamePlayer"))
			{
				// Add commands carry an array with the name first, remove commands a plain string;
				// the user's own name, compared ignoring case, gives no message.
				Object[] d = (Object[])aEvent.getData();
				String name = (String)d[0];
				if (!name.equalsIgnoreCase(user.nickname))
					systemMessage(name + " " + Util.getString(R.string.game_message_26));
			}
			else if (aEvent.getCommand().equals("RemoveGameObserver") || aEvent.getCommand().equals("RemoveGamePlayer"))
			{
				String name = (String)aEvent.getData();
				if (!name.equalsIgnoreCase(user.nickname))
					systemMessage(name + " " + Util.getString(R.string.game_message_27));
			}
			else if (aEvent.getCommand().equals("ReconnectRequest"))
			{
				// Handled like PlayRequest, but without clearing the tournament flags or writing
				// the extra messages.
				GameRecord ob = (GameRecord)aEvent.getData();
				if (setActiveStatus(1))
				{
					gameManager.newGame(ob);
					userRetoNum = 0;
					gameManager.start();
				}
			}
			else if (aEvent.getCommand().equals("OpenURL"))
			{
				String url = (String)aEvent.getData();
				// Hands the URL to whichever app can browse it.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.addCategory(Intent.CATEGORY_BROWSABLE);
				i.setData(Uri.parse(url));
				MainActivity.mainActivity.startActivity(i);
			}
			else if (aEvent.getCommand().equals("Away"))
			{
			}
		}
	}

	//disconnected will be called and it will free resources used by game or room
	protected static void disconnect()
	{
		// Reset order matters: the activity to close is chosen from activeStatus before it is set
		// back to -1.
		isTournamentWindow = false;
		isTournamentReady = false;

		gameManager.stop();

		try
		{
			// Errors while stopping the event manager are ignored so the rest of the teardown
			// still runs.
			eventManager.stop();
		}
		catch (Exception ex)
		{
		}

		if (activeStatus == 5)
			EventActivity.forceToGraph();
		else if (activeStatus > 0)
			PlayActivity.forceToGraph();

		activeStatus = -1;

		try
		{
			// A visible login dialog only gets the message; one never added is added; one added
			// but hidden is removed and re-added in a single transaction to show again.
			if (MainActivity.loginDialog == null)
				MainActivity.loginDialog = new LoginDialog();

			if (MainActivity.loginDialog.isVisible())
				((AlertDialog)MainActivity.loginDialog.getDialog()).setMessage(Util.getString(R.string.alert_1));
			else if (!MainActivity.loginDialog.isAdded())
			{
				// Create and show the dialog.
				FragmentTransaction ft = MainActivity.mainActivity.getFragmentManager().beginTransaction();
				ft.add(MainActivity.loginDialog, null);
				// commitAllowingStateLoss lets the transaction go through even after the activity
				// has saved its state.
				ft.commitAllowingStateLoss();
			}
			else
			{
				// Create and show the dialog.
				FragmentTransaction ft = MainActivity.mainActivity.getFragmentManager().beginTransaction();
				ft.remove(MainActivity.loginDialog);
				ft.add(MainActivity.loginDialog, null);
				ft.commitAllowingStateLoss();
			}
		}
		catch (Exception ex)
		{
		}

		MainActivity.disconnected();

	}


	/**
	 * Writes to the chat of the screen in front: 0 the main chat, 5 the event chat, every other
	 * value, including -1, the play chat.
	 */
	public static void systemMessage(String str)
	{
		if (getActiveStatus() == 0)
			MainActivity.chatFragment.addMessage(Util.getString(R.string.system), str, 2);
		else if (getActiveStatus() == 5)
			EventActivity.chatFragment.addMessage(Util.getString(R.string.system), str, 2);
		else
			PlayActivity.chatFragment.addMessage(Util.getString(R.string.system), str, 2);
	}

	/**
	 * Returns false only when leaving the main chat is blocked by the tournament flags; returns
	 * true otherwise, including when the status is unchanged.
	 */
	public static boolean setActiveStatus(int newStatus)
	{
		boolean ret = true;
		int oldStatus = getActiveStatus();

		// already in the requested status
		if (getActiveStatus() == newStatus)
			return ret;

		//dont move from chat to game or event if tournament is on
		if (activeStatus == 0 && newStatus != 0 && isTournamentWindow &&
			isTournamentReady == true)
			return false;

		// Leaving an event always stops the event manager before the new screen opens.
		if (activeStatus == 5 && newStatus != 5)
			eventManager.stop();

		int oldGroup = 0; //chat

		if (activeStatus == 0)
			oldGroup = 0;
		else if (activeStatus >= 1 && activeStatus <= 4)
			oldGroup = 1;
		else
			oldGroup = 2;

		int newGroup = 0; //chat

		if (newStatus == 0)
			newGroup = 0;
		else if (newStatus >= 1 && newStatus <= 4)
			newGroup = 1;
		else
			newGroup = 2;

		// The status is stored before the activity switch, so code run by the new screen already
		// sees it.
		activeStatus = newStatus;
		// Going back to chat returns to the main screen and stops any game, ignoring errors from
		// the stop.
		if (activeStatus == 0)
		{
			MainActivity.backToGraph();

			try
			{
				gameManager.stop();
			}
			catch (Exception ex)
			{
			}
			System.gc();
		}
		else if (activeStatus == 1 || activeStatus == 2 || activeStatus == 3)
		{
			// From status 2 the existing play activity is recreated; from elsewhere it is started
			// with CLEAR_TOP so no second copy stacks on it. Status 4 changes no activity.
			if(oldStatus == 2)
		      	{
				PlayActivity.playActivity.recreate();
			}
			else
			{
				Intent intent = new Intent( MainActivity.mainActivity, PlayActivity.class );
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
				MainActivity.mainActivity.startActivity( intent );
			}
		}
		else if (activeStatus == 5)
		{
			// The event manager starts before the event activity opens.
			MainActivity.hideInfo();
			eventManager.start();
			Intent intent = new Intent( MainActivity.mainActivity, EventActivity.class );
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
			MainActivity.mainActivity.startActivity( intent );
		}

		return ret;
	}

	public static int getActiveStatus()
	{
		return activeStatus;
	}


	public static void addUserReto(String name)
	{
		if (getActiveStatus() != 0)
			return;
		if (userRetoNum >= 3)
			return;
	}

	/**
	 * Sends the seek removal only when seeks are open and resets the count, so a second call sends
	 * nothing.
	 */
	public static void removeUserRetos()
	{
		if (userRetoNum > 0)
		{
			packetProducer.sendSeekRemove();
			userRetoNum = 0;
		}
	}

	public static int getUserRetoNum()
	{
		return userRetoNum;
	}


	public static void privateChat(String sendTo)
	{

	}

	public static void changeChatChannel()
	{

	}

	public static GameDescription callGameInfo(int whoIs, String lastPrivateMessageFrom, GameDescription defaultGD)
	{
		return null;
	}

	public static GameDescription callInfoData(int index, GameDescription defaultGD)
	{
		return null;
	}

	public static GameDescription callEventBoard(int index, GameDescription defaultGD)
	{
		return null;
	}

	/**
	 * No rules are written during an event; type 0 and unknown types write nothing.
	 */
	public static void writeRules(int gameType)
	{
		if (getActiveStatus() == 5)
			return;

		switch (gameType)
		{
			case 1: //blind
				systemMessage(Util.getString(R.string.rules_1));
				break;
			case 2: //looser
				systemMessage(Util.getString(R.string.rules_2));
				break;
			case 3: //random
				systemMessage(Util.getString(R.string.rules_3));
				break;
			case 4: //wild
				systemMessage(Util.getString(R.string.rules_4));
				break;
			case 5: //atomic
				systemMessage(Util.getString(R.string.rules_5));
				break;
		}
	}

	/**
	 * Plays only when the board's sound option is on; any error is swallowed.
	 */
	public static void playSound(int song)
	{
		try
		{
	        if (ChessBoard2D.sound == true)
    	    {
                AudioManager mgr = (AudioManager)MainActivity.mainActivity.getSystemService(Context.AUDIO_SERVICE);
                float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
                float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Volume is the music stream's current level over its maximum, e.g. 6 of 15 gives
                // 0.4 for both channels, played once at normal rate with priority 1.
                float volume = streamVolumeCurrent / streamVolumeMax;
	            soundPool.play( song, volume, volume, 1, 0, 1.0f );
    	    }
		}
		catch (Exception ex)
		{
		}
    }
}
