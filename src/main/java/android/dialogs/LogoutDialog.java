package android.dialogs;

import android.activities.MainActivity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import b21.util.LogSystem;

import com.nkdata.android.chessclient.R;

/**
 * Asks before logging out. OK runs MainActivity.disconnect: closing the connection makes Client
 * show the login dialog again and reset the buttons, and disconnect clears the lists.
 */
public class LogoutDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        try {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(R.string.dialog_logout_message)
                   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           try {
                               MainActivity.disconnect();
                           }
                           catch (Exception e) {
                               LogSystem.exception("Logout", e);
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
            LogSystem.exception("Error onCreate LogoutDialog", e);
        }

        // Reached only when building failed. The exception has already been logged.
        return null;
    }

}
