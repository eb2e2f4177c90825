package android.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import b21db.chessboard.ChessBoard2D;

import com.nkdata.android.chessclient.R;

/**
 * Board options opened from the game options of EventActivity. The event's board is the same
 * ChessBoard2D, so this shows the same preferences as SettingsActivity.
 */
public class EventSettingsActivity extends PreferenceActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.board_preferences);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Runs before EventActivity resumes, so the board is redrawn with the new options.
		ChessBoard2D.updatePreferences();
	}
}
