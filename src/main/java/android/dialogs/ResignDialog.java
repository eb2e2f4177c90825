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
 * Asks before resigning. OK resigns the local player on the game controller, which stops the
 * game; the opponent's NetMoveInputSource then sends the resignation result to the server and
 * GameManager moves the status on to 2.
 */
public class ResignDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        try {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.game_option_resign)
                   .setMessage(R.string.dialog_resign_message)
                   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           try {
                               // The fragment is the local player's move source, so the
                               // controller knows which colour resigns.
                               GameManager.gc.resign(GameManager.playFragment);
                           }
                           catch (Exception e) {
                               LogSystem.exception("Resign", e);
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
            LogSystem.exception("Error onCreate ResignDialog", e);
        }

        // Reached only when building failed. The exception has already been logged.
        return null;
    }

}
