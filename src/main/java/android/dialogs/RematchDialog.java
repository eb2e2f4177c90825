package android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import b21.util.LogSystem;

import b21client.Client;

import com.nkdata.android.chessclient.R;

/**
 * Asks before requesting a rematch with the same opponent, which the game options menu offers
 * only after the game has ended. OK sends the request; the opponent answers through its
 * AcceptRematchDialog.
 */
public class RematchDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        try {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.game_option_again)
                   .setMessage(R.string.dialog_rematch_message)
                   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           try {
                               Client.packetProducer.sendReplayRequest();
                           }
                           catch (Exception e) {
                               LogSystem.exception("Rematch", e);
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
            LogSystem.exception("Error onCreate RematchDialog", e);
        }

        // Reached only when building failed. The exception has already been logged.
        return null;
    }

}
