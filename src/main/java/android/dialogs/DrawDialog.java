package android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import b21.util.LogSystem;

import b21client.GameManager;

import com.nkdata.android.chessclient.R;

/**
 * Asks before offering the opponent a draw. The game options menu has already counted the offer
 * against GameManager.drawCounter. OK sends the offer through GameManager.pp, which for an event
 * game is the table's own sender.
 */
public class DrawDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        try {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.game_option_draw)
                   .setMessage(R.string.dialog_draw_message)
                   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           try {
                               GameManager.pp.sendDrawOffer();
                           }
                           catch (Exception e) {
                               LogSystem.exception("Draw", e);
                           }
                       }
                   })
                   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {}
                   });

            // Create the AlertDialog object and return it
            return builder.create();
        }
        catch(Exception e) {
            LogSystem.exception("Error onCreate DrawDialog", e);
        }

        // Reached only when building failed. The exception has already been logged.
        return null;
    }

}
