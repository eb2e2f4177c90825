/*
 * Saves the rank dialog's check boxes and invite text into MainActivity's seek statics, then
 * closes the dialog only if at least one rank is selected. The saved values are read later when a
 * seek is built.
 */
package android.dialogs;

import android.activities.MainActivity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import b21.util.LogSystem;
import b21.util.Util;

import com.nkdata.android.chessclient.R;

public class RanksDialogListener implements View.OnClickListener {

    private final AlertDialog dialog;

    public RanksDialogListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        try {
            // Fields are written one by one, so an exception part way keeps the earlier ones and
            // logs the error.
            MainActivity.seekRankNewbie = ((CheckBox) dialog.findViewById(R.id.rank_newbie)).isChecked();
            MainActivity.seekRankBeginner = ((CheckBox) dialog.findViewById(R.id.rank_beginner)).isChecked();
            MainActivity.seekRankClub = ((CheckBox) dialog.findViewById(R.id.rank_club)).isChecked();
            MainActivity.seekRankAdvanced = ((CheckBox) dialog.findViewById(R.id.rank_advanced)).isChecked();
            MainActivity.seekRankExpert = ((CheckBox) dialog.findViewById(R.id.rank_expert)).isChecked();
            MainActivity.seekRankMaster = ((CheckBox) dialog.findViewById(R.id.rank_master)).isChecked();
            MainActivity.seekRankProfessional = ((CheckBox) dialog.findViewById(R.id.rank_professional)).isChecked();
            MainActivity.seekRankStar = ((CheckBox) dialog.findViewById(R.id.rank_star)).isChecked();
            // The invite nickname is trimmed, so a name made only of spaces becomes empty.
            MainActivity.seekInvitePlayer = ((EditText) dialog.findViewById(R.id.invite)).getText().toString().trim();
        }
        catch (Exception e) {
            LogSystem.exception("Ranks", e);
        }

        // With all eight ranks cleared, the dialog shows an alert and stays open for the user to
        // pick one.
        if (!MainActivity.seekRankNewbie &&
            !MainActivity.seekRankBeginner &&
            !MainActivity.seekRankClub &&
            !MainActivity.seekRankAdvanced &&
            !MainActivity.seekRankExpert &&
            !MainActivity.seekRankMaster &&
            !MainActivity.seekRankProfessional &&
            !MainActivity.seekRankStar) {

            MainActivity.alert(Util.getString(R.string.seek_error_1));
        }
        else {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
}
