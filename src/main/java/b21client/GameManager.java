/*
 * Runs one networked chess game on the client. It listens to packets from the PacketConsumer and
 * to game events from the NotaView controller, and turns each into controller calls, dialogs,
 * alerts and PlayFragment updates. newGame sets up a played game with the local fragment against
 * one network move source, and viewGame sets up an observed game with two network move sources.
 * One of them must run before packets arrive, because the handlers use gc and game without null
 * checks. Controller, fragment, record and move sources sit in static fields that every instance
 * shares, and Client's active status decides which dialogs, pauses and menu actions apply.
 */
package b21client;

import android.activities.PlayActivity;
import android.dialogs.AcceptDrawDialog;
import android.dialogs.AcceptRematchDialog;
import android.fragments.PlayFragment;
import android.util.DisconnectTimer;

import b21.swing.event.AbstractEvent;
import b21.swing.event.AbstractEventListener;
import b21.util.Util;

import b21db.engine.ChessBase;
import b21db.engine.ChessEngine;
import b21db.game.GameController;
import b21db.game.GameEvent;
import b21db.game.GameEventListener;
import b21db.notaview.MutableEvent;
import b21db.notaview.NotaView;

import com.nkdata.android.chessclient.R;

import java.util.ArrayList;

public class GameManager implements AbstractEventListener, GameEventListener {
    /**
     * Set once the end result of the current game has been announced, so repeated Result packets
     * do not repeat the message, alert and sound. newGame and viewGame clear it.
     */
    private boolean serverResult;
    /**
     * Countdown started when the opponent drops out. AddGamePlayer cancels it, stop() cancels it,
     * and a later RemoveGamePlayer cancels and replaces it.
     */
    private DisconnectTimer timer;

    public static PacketConsumer pc;
    public static PacketProducer pp;
    public static GameController gc;
    public static PlayFragment playFragment;

    // game data
    public static GameRecord game;

    // NetMoveInputSource
    public static NetMoveInputSource nmis1;
    public static NetMoveInputSource nmis2;

    /**
     * getAvailableActions stops offering GameDraw once drawCounter reaches this value.
     */
    public static final int DRAW_OFFER_LIMIT = 3;

    /**
     * Static, so it is shared across instances. newGame and viewGame reset it to 0.
     */
    public static int drawCounter;
    boolean drawOffered;
    private boolean drawPressed = false;

    public static final int CANCEL_LIMIT = 2;

    /**
     * Milliseconds, chosen in newGame and viewGame from the tournament flag. It is both passed to
     * DisconnectTimer and quoted to the user when the opponent returns.
     */
    public static long timeToWait;

    /**
     * 180000 ms is 3 minutes, and the reconnect message shows it as 3 and 0 (minutes, seconds).
     * The tournament value of 300000 shows as 5 and 0.
     */
    public static final long TIME_TO_WAIT = 180000;
    public static final long TIME_TO_WAIT_TOURNAMENT = 300000;

    /**
     * True when the player removed by the server matches player1's nickname, ignoring case.
     */
    public static boolean isWhiteLostConnection;

    private int drawHilightCounter;
    public static final int DRAW_FLASH_TIME = 500;

    protected boolean isCommentLocal;

    /**
     * Nickname that took hold of a finished game through eGameHold. It decides whether EAnalyze or
     * ERelease is offered and whether eLearning packets are applied locally. newGame, viewGame and
     * done reset it to null.
     */
    private String holdBy = null;
    private boolean hasELearningHeader = false;


    /**
     * The target fields are static, so each new GameManager replaces the fragment and packet
     * endpoints seen by every instance.
     */
    public GameManager(PlayFragment playFragment, PacketConsumer pc, PacketProducer pp) {
        this.playFragment = playFragment;
        this.pc = pc;
        this.pp = pp;
    }

    public void init() {
    }

    public void done() {
        holdBy = null;
    }

    public GameRecord getGameRecord() {
        return game;
    }

    public int getGameType() {
        // Returns -1 when no game has been set up. Otherwise it maps the record's GameType tag
        // through ChessBase.
        return (game == null) ? -1 : ChessBase.getGameType(game.game.getTag("GameType"));
    }

    public String getHoldBy() {
        return holdBy;
    }

