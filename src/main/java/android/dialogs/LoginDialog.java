package android.dialogs;

import android.activities.MainActivity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import b21.util.LogSystem;

import com.nkdata.android.chessclient.R;

/**
 * Dialog for logging in with a nickname and password, or as a guest with an empty nickname. The
 * fields start from MainActivity's nickname, password and remember flag. Client writes the
 * progress and rejection messages into this dialog, so it is built with a title and a message.
 */
public class LoginDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        try {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_login, null);

            ((EditText) view.findViewById(R.id.nickname)).setText(MainActivity.nickname);
            ((EditText) view.findViewById(R.id.password)).setText(MainActivity.password);
            ((CheckBox) view.findViewById(R.id.remember)).setChecked(MainActivity.remember);

            builder.setView(view);

            // The message must be set here: an AlertDialog built without one has no message view,
            // and Client's later setMessage calls would then show nothing.
            builder.setTitle(R.string.dialog_login_title)
                   .setMessage(R.string.dialog_login_message)
                   .setPositiveButton(R.string.dialog_login_button, new DialogInterface.OnClickListener() {
                       // Empty on purpose. onStart replaces the listener, so the dialog stays open
                       // while connecting and shows the result; connectedAsGuest and
                       // connectedAsUser dismiss it. Cancel keeps the default dismiss.
                       public void onClick(DialogInterface dialog, int id) {}
                   })
                   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {}
                   });

            // Create the AlertDialog object and return it
            return builder.create();
        }
        catch(Exception e) {
            LogSystem.exception("Error onCreate LoginDialog", e);
        }

        // Reached only when building failed. The exception has already been logged.
        return null;
    }

    @Override
    public void onStart() {
        super.onStart(); // super.onStart() is where dialog.show() is actually called
                         // on the underlying dialog, so we have to do it after this
                         // point
        AlertDialog d = (AlertDialog)getDialog();
        if(d != null) {
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new LoginDialogListener(d));
        }
    }

}
