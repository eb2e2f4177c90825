package android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import b21.util.LogSystem;

import com.nkdata.android.chessclient.R;

/**
 * Shows a message about something only VIP members may do: a private game, an event that is not
 * open to the user, or a VIP notice from the system in chat. The text comes from the caller.
 */
public class VIPDialog extends DialogFragment {

    protected int title = R.string.dialog_vip_title;

    /**
     * Needed by the framework to recreate the dialog; the text is kept in the arguments.
     */
    public VIPDialog() {
    }

    public VIPDialog(String message) {
        Bundle args = new Bundle();
        args.putString("message", message);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        try {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(title)
                   .setMessage(getArguments().getString("message"))
                   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {}
                   });

            // Create the AlertDialog object and return it
            return builder.create();
        }
        catch(Exception e) {
            LogSystem.exception("Error onCreate " + getClass().getSimpleName(), e);
        }

        // Reached only when building failed. The exception has already been logged.
        return null;
    }

}