    @Override
    public void processAbstractEvent(final AbstractEvent e) {
        // Events from any other source are ignored, so a manager reacts only to its own packet
        // consumer.
        if(e.getSource() == pc) {
            if(e.getCommand().equals("GameData")) {
                Object[] data = (Object[])e.getData();
                String fen = (String)data[0];
                byte[] gameData = (byte[])data[1];
                // The controller loads the position and move data, then selects the last move and
                // steps back once. The cursor therefore ends on the move before the last one.
                gc.newGameData(fen, gameData);
                ((NotaView)gc).selectLast();
                ((NotaView)gc).selectPrevMove();
            }
            else if(e.getCommand().equals("Result")) {
                int code = ((Integer)e.getData()).intValue();

                if(gc != null && gc.isGameStarted()) {
                    // Each server code maps to a stopGame triple. Codes 10, 13 and 19 give the
                    // triple stop() uses for "*", 11 and 16 the one for "1-0", 12 and 17 the one
                    // for "0-1", and 18 the one for "1/2-1/2". Any unlisted code stops nothing,
                    // but the result text below is still shown.
                    switch(code) {
                        case 1 : gc.stopGame(0, 3, 2); break;
                        case 2 : gc.stopGame(0, 3, 5); break;
                        case 13 : gc.stopGame(3, 0, 0); break;   // "*" (game is going on)
                        case 19 :
                        case 10 : gc.stopGame(3, 0, 0); break;   // "*" (game is going on)
                        case 11 : gc.stopGame(3, 1, 0); break;   // 1-0
                        case 12 : gc.stopGame(3, 2, 0); break;   // 0-1
                        case 3  : gc.stopGame(0, 3, 4); break;
                        case 4  : gc.stopGame(0, 3, 3); break;
                        case 5  : gc.stopGame(2, 2, 0); break;
                        case 6  : gc.stopGame(2, 1, 0); break;
                        case 7  : gc.stopGame(4, 2, 0); break;
                        case 8  : gc.stopGame(4, 1, 0); break;
                        case 9  : gc.stopGame(1, 3, 0); break;
                        case 14 : gc.stopGame(0, 1, 1); break;
                        case 15 : gc.stopGame(0, 2, 1); break;
                        case 16 : gc.stopGame(3, 1, 0); break;
                        case 17 : gc.stopGame(3, 2, 0); break;
                        case 18 : gc.stopGame(3, 3, 0); break;
                        case 20 : gc.stopGame(0, 1, 7); break;
                        case 21 : gc.stopGame(0, 2, 7); break;
                    }
                }

                // The announcement runs even when the game was not running, but only once per
                // game. It is silent when the active status is 5.
                if(!serverResult) {
                    final String res = Util.getResult(code);
                    serverResult = true;

                    if(Client.getActiveStatus() != 5) {
                        Client.systemMessage(res);
                        PlayActivity.alert(res);
                        Client.playSound(Client.SOUND_END);
                    }
                }

            }
            else if(e.getCommand().equals("DrawOffer")) {
                // A draw offer opens the accept dialog only while the status is 1 or 5. In any
                // other status it is dropped.
                if((Client.getActiveStatus() == 1) ||
                   (Client.getActiveStatus() == 5)) {

                    AcceptDrawDialog acceptDrawDialog = new AcceptDrawDialog();
                    acceptDrawDialog.show(PlayActivity.playActivity.getFragmentManager(), "dialog_accept_draw");
                }
            }
            else if(e.getCommand().equals("ReplayOffer")) {
                if(Client.getActiveStatus() == 2) {
                    AcceptRematchDialog acceptRematchDialog = new AcceptRematchDialog();
                    acceptRematchDialog.show(PlayActivity.playActivity.getFragmentManager(), "dialog_accept_rematch");
                }
            }
            else if(e.getCommand().equals("UpdateRating")) {
                Object[] data = (Object[])e.getData();
                String nickname = (String)data[0];
                int rating = ((Integer)data[1]).intValue();

                // The nickname is matched case-insensitively, first against player1 and then
                // against player2. bestRating only rises, so 1500 followed by an update to 1480
                // keeps 1500 as best. A nickname that matches neither player changes nothing.
                if(game.player1.nickname.equalsIgnoreCase(nickname)) {
                    game.player1.rating = rating;

                    if(game.player1.bestRating < rating)
                       game.player1.bestRating = rating;
                }
                else if(game.player2.nickname.equalsIgnoreCase(nickname)) {
                    game.player2.rating = rating;

                    if(game.player2.bestRating < rating)
                       game.player2.bestRating = rating;
                }
                setPlayerInfos();
            }
            else if(e.getCommand().equals("RemoveGamePlayer")) {
                // Without the qdp flag the game is paused and a reconnect countdown runs. With it,
                // the disconnect ends the game at once.
                if(!game.qdp) {
                    String nickname = (String)e.getData();
                    isWhiteLostConnection = (game.player1.nickname.equalsIgnoreCase(nickname) ? true : false);

                    // A new timer replaces any earlier one, which is cancelled first.
                    if(timer != null)
                        timer.cancel();
                    timer = new DisconnectTimer(timeToWait);
                    timer.start();

                    if(Client.getActiveStatus() == 1) {
                        if(!game.tournament)
                            PlayActivity.alert(Util.getString(R.string.game_message_23));
                        else
                            PlayActivity.alert(Util.getString(R.string.game_message_24));
                    }

                    // With status 1, the game pauses only if switching to status 4 succeeds. With
                    // any other status it pauses without a status change.
                    if((Client.getActiveStatus() != 1) || Client.setActiveStatus(4)) {
                        gc.pauseGame();
                    }
                }
                else {
                    // A color of true gives the same triple stop() uses for "1-0", and false the
                    // one for "0-1". Nothing happens unless the status is 1.
                    if(Client.getActiveStatus() == 1) {
                        if(game.color) {
                            gc.stopGame(3, 1, 0);
                        }
                        else {
                            gc.stopGame(3, 2, 0);
                        }
                    }
                }
            }
            else if(e.getCommand().equals("AddGamePlayer")) {
                // The opponent is back. The countdown and the fragment's wait display are reset
                // before the paused controller continues.
                if(timer != null) {
                    timer.cancel();
                    playFragment.resetWaitTime();
                }

                gc.continueGame();

                // The message reports the full wait period, not the time left. For example, 300000
                // ms gives sec = 300, so {0} = 5 and {1} = 0.
                if((Client.getActiveStatus() == 4) && Client.setActiveStatus(1)) {
                    int sec = (int)(timeToWait / 1000);
                    String m = Util.getString(R.string.game_message_25);
                    m = m.replace("{0}", ""+(sec / 60));
                    Client.systemMessage(m.replace("{1}", ""+(sec % 60)));
                }

            }
            else if(e.getCommand().equals("Time")) {
                // Index 0 holds white's clock and index 1 black's. A negative entry means no
                // update, so that side's controller time and record time stay as they were.
                Long times[] = (Long[])e.getData();

                if(times[0].longValue() >= 0) {
                    gc.correctTime(true, times[0].longValue());
                    game.whiteTime = times[0].intValue();
                }
                if(times[1].longValue() >= 0) {
                    gc.correctTime(false, times[1].longValue());
                    game.blackTime = times[1].intValue();
                }
            }
            else if(e.getCommand().equals("eGameHold")) {
                // The game is stopped first, so the holder is recorded on a finished game, which
                // changes the actions getAvailableActions offers.
                stop();
                holdBy = (String)e.getData();
            }
            else if(e.getCommand().equals("eGameRelease")) {
                // release is not handled here
            }
            else if(e.getCommand().equals("eLearning")) {
                hasELearningHeader = true;

                // equalsIgnoreCase(null) is false, so while nobody holds the game every eLearning
                // packet is applied. Only the holder's own client skips applying it.
                if(!Client.user.nickname.equalsIgnoreCase(holdBy)) {
                    MutableEvent event = new MutableEvent((byte[])e.getData());
                    ((NotaView)gc).performMute(event);
                }
            }
        }
    }

