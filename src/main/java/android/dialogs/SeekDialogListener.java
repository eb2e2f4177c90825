/*
 * Builds a Reto seek from the seek dialog's widgets and the seek statics in MainActivity, then
 * sends it with MainActivity.sendSeek. Guests send an unrated seek of type 0 right away. Logged-in
 * users also supply the rating box, clubis, a rank bitmask, an optional invited player and a game
 * type, and the seek passes a chain of checks before it is sent. The dialog is dismissed only
 * after a seek is sent. Every other outcome shows a message and leaves the dialog open. Any
 * exception is logged.
 */
package android.dialogs;

import android.activities.MainActivity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import b21.util.LogSystem;
import b21.util.Util;

import b21client.Client;
import b21client.Reto;

import com.nkdata.android.chessclient.R;

public class SeekDialogListener implements View.OnClickListener {

    private final AlertDialog dialog;

    public SeekDialogListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        try {
            Reto reto = new Reto();

            // These fields have no widget in the dialog, so they are set to fixed values.
            reto.qdp = false;
            reto.allowedToWatch = true; // En el móvil no se edita, no se muestra
            reto.color = 0;
            reto.onlyVip = false; // En el móvil no se edita, no se muestra
            reto.noComputers = true;

            EditText min = (EditText) dialog.findViewById(R.id.edit_min);
            EditText sec = (EditText) dialog.findViewById(R.id.edit_sec);

            // If the minutes parse but the seconds do not, the catch resets both values, giving 5
            // minutes and 0 seconds.
            try {
                reto.min = Integer.parseInt(min.getText().toString());
                reto.sec = Integer.parseInt(sec.getText().toString());
            }
            catch (Exception e) {
                // Values aren't right, use defaults
                reto.min = 5;
                reto.sec = 0;
            }

            if (MainActivity.connectionState == MainActivity.ConnectionState.CONNECTED_AS_GUEST) {
                // Guest
                reto.withRating = false;
                reto.clubis = 0;
                // A guest seek carries -1 for ranks instead of a bitmask.
                reto.ranks = -1;
                reto.gameType = 0;
                MainActivity.sendSeek(reto);
                dialog.dismiss();
            }
            else if (MainActivity.connectionState == MainActivity.ConnectionState.CONNECTED_AS_USER) {
                CheckBox ratedGame = (CheckBox) dialog.findViewById(R.id.rated);
                reto.withRating = ratedGame.isChecked();
                EditText clubis = (EditText) dialog.findViewById(R.id.clubis_num);
                try {
                    reto.clubis = Integer.parseInt(clubis.getText().toString());
                }
                catch (Exception e) {
                    // Value isn't right, use defaults
                    reto.clubis = 0;
                }
                // Each selected rank adds one bit. For example, newbie, club and star give 1 + 4 +
                // 128 = 133, and all eight give 255.
                reto.ranks = 0;
                if (MainActivity.seekRankNewbie) {
                    reto.ranks += 1;
                }
                if (MainActivity.seekRankBeginner) {
                    reto.ranks += 2;
                }
                if (MainActivity.seekRankClub) {
                    reto.ranks += 4;
                }
                if (MainActivity.seekRankAdvanced) {
                    reto.ranks += 8;
                }
                if (MainActivity.seekRankExpert) {
                    reto.ranks += 16;
                }
                if (MainActivity.seekRankMaster) {
                    reto.ranks += 32;
                }
                if (MainActivity.seekRankProfessional) {
                    reto.ranks += 64;
                }
                if (MainActivity.seekRankStar) {
                    reto.ranks += 128;
                }
                // The invite is set only when it is non-empty; otherwise reto.nickname keeps its
                // default.
                if (MainActivity.seekInvitePlayer != null && !"".equals(MainActivity.seekInvitePlayer)) {
                    reto.nickname = MainActivity.seekInvitePlayer;
                }
                Spinner gameTypes = (Spinner) dialog.findViewById(R.id.gametype);
                // This reverses SeekDialog's mapping: positions 0, 1, 2 and 3 become types 0, 2, 3
                // and 5. Any other position leaves gameType at its default.
                int gt = gameTypes.getSelectedItemPosition();
                if (gt == 0) {
                    reto.gameType = 0;
                }
                else if (gt == 1) {
                    reto.gameType = 2;
                }
                else if (gt == 2) {
                    reto.gameType = 3;
                }
                else if (gt == 3) {
                    reto.gameType = 5;
                }
                // Checks run in this order: first a ready tournament, then clubis above the user's
                // balance, then clubis of 1 or 2, then clubis 0 under restriction 1. For example,
                // clubis 2 with a balance of 10 shows the seek_error_2 alert.
                if (Client.isTournamentReady) {
                    MainActivity.alert(Util.getString(R.string.tournament_6));
                }
                else if (reto.clubis > Client.user.clubis) {
                    String warning = Util.getString(R.string.seek_message_4);
                    // The user's current clubis balance replaces the {0} placeholder in the
                    // warning text.
                    warning = warning.replace("{0}", Client.user.clubis + "");
                    ClubisDialog cd = new ClubisDialog(warning);
                    // Display the Clubis dialog
                    cd.show(MainActivity.mainActivity.getFragmentManager(), "clubis_dialog");
                }
                else if (reto.clubis == 1 || reto.clubis == 2) {
                    MainActivity.alert(Util.getString(R.string.seek_error_2));
                }
                else if (reto.clubis == 0 && Client.user.restriction == 1) {
                    MainActivity.showRestrictionWindow();
                }
                else {
                    MainActivity.sendSeek(reto);
                    dialog.dismiss();
                }
            }
            else { // Not connected
                // Neither guest nor user: nothing is sent, and the dialog stays open.
                MainActivity.alert(Util.getString(R.string.alert_1));
            }
        }
        catch (Exception e) {
            LogSystem.exception("Retos", e);
        }
    }
}
