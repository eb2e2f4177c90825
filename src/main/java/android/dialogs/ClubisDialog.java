package android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import b21.util.LogSystem;

import com.nkdata.android.chessclient.R;

/**
 * Warns that a seek asks for more clubis than the user has. The caller passes the warning with
 * the balance already filled in. The seek dialog stays open so the amount can be changed.
 */
public class ClubisDialog extends DialogFragment {

    /**
     * Needed by the framework to recreate the dialog; the text is kept in the arguments.
     */
    public ClubisDialog() {
    }

    public ClubisDialog(String message) {
        Bundle args = new Bundle();
        args.putString("message", message);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        try {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.clubis)
                   .setMessage(getArguments().getString("message"))
                   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {}
                   });

            // Create the AlertDialog object and return it
            return builder.create();
        }
        catch(Exception e) {
            LogSystem.exception("Error onCreate ClubisDialog", e);
        }

        // Reached only when building failed. The exception has already been logged.
        return null;
    }

}
