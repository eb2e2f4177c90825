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
 * Shows the user's next tournament pairing (players, date and time control) and asks whether the
 * user is ready to play it. It must be answered, so it cannot be cancelled. Ready sets
 * Client.isTournamentReady, which keeps the user from seeking, watching or leaving the lobby until
 * the game starts or the tournament result arrives. Not ready closes the pairing window, so the
 * server may ask again.
 */
public class TournamentDialog extends DialogFragment {

    /**
     * Needed by the framework to recreate the dialog; the text is kept in the arguments.
     */
    public TournamentDialog() {
    }

    public TournamentDialog(String message) {
        Bundle args = new Bundle();
        args.putString("message", message);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        try {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            setCancelable(false);

            builder.setTitle(R.string.dialog_tournament_title)
                   .setMessage(getArguments().getString("message"))
                   .setPositiveButton(R.string.dialog_tournament_ready, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           try {
                               Client.isTournamentReady = true;
                               Client.packetProducer.sendTournamentReady(true);
                           }
                           catch (Exception e) {
                               LogSystem.exception("Tournament ready", e);
                           }
                       }
                   })
                   .setNegativeButton(R.string.dialog_tournament_not_ready, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           try {
                               Client.isTournamentReady = false;
                               Client.isTournamentWindow = false;
                               Client.packetProducer.sendTournamentReady(false);
                           }
                           catch (Exception e) {
                               LogSystem.exception("Tournament not ready", e);
                           }
                       }
                   });

            // Create the AlertDialog object and return it
            return builder.create();
        }
        catch(Exception e) {
            LogSystem.exception("Error onCreate TournamentDialog", e);
        }

        // Reached only when building failed. The exception has already been logged.
        return null;
    }

}