    @Override
    public void processGameEvent(GameEvent e) {
        // GAME_INIT removes this listener and then adds it again, so repeated GAME_INIT events
        // leave one registration. A failed removal is ignored so the add still happens.
        if(e.getID() == GameEvent.GAME_INIT) {
             try {
                 pc.removeAbstractEventListener(this);
             }
             catch(Exception ex) {}

             pc.addAbstractEventListener(this);
        }
        else if(e.getID() == GameEvent.GAME_STOPPED) {
            stop();
        }
        else if(e.getID() == GameEvent.MOVE) {
            // A move clears any pending draw offer and re-enables the draw button, but only for a
            // played game (status 1) or the user's own simul board.
            boolean simul = isMySimulGame();

            if((Client.getActiveStatus() == 1) || simul) {
                setDrawOffered(false);
                drawPressed = false;
            }
        }
        else if((e.getID() == GameEvent.TIME)) {
            // Keeps the record's clocks in step with the controller's own time events.
            game.whiteTime = e.whiteTime;
            game.blackTime = e.blackTime;
        }
    }

    /**
     * Only in status 5. It returns true when one of the event's games is a GameView that owns this
     * manager, is in play mode, and lists the user as a player (nonzero). In every other case it
     * returns false.
     */
    private boolean isMySimulGame() {
        boolean found = false;

        if(Client.getActiveStatus() == 5) {
            for(int i = 0; i < Client.eventManager.eventGames.size(); i++) {
                EventManager.Table tab = (EventManager.Table)Client.eventManager.eventGames.get(i);

                if(tab != null && tab instanceof EventManager.GameView) {
                    EventManager.GameView gv = (EventManager.GameView)tab;

                    if(gv.hasGameManager(this)) {
                        if(gv.isInPlayMode()) {
                            if(gv.isPlayer(Client.user.nickname) != 0) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return found;
    }

    private void makeAnalysis() {
    }

    private void viewAnalysis() {
    }

    /**
     * Sets up a game the user plays. A fresh controller replaces the static gc, with the fragment
     * on the user's side and a network source, which can send through pp, on the other side. The
     * hold and result flags are cleared first.
     */
    public void newGame(GameRecord gr) {
        gc = new NotaView();
        holdBy = null;
        PlayActivity.clearChat();

        playFragment.gc = gc;
        playFragment.isWhite = gr.color;
        playFragment.initPosition = false;

        // Game types 0 to 5 map to the six game_type strings. Any other type leaves the title
        // without a type name, for example "5/0 " followed by nothing.
        String gt = "";
        int gameType = ChessBase.getGameType(gr.game.getTag("GameType"));
        if(gameType == 0)
            gt = Util.getString(R.string.game_type_1);
        else if(gameType == 1)
            gt = Util.getString(R.string.game_type_2);
        else if(gameType == 2)
            gt = Util.getString(R.string.game_type_3);
        else if(gameType == 3)
            gt = Util.getString(R.string.game_type_4);
        else if(gameType == 4)
            gt = Util.getString(R.string.game_type_5);
        else if(gameType == 5)
            gt = Util.getString(R.string.game_type_6);
        PlayActivity.gameTitle = gr.min + "/" + gr.sec + " " + gt;

        game = gr;

        isCommentLocal = gc.isLocalCommentator();
        gc.connectCommentator(null, false);

        nmis1 = new NetMoveInputSource(this, pc, pp);

        gc.addGameEventListener(this);
        gc.addGameEventListener(playFragment);

        // When color is true, player1's details fill the white labels and player2's the black
        // ones. Otherwise the two are swapped.
        if(gr.color) {
            // A rating of 0 shows the bare nickname. Any other rating is appended in brackets, as
            // in "name [1500]".
            playFragment.whitePlayer = (gr.player1.rating == 0 ? gr.player1.nickname : (gr.player1.nickname + " [" + gr.player1.rating + "]"));
            playFragment.whiteCountry = gr.player1.country.toLowerCase();
            playFragment.whitePhoto = gr.player1.photo;
            playFragment.whiteCountryText = Util.getCountry(gr.player1.country);
            playFragment.whiteRegion = gr.player1.region;
            playFragment.whiteCity = gr.player1.city;
            playFragment.whiteRecord = "" + gr.player1.bestRating;
            playFragment.whiteTime = (int)gr.whiteTime;

            playFragment.blackPlayer = (gr.player2.rating == 0 ? gr.player2.nickname : (gr.player2.nickname + " [" + gr.player2.rating + "]"));
            playFragment.blackCountry = gr.player2.country.toLowerCase();
            playFragment.blackPhoto = gr.player2.photo;
            playFragment.blackCountryText = Util.getCountry(gr.player2.country);
            playFragment.blackRegion = gr.player2.region;
            playFragment.blackCity = gr.player2.city;
            playFragment.blackRecord = "" + gr.player2.bestRating;
            playFragment.blackTime = (int)gr.blackTime;
        }
        else {
            playFragment.flipped = false;

            playFragment.blackPlayer = (gr.player1.rating == 0 ? gr.player1.nickname : (gr.player1.nickname + " [" + gr.player1.rating + "]"));
            playFragment.blackCountry = gr.player1.country.toLowerCase();
            playFragment.blackPhoto = gr.player1.photo;
            playFragment.blackCountryText = Util.getCountry(gr.player1.country);
            playFragment.blackRegion = gr.player1.region;
            playFragment.blackCity = gr.player1.city;
            playFragment.blackRecord = "" + gr.player1.bestRating;
            playFragment.blackTime = (int)gr.whiteTime;

            playFragment.whitePlayer = (gr.player2.rating == 0 ? gr.player2.nickname : (gr.player2.nickname + " [" + gr.player2.rating + "]"));
            playFragment.whiteCountry = gr.player2.country.toLowerCase();
            playFragment.whitePhoto = gr.player2.photo;
            playFragment.whiteCountryText = Util.getCountry(gr.player2.country);
            playFragment.whiteRegion = gr.player2.region;
            playFragment.whiteCity = gr.player2.city;
            playFragment.whiteRecord = "" + gr.player2.bestRating;
            playFragment.whiteTime = (int)gr.blackTime;
        }

        // connectPlayers takes the white side first, so the fragment is white when color is true.
        // In that case the board is unflipped, and otherwise it is flipped so the user's pieces
        // stay at the bottom.
        if(gr.color) {
            playFragment.flipped = false;
            gc.connectPlayers(playFragment, nmis1);
        }
        else {
            playFragment.flipped = true;
            gc.connectPlayers(nmis1, playFragment);
        }

        gc.setMode(1);
        setDrawOffered(false);

        drawCounter = 0;
        drawPressed = false;

        // Cleared before the game starts so the next Result packet is announced.
        serverResult = false;

        gc.initGame(gr.game);

        // The start position comes from the controller after initGame. If that is null, the
        // record's FEN tag is used, and if that is also null, the standard initial position.
        String fen = gc.getFEN();

        if(fen != null)
            playFragment.initFEN = fen;
        else {
            fen = gr.game.getTag("FEN");

            if(fen != null)
                playFragment.initFEN = fen;
            else
                playFragment.initFEN = ChessEngine.INIT_FEN;
        }

        gc.correctTime(gr.whiteTime, gr.blackTime);

        // Tournament games allow 5 minutes for a reconnect and others 3 minutes.
        timeToWait = (gr.tournament ? TIME_TO_WAIT_TOURNAMENT : TIME_TO_WAIT);

        setPlayerInfos();

        if((Client.getActiveStatus() >= 1) && (Client.getActiveStatus() < 5)) {

        }

        if(ChessBase.getGameType(game.game.getTag("GameType")) == 1) {
        }

        // A record whose Result is not "*" is already finished. The manager stops listening to
        // packets and closes the game right away.
        if(!gr.game.getTag("Result").equals("*")) {
            pc.removeAbstractEventListener(this);
            stop();
        }

        // show game data
        if(Client.getActiveStatus() != 5)
            Client.systemMessage(Util.getString(R.string.game_message_13) + " " + gr.min + "/" + gr.sec + " " + (gr.qdp ? Util.getString(R.string.game_message_14) : ""));

        Client.writeRules(ChessBase.getGameType(gr.game.getTag("GameType")));
    }

    /**
     * Sets up a game the user only watches. Both sides are network sources built without a
     * PacketProducer, and the draw-pressed and draw-offered flags are left as they were.
     */
    public void viewGame(GameRecord gr) {
        gc = new NotaView();
        holdBy = null;

        game = gr;

        gc.connectCommentator(null, false);
        isCommentLocal = gc.isLocalCommentator();

        nmis1 = new NetMoveInputSource(this, pc, null);
        nmis2 = new NetMoveInputSource(this, pc, null);

        playFragment.gc = gc;
        playFragment.isWhite = gr.color;
        playFragment.initPosition = false;

        String gt = "";
        int gameType = ChessBase.getGameType(gr.game.getTag("GameType"));
        if(gameType == 0)
            gt = Util.getString(R.string.game_type_1);
        else if(gameType == 1)
            gt = Util.getString(R.string.game_type_2);
        else if(gameType == 2)
            gt = Util.getString(R.string.game_type_3);
        else if(gameType == 3)
            gt = Util.getString(R.string.game_type_4);
        else if(gameType == 4)
            gt = Util.getString(R.string.game_type_5);
        else if(gameType == 5)
            gt = Util.getString(R.string.game_type_6);
        PlayActivity.gameTitle = gr.min + "/" + gr.sec + " " + gt;

        gc.addGameEventListener(this);
        gc.addGameEventListener(playFragment);

        drawCounter = 0;
        serverResult = false;

        if(gr.color) {
            playFragment.whitePlayer = (gr.player1.rating == 0 ? gr.player1.nickname : (gr.player1.nickname + " [" + gr.player1.rating + "]"));
            playFragment.whiteCountry = gr.player1.country.toLowerCase();
            playFragment.whitePhoto = gr.player1.photo;
            playFragment.whiteCountryText = Util.getCountry(gr.player1.country);
            playFragment.whiteRegion = gr.player1.region;
            playFragment.whiteCity = gr.player1.city;
            playFragment.whiteRecord = "" + gr.player1.bestRating;
            playFragment.whiteTime = (int)gr.whiteTime;

            playFragment.blackPlayer = (gr.player2.rating == 0 ? gr.player2.nickname : (gr.player2.nickname + " [" + gr.player2.rating + "]"));
            playFragment.blackCountry = gr.player2.country.toLowerCase();
            playFragment.blackPhoto = gr.player2.photo;
            playFragment.blackCountryText = Util.getCountry(gr.player2.country);
            playFragment.blackRegion = gr.player2.region;
            playFragment.blackCity = gr.player2.city;
            playFragment.blackRecord = "" + gr.player2.bestRating;
            playFragment.blackTime = (int)gr.blackTime;
        }
        else {
            playFragment.flipped = false;

            playFragment.blackPlayer = (gr.player1.rating == 0 ? gr.player1.nickname : (gr.player1.nickname + " [" + gr.player1.rating + "]"));
            playFragment.blackCountry = gr.player1.country.toLowerCase();
            playFragment.blackPhoto = gr.player1.photo;
            playFragment.blackCountryText = Util.getCountry(gr.player1.country);
            playFragment.blackRegion = gr.player1.region;
            playFragment.blackCity = gr.player1.city;
            playFragment.blackRecord = "" + gr.player1.bestRating;
            playFragment.blackTime = (int)gr.whiteTime;

            playFragment.whitePlayer = (gr.player2.rating == 0 ? gr.player2.nickname : (gr.player2.nickname + " [" + gr.player2.rating + "]"));
            playFragment.whiteCountry = gr.player2.country.toLowerCase();
            playFragment.whitePhoto = gr.player2.photo;
            playFragment.whiteCountryText = Util.getCountry(gr.player2.country);
            playFragment.whiteRegion = gr.player2.region;
            playFragment.whiteCity = gr.player2.city;
            playFragment.whiteRecord = "" + gr.player2.bestRating;
            playFragment.whiteTime = (int)gr.blackTime;
        }

        if(gr.color) {
            gc.connectPlayers(nmis1, nmis2);
        }
        else {
            // connectPlayers takes the white side first, so the source order is swapped with
            // color, as in newGame.
            gc.connectPlayers(nmis2, nmis1);
        }

        gc.setMode(1);

        gc.initGame(gr.game);

        String fen = gc.getFEN();

        if(fen != null)
            playFragment.initFEN = fen;
        else {
            fen = gr.game.getTag("FEN");

            if(fen != null)
                playFragment.initFEN = fen;
            else
                playFragment.initFEN = ChessEngine.INIT_FEN;
        }

        gc.correctTime(gr.whiteTime, gr.blackTime);

        timeToWait = (gr.tournament ? TIME_TO_WAIT_TOURNAMENT : TIME_TO_WAIT);

        setPlayerInfos();

        if((Client.getActiveStatus() >= 1) && (Client.getActiveStatus() < 5)) {

        }

        // show game data
        if(Client.getActiveStatus() != 5) {
            Client.systemMessage(Util.getString(R.string.game_message_13) + " " + gr.min + "/" + gr.sec + " " + (gr.qdp ? Util.getString(R.string.game_message_14) : ""));
            Client.writeRules(ChessBase.getGameType(gr.game.getTag("GameType")));
        }
    }


    private void setPlayerInfos() {

    }

    public void start() {
        gc.startGame();
    }

    /**
     * Ends play locally. It cancels any disconnect countdown, ignoring errors, then stops a
     * running controller with the triple that matches its Result tag. A tag other than the four
     * listed leaves the game running.
     */
    public void stop() {
        try {
            if(timer != null)
                timer.cancel();
        }
        catch(Exception ex) {}

        if(gc != null && gc.isGameStarted()) {
            String res = ((NotaView)gc).getGameTag("Result");

            if(res.equals("*"))
                gc.stopGame(3, 0, 0);
            else if(res.equals("1-0"))
                gc.stopGame(3, 1, 0);
            else if(res.equals("0-1"))
                gc.stopGame(3, 2, 0);
            else if(res.equals("1/2-1/2"))
                gc.stopGame(3, 3, 0);
        }

        // Status 1 or 4 is moved to 2, and the outcome of that switch is ignored.
        if(Client.getActiveStatus() == 1 || Client.getActiveStatus() == 4) {
            if(Client.setActiveStatus(2)) {}
        }
    }

    public void resign() {
    }

    public void draw() {
    }

    public void cancel() {
    }

    private void setDrawOffered(boolean value) {
    }

    public boolean isDrawOffered() {
        return drawOffered;
    }

    /**
     * Builds the action names for the current status. Status 1 covers a game in play or one just
     * finished, status 4 the wait while the opponent is disconnected, and any other status only
     * allows leaving, analysing or releasing. SaveCurrentGame is added last in every case but one.
     */
    public Object getAvailableActions() {
        ArrayList actions = new ArrayList();

        if(Client.getActiveStatus() == 1) {
            if(gc.isGameStarted()) {
                actions.add("ResignGame");

                // GameDraw is listed only when drawCounter is below DRAW_OFFER_LIMIT, drawPressed
                // is false, and either nmis1's side is not the side to move or a draw is pending.
                // A pending offer adds AcceptDraw and RejectDraw as well.
                if(((nmis1.white == gc.isWhiteMove()) && !drawOffered) || (drawCounter >= DRAW_OFFER_LIMIT)) {
                }
                else
                    if(drawCounter < DRAW_OFFER_LIMIT) {
                        if(!drawPressed) {
                            actions.add("GameDraw");
                        }
                    }

                if(drawOffered) {
                    actions.add("AcceptDraw");
                    actions.add("RejectDraw");
                }
            }
            else {
                actions.add("MainMenu");
                actions.add("Replay");

                // If nobody holds the game it can be analysed. If someone does, only the holder
                // gets ERelease, and Replay is withdrawn for everyone.
                if(holdBy == null)
					actions.add("EAnalyze");
                else {
                    if(holdBy.equalsIgnoreCase(Client.user.nickname)) {
                        actions.add("ERelease");
                    }

                    actions.remove("Replay");
                }
            }
        }
        else if(Client.getActiveStatus() == 4) {
            // abbrechen gedrückt - beim desconnect
            // resignieren gedrückt

            if(!game.tournament) {
                // During the reconnect wait, non-tournament games can also be cancelled. Resigning
                // is always offered.
                actions.add("CancelGame");
            }

            actions.add("ResignGame");
        }
        else {
            actions.add("MainMenu");

            // Outside status 5, once the game is stopped the same hold rules as above decide
            // between EAnalyze and ERelease.
            if(Client.getActiveStatus() == 5 || gc.isGameStarted()) {

            }
            else {
                if(holdBy == null) {
					actions.add("EAnalyze");
                }
                else {
                    if(holdBy.equalsIgnoreCase(Client.user.nickname)) {
                        actions.add("ERelease");
                    }
                }
            }
        }

        // Saving is withheld only while a game of type 1 is still running.
        if(gc != null && gc.isGameStarted() && (ChessBase.getGameType(game.game.getTag("GameType")) == 1)) {
        }
        else
            actions.add("SaveCurrentGame");

        return actions;
    }


    public boolean hasResult() {
        return false;
    }

    public static String getInfoString(GameRecord gr) {
        return "info";
    }
}
