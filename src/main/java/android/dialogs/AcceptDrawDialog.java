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
 * Shown when the opponent offers a draw. The offer must be answered, so the dialog cannot be
 * cancelled. The answer goes through GameManager.pp, which for an event game is the table's own
 * sender.
 */
public class AcceptDrawDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        try {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            setCancelable(false);

            builder.setTitle(R.string.game_option_draw)
                   .setMessage(R.string.dialog_accept_draw_message)
                   .setPositiveButton(R.string.dialog_accept, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           try {
                               GameManager.pp.sendDrawAccept();
                           }
                           catch (Exception e) {
                               LogSystem.exception("Accept draw", e);
                           }
                       }
                   })
                   .setNegativeButton(R.string.dialog_reject, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           try {
                               GameManager.pp.sendDrawReject();
                           }
                           catch (Exception e) {
                               LogSystem.exception("Reject draw", e);
                           }
                       }
                   });

            // Create the AlertDialog object and return it
            return builder.create();
        }
        catch(Exception e) {
            LogSystem.exception("Error onCreate AcceptDrawDialog", e);
        }

        // Reached only when building failed. The exception has already been logged.
        return null;
    }

}
