package android.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import b21db.chessboard.ChessBoard2D;

import com.nkdata.android.chessclient.R;

/**
 * Board options opened from the game options of PlayActivity. The check boxes save themselves in
 * the default shared preferences; leaving the screen hands them to the board.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.board_preferences);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs before PlayActivity resumes, so the board is redrawn with the new options.
		ChessBoard2D.updatePreferences();
	}
}
