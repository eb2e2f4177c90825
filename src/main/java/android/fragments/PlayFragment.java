/*
 * Builds and drives the on-screen chess game: player details, two clocks, a board view and
 * move-navigation buttons. The player, time, flip and controller values live in static fields, so
 * they are shared by every instance and are read again each time onCreateView inflates the layout
 * and binds the views, which are also static. After that, the game controller delivers events to
 * processGameEvent, which moves pieces on the board, rewrites the clocks, plays sounds and stops
 * the game when the local side's time runs out. Clock text always goes through timeToString, and
 * setWaitTime and resetWaitTime repaint the clock backgrounds around that.
 */
package android.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import b21.util.Util;

import b21client.Client;

import b21db.chessboard.ChessBoard2D;
import b21db.engine.ChessEngine;
import b21db.game.GameController;
import b21db.game.GameEvent;
import b21db.game.GameEventListener;
import b21db.game.MoveInputSource;

import com.nkdata.android.chessclient.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Acts as both a game-event listener and a move-input source, but its input side does nothing of
 * its own: requestPromotion returns a constant and setGameController ignores its argument.
 */
public class PlayFragment extends Fragment implements GameEventListener, MoveInputSource {
    /**
     * These views are reassigned on every onCreateView, so they always point at the most recently
     * inflated layout; the methods below write to them without rechecking which layout they belong
     * to.
     */
    public static TextView whiteClock, blackClock;
    public static TextView whiteInfo = null, blackInfo = null, whiteCountryTV = null, blackCountryTV = null,
        whiteRegionTV = null, blackRegionTV = null, whiteCityTV = null, blackCityTV = null, 
        whiteRecordTV = null, blackRecordTV = null;
    public static ImageView whiteCountryImage = null, blackCountryImage = null, whitePhotoImage = null, blackPhotoImage = null;
    public static ChessBoard2D chessBoard;
    /**
     * Copied into the static ChessBoard2D.flip when the view is built, and also used to swap which
     * clock view shows which side's time in TIME events and setWaitTime.
     */
    public static boolean flipped = false;
    /**
     * May hold a bare name or a name followed by " [rating]"; updateRating relies on exactly that
     * form when matching.
     */
    public static String whitePlayer = null, blackPlayer = null;
    public static String whiteCountry = null, blackCountry = null;
    /**
     * A name starting with "_" is looked for first among the bundled assets under photos/; any
     * other non-null name is downloaded.
     */
    public static String whitePhoto = null, blackPhoto = null;
    public static String whiteCountryText = null, blackCountryText = null;
    public static String whiteRegion = null, blackRegion = null;
    public static String whiteCity = null, blackCity = null;
    /**
     * The text "0" hides the record and its title, while a null record leaves them visible with no
     * text.
     */
    public static String whiteRecord = null, blackRecord = null;
    /**
     * Milliseconds, as timeToString reads them; used when the view is built and again by
     * resetWaitTime.
     */
    public static int whiteTime = 0, blackTime = 0;
    public static String initFEN = ChessEngine.INIT_FEN;
    public static GameController gc = null;
    public static boolean initPosition = false;
    /**
     * The side this fragment plays; comparing it with gc.isWhiteMove() tells whether the local
     * side is to move, which picks the clock markers and gates the flag-fall check.
     */
    public boolean isWhite = false;
    public boolean isBlind = false;
    public boolean isObserver = false;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.tab_play, container, false);
        
        whiteClock = (TextView) rootView.findViewById(R.id.white_clock);
        blackClock = (TextView) rootView.findViewById(R.id.black_clock);
        
        whiteInfo = (TextView) rootView.findViewById(R.id.white_info);
        if (whitePlayer != null)
            whiteInfo.setText(whitePlayer);
        blackInfo = (TextView) rootView.findViewById(R.id.black_info);
        if (blackPlayer != null)
            blackInfo.setText(blackPlayer);

        chessBoard = (ChessBoard2D) rootView.findViewById(R.id.chessboard);
        // flip is a static field of ChessBoard2D, so this setting reaches every board, not only
        // the one just found.
        ChessBoard2D.flip = flipped;
        chessBoard.setGameController(gc);
        
        whiteCountryImage = (ImageView) rootView.findViewById(R.id.white_country);
        if (whiteCountry != null && !"".equals(whiteCountry)) {
            if ("".equals(whiteCountry))
                whiteCountry = "21";
            InputStream is = null;
            try
            {
               whiteCountryImage = (ImageView) rootView.findViewById(R.id.white_country);
               is = getActivity().getAssets().open("countries/" + whiteCountry + ".gif");
               // BitmapFactory.decodeStream returns null for data it cannot decode, which leaves
               // the image view empty instead of throwing.
               Bitmap bit = BitmapFactory.decodeStream(is);
               whiteCountryImage.setImageBitmap(bit);
            }
            catch ( IOException e )
            {
               e.printStackTrace();
            }
            finally {
               // The asset stream is closed in every case, and a failure while closing is ignored.
               if ( is != null ) {
                  try { is.close(); }
                  catch ( IOException ignore ) { }
               }
            }
        }
        blackCountryImage = (ImageView) rootView.findViewById(R.id.black_country);
        if (blackCountry != null && !"".equals(blackCountry)) {
            InputStream is = null;
            try
            {
               is = getActivity().getAssets().open("countries/" + blackCountry + ".gif");
               Bitmap bit = BitmapFactory.decodeStream(is);
               blackCountryImage.setImageBitmap(bit);
            }
            catch ( IOException e )
            {
               e.printStackTrace();
            }
            finally {
               if ( is != null ) {
                  try { is.close(); }
                  catch ( IOException ignore ) { }
               }
            }
        }
        // The black photo, country text, region, city and record are filled in only when this
        // layout has a photo view; otherwise all of them are left as they are.
        blackPhotoImage = (ImageView) rootView.findViewById(R.id.black_photo);
        if (blackPhotoImage != null) {
            InputStream is = null;
            try
            {
               // bundled photos start with "_", others are fetched from the server
               if (blackPhoto != null && blackPhoto.startsWith("_")) {
                  // Only a missing asset falls back to a download; other I/O errors reach the
                  // outer catch and just print a stack trace.
                  try {
                     is = getActivity().getAssets().open("photos/" + blackPhoto);
                     Bitmap bit = BitmapFactory.decodeStream(is);
                     blackPhotoImage.setImageBitmap(bit);
                  } catch (FileNotFoundException e) {
                      // The download runs on a background thread and sets the bitmap once it
                      // finishes, so the photo can appear after the view is already on screen.
                      new DownloadImageTask(blackPhotoImage).execute("http://www.chessclient.example/img/photos/" + blackPhoto);
                  }
               }
               else if (blackPhoto != null)
                  new DownloadImageTask(blackPhotoImage).execute("http://www.chessclient.example/img/photos/" + blackPhoto);
            }
            catch ( Exception e )
            {
               e.printStackTrace();
            }
            finally {
               if ( is != null ) {
                  try { is.close(); }
                  catch ( IOException ignore ) { }
               }
            }
                
            blackCountryTV = (TextView) rootView.findViewById(R.id.black_country_text);
            if (blackCountryTV != null) {
                blackCountryTV.setTypeface(null, Typeface.ITALIC);
                blackCountryTV.setText(blackCountryText);
            }
            blackRegionTV = (TextView) rootView.findViewById(R.id.black_region);
            if (blackRegionTV != null) {
                blackRegionTV.setTypeface(null, Typeface.ITALIC);
                blackRegionTV.setText(blackRegion);
            }
            blackCityTV = (TextView) rootView.findViewById(R.id.black_city);
            if (blackCityTV != null) {
                // A city equal to its region is blanked so the same place is not shown twice. The
                // blank is written back to the static field, so it persists for later view
                // creations.
                if (blackCity != null && blackRegion != null && blackCity.equals(blackRegion))
                    blackCity = "";
                blackCityTV.setTypeface(null, Typeface.ITALIC);
                blackCityTV.setText(blackCity);
            }
            blackRecordTV = (TextView) rootView.findViewById(R.id.black_record);
            TextView blackRecordTitleTV = (TextView) rootView.findViewById(R.id.black_record_title);
            if (blackRecordTV != null) {
                blackRecordTV.setTypeface(null, Typeface.ITALIC);
                blackRecordTitleTV.setTypeface(null, Typeface.ITALIC);
                blackRecordTV.setText(blackRecord);
                // INVISIBLE keeps the record's layout space, so the neighbouring views do not
                // shift when a "0" record is hidden.
                if ("0".equals(blackRecord)) {
                    blackRecordTV.setVisibility(View.INVISIBLE);
                    blackRecordTitleTV.setVisibility(View.INVISIBLE);
                } else {
                    blackRecordTV.setVisibility(View.VISIBLE);
                    blackRecordTitleTV.setVisibility(View.VISIBLE);
                }
            }
        }

        whitePhotoImage = (ImageView) rootView.findViewById(R.id.white_photo);
        if (whitePhotoImage != null) {
            InputStream is = null;
            try
            {
               if (whitePhoto != null && whitePhoto.startsWith("_")) {
                    try {
                        is = getActivity().getAssets().open("photos/" + whitePhoto);
                        Bitmap bit = BitmapFactory.decodeStream(is);
                        whitePhotoImage.setImageBitmap(bit);
                    } catch (FileNotFoundException e) {
                        new DownloadImageTask(whitePhotoImage).execute("http://www.chessclient.example/img/photos/" + whitePhoto);
                    }
               }
               else if (whitePhoto != null)
                  new DownloadImageTask(whitePhotoImage).execute("http://www.chessclient.example/img/photos/" + whitePhoto);
            }
            catch ( Exception e )
            {
               e.printStackTrace();
            }
            finally {
               if ( is != null ) {
                  try { is.close(); }
                  catch ( IOException ignore ) { }
               }
            }
            whiteCountryTV = (TextView) rootView.findViewById(R.id.white_country_text);
            if (whiteCountryTV != null) {
                whiteCountryTV.setTypeface(null, Typeface.ITALIC);
                whiteCountryTV.setText(whiteCountryText);
            }
            whiteRegionTV = (TextView) rootView.findViewById(R.id.white_region);
            if (whiteRegionTV != null) {
                whiteRegionTV.setTypeface(null, Typeface.ITALIC);
                whiteRegionTV.setText(whiteRegion);
            }
            whiteCityTV = (TextView) rootView.findViewById(R.id.white_city);
            if (whiteCityTV != null) {
                if (whiteCity != null && whiteRegion != null && whiteCity.equals(whiteRegion))
                    whiteCity = "";
                whiteCityTV.setTypeface(null, Typeface.ITALIC);
                whiteCityTV.setText(whiteCity);
            }
            whiteRecordTV = (TextView) rootView.findViewById(R.id.white_record);
            TextView whiteRecordTitleTV = (TextView) rootView.findViewById(R.id.white_record_title);
            if (whiteRecordTV != null) {
                whiteRecordTitleTV.setTypeface(null, Typeface.ITALIC);
                whiteRecordTV.setTypeface(null, Typeface.ITALIC);
                whiteRecordTV.setText(whiteRecord);
                if ("0".equals(whiteRecord)) {
                    whiteRecordTV.setVisibility(View.INVISIBLE);
                    whiteRecordTitleTV.setVisibility(View.INVISIBLE);
                } else {
                    whiteRecordTV.setVisibility(View.VISIBLE);
                    whiteRecordTitleTV.setVisibility(View.VISIBLE);
                }
            }
        }
        
        // The third argument is true when the local side is to move; with no controller the clocks
        // are drawn as if it were true.
        if (gc != null)
            setRemainingTime(whiteTime, blackTime, isWhite == gc.isWhiteMove());
        else
            setRemainingTime(whiteTime, blackTime, true);

        ImageButton b = (ImageButton) rootView.findViewById(R.id.button_start);
        // Each navigation button moves the controller's selected move, clears the from/to
        // highlight by setting both squares to -1, copies the controller's position into the board
        // and repaints. Without a controller a click does nothing.
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (gc != null) {
                    gc.selectFirst();
                    chessBoard.fromSquare = -1;
                    chessBoard.toSquare = -1;
                    chessBoard.position = gc.getPosition();
                    chessBoard.invalidate();
                }
            }
        });

        b = (ImageButton) rootView.findViewById(R.id.button_prev);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (gc != null) {
                    gc.selectPrevMove();
                    chessBoard.fromSquare = -1;
                    chessBoard.toSquare = -1;
                    chessBoard.position = gc.getPosition();
                    chessBoard.invalidate();
                }
            }
        });

        b = (ImageButton) rootView.findViewById(R.id.button_next);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (gc != null) {
                    gc.selectNextMove();
                    chessBoard.fromSquare = -1;
                    chessBoard.toSquare = -1;
                    chessBoard.position = gc.getPosition();
                    chessBoard.invalidate();
                }
            }
        });

        b = (ImageButton) rootView.findViewById(R.id.button_end);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (gc != null) {
                    gc.selectLast();
                    chessBoard.fromSquare = -1;
                    chessBoard.toSquare = -1;
                    chessBoard.position = gc.getPosition();
                    chessBoard.invalidate();
                }
            }
        });

        return (rootView);
    }

    /**
     * Rounds up to whole seconds and formats as m:ss. Negative input is clamped to zero. Adding
     * 999 before dividing makes 1 ms show as 0:01 and 0 ms show as 0:00. For example, 125000 ms
     * becomes 125999, then 125 s, then 2 min 5 s, which prints "2:05".
     */
    private final String timeToString(int timeMilliseconds) {
        if (timeMilliseconds < 0)
            timeMilliseconds = 0;
        timeMilliseconds += 999;
        int sec = (int) Math.floor((double) timeMilliseconds / 1000d);
        boolean neg = sec < 0;
        if (neg)
            sec = -sec;
        int min = sec / 60;
        sec -= min * 60;
        StringBuilder sb = new StringBuilder();
        if (neg)
            sb.append('-');
        sb.append(min);
        sb.append(':');
        if (sec < 10)
            sb.append('0');
        sb.append(sec);
        return sb.toString();
    }

    /**
     * When the flag is true, the white clock gets the white-square character and the black clock
     * the black-square one; when it is false the two characters swap. A clock view that is still
     * null is skipped.
     */
    public void setRemainingTime(int whiteTime, int blackTime, boolean isWhitesTurn) {
        String whiteClockChar = (isWhitesTurn) ? Util.getString(R.string.white_square_character) : Util.getString(R.string.black_square_character);
        String blackClockChar = (isWhitesTurn) ? Util.getString(R.string.black_square_character) : Util.getString(R.string.white_square_character);
        if (whiteClock != null) whiteClock.setText(whiteClockChar + " " + timeToString(whiteTime));
        if (blackClock != null) blackClock.setText(blackClockChar + " " + timeToString(blackTime));
    }

    public void processGameEvent(GameEvent ge) {
        // GAME_INIT and GAME_STOPPED are accepted and ignored.
        if (ge.getID() == GameEvent.GAME_INIT) {
        } else if (ge.getID() == GameEvent.GAME_STARTED) {
            // The start sound plays only while Client.getActiveStatus() returns 1.
            if (Client.getActiveStatus() == 1)
                Client.playSound(Client.SOUND_START);
        } else if (ge.getID() == GameEvent.GAME_STOPPED) {
        } else if (ge.getID() == GameEvent.MOVE) {
            // A MOVE event applies the move to the board as the opponent's, then redraws both
            // clocks with the event's white and black times in that order, whatever the flip
            // setting.
            chessBoard.makeOpponentMove(ge.fromCell, ge.toCell);
            setRemainingTime((int) ge.whiteTime, (int) ge.blackTime, isWhite == gc.isWhiteMove());
            // pick the sound from the symbols of the move's notation
            if (ChessBoard2D.sound && ge.active) {
                // The checks run in this order, so a notation such as "Qxf7#" plays the mate
                // sound, not the capture sound; 'O' matches castling written as "O-O" or "O-O-O".
                if (ge.move.indexOf('#') >= 0)
                    Client.playSound(Client.SOUND_JAQUEMATE);
                else if (ge.move.indexOf('+') >= 0)
                    Client.playSound(Client.SOUND_JAQUE);
                else if (ge.move.indexOf('x') >= 0)
                    Client.playSound(Client.SOUND_CAPTURE);
                else if (ge.move.indexOf('O') >= 0)
                    Client.playSound(Client.SOUND_CASTLING);
                else
                    Client.playSound(Client.SOUND_MOVE);
            }
        } else if (ge.getID() == GameEvent.TIME) {
            // When the board is flipped, black's time goes into the top-level whiteClock view and
            // white's into blackClock, so each time stays next to its own side of the board.
            if (!flipped) {
                setRemainingTime((int) ge.whiteTime, (int) ge.blackTime, isWhite == gc.isWhiteMove());
            } else {
                setRemainingTime((int) ge.blackTime, (int) ge.whiteTime, isWhite == gc.isWhiteMove());
            }
            // Flag fall is checked only for the local side and only while it is to move. If its
            // own remaining time is zero or less, the controller is told to stop with
            // gc.stopGame(4, 0, 0).
            if (gc != null && isWhite == gc.isWhiteMove()) {
                if ((isWhite && ge.whiteTime <= 0) || (!isWhite && ge.blackTime <= 0)) {
                    gc.stopGame(4, 0, 0);
                }
            }
        }
        return;
    }

    /**
     * Answers every promotion request with 0.
     */
    public int requestPromotion() {
        return 0;
    }

    /**
     * The argument is ignored; the fragment always works through the static gc field.
     */
    public void setGameController(GameController gc) {
        return;
    }
    
    public void updateRating(String name, int rating) {
        // A stored name is the bare name or the name followed by " [rating]", so "anna" matches
        // "anna [1500]" but not "annabel". A player not yet shown is skipped. A rating of 0 shows
        // the bare name.
        if (whitePlayer != null && (whitePlayer.equals(name) || whitePlayer.startsWith(name + " ["))) {
            // For example, "anna [1500]" with rating 1620 becomes "anna [1620]". White is tested
            // first, so if both players match the name, only the white label changes.
            whitePlayer = (rating != 0) ? name + " [" + rating + "]" : name;
            whiteInfo.setText(whitePlayer);
            whiteInfo.invalidate();
        } else if (blackPlayer != null && (blackPlayer.equals(name) || blackPlayer.startsWith(name + " ["))) {
            blackPlayer = (rating != 0) ? name + " [" + rating + "]" : name;
            blackInfo.setText(blackPlayer);
            blackInfo.invalidate();
        }
    }
    
    /**
     * Shows a countdown on the clock of the given side, picking the opposite view when the board
     * is flipped. The text has no square marker. The background is red during even whole seconds
     * and transparent during odd ones, so repeated calls make it blink once per second: 4500 ms
     * gives 4, so red; 3500 ms gives 3, so transparent.
     */
    public void setWaitTime(boolean isWhite, long milliSecondsLeft) {
        if (!flipped) {
            if (isWhite) {
                whiteClock.setText(timeToString((int) milliSecondsLeft));
                if ((milliSecondsLeft / 1000) % 2 == 0)
                    whiteClock.setBackgroundColor(Color.RED);
                else
                    whiteClock.setBackgroundColor(Color.TRANSPARENT);
            } else {
                blackClock.setText(timeToString((int) milliSecondsLeft));
                if ((milliSecondsLeft / 1000) % 2 == 0)
                    blackClock.setBackgroundColor(Color.RED);
                else
                    blackClock.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            if (!isWhite) {
                whiteClock.setText(timeToString((int) milliSecondsLeft));
                if ((milliSecondsLeft / 1000) % 2 == 0)
                    whiteClock.setBackgroundColor(Color.RED);
                else
                    whiteClock.setBackgroundColor(Color.TRANSPARENT);
            } else {
                blackClock.setText(timeToString((int) milliSecondsLeft));
                if ((milliSecondsLeft / 1000) % 2 == 0)
                    blackClock.setBackgroundColor(Color.RED);
                else
                    blackClock.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
    
    /**
     * Undoes setWaitTime by clearing both backgrounds and redrawing both clocks, with their
     * markers, from the static whiteTime and blackTime.
     */
    public void resetWaitTime() {
        blackClock.setBackgroundColor(Color.TRANSPARENT);
        whiteClock.setBackgroundColor(Color.TRANSPARENT);
        setRemainingTime(whiteTime, blackTime, isWhite == gc.isWhiteMove());
    }
    
    /**
     * Goes to the end and then steps back one move, so the board shows the position before the
     * last move. Any exception, including the one raised when gc is null, is silently swallowed.
     */
    public void selectLast() {
        try {
            gc.selectLast();
            gc.selectPrevMove();
            if (chessBoard != null) {
                chessBoard.position = gc.getPosition();
                chessBoard.invalidate();
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Unlike selectLast, this leaves the controller on its last move. The board is updated without
     * a null check, and any failure is swallowed in the same way.
     */
    public void selectLastMove() {
        try {
            gc.selectLastMove();
            chessBoard.position = gc.getPosition();
            chessBoard.invalidate();
        } catch (Exception e) {
        }
    }
    
    /**
     * Fetches one bitmap from the first URL off the UI thread and hands it to the image view on
     * completion. A failed fetch yields null, which clears the view.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView;

        public DownloadImageTask(ImageView imageView) {
            this.imageView = imageView;
        }

        protected Bitmap doInBackground(String... urls) {
            String url = urls[0];
            Bitmap bitmap = null;
            // Try-with-resources closes the connection stream even when decoding throws.
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null" before
                // logging.
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            imageView.setImageBitmap(result);
        }
    }
}
