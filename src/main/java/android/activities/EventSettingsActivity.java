package android.activities;

/**
 * Board options opened from the game options of EventActivity. The event's board is the same
 * ChessBoard2D, so this is the same screen as SettingsActivity.
 */
public class EventSettingsActivity extends SettingsActivity
{
}
