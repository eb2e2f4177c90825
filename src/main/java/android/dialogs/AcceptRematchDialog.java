/*
 * Builds a two-button dialog that answers the opponent's rematch request through
 * Client.packetProducer with a single boolean, true to accept and false to reject, and either
 * button then closes it.
 */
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
 * Shown after a game when the opponent asks for a rematch. The request must be answered, so the
 * dialog cannot be cancelled.
 */
public class AcceptRematchDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        try {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Set on the fragment rather than the builder, so neither the back key nor a tap
            // outside can close the dialog without an answer being sent.
            setCancelable(false);

            builder.setTitle(R.string.game_option_again)
                   .setMessage(R.string.dialog_accept_rematch_message)
                   .setPositiveButton(R.string.dialog_accept, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           try {
                               Client.packetProducer.sendReplayAnswer(true);
                           }
                           catch (Exception e) {
                               // A failed send is only logged, so the dialog still closes and the
                               // user is not asked again.
                               LogSystem.exception("Accept rematch", e);
                           }
                       }
                   })
                   .setNegativeButton(R.string.dialog_reject, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           try {
                               // Refusing sends an explicit false rather than just closing the
                               // dialog.
                               Client.packetProducer.sendReplayAnswer(false);
                           }
                           catch (Exception e) {
                               LogSystem.exception("Reject rematch", e);
                           }
                       }
                   });

            // Create the AlertDialog object and return it
            return builder.create();
        }
        catch(Exception e) {
            LogSystem.exception("Error onCreate AcceptRematchDialog", e);
        }

        return null;
    }

}
