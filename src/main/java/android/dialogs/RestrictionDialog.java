package android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import b21.util.LogSystem;

import com.nkdata.android.chessclient.R;

/**
 * Tells a user under restriction 1 that games without clubis are not allowed. Shown by
 * MainActivity.showRestrictionWindow at login, when the server reports the restriction, and when
 * a seek without clubis is created or tapped.
 */
public class RestrictionDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        try {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.dialog_restriction_title)
                   .setMessage(R.string.dialog_restriction_message)
                   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {}
                   });

            // Create the AlertDialog object and return it
            return builder.create();
        }
        catch(Exception e) {
            LogSystem.exception("Error onCreate RestrictionDialog", e);
        }

        // Reached only when building failed. The exception has already been logged.
        return null;
    }

}
