/*
 * Builds a non-cancelable dialog with eight rank check boxes, each preset from a matching
 * MainActivity seek flag. The positive button gets an empty handler at build time. In onStart that
 * handler is replaced by a RanksDialogListener, which saves the boxes and decides whether the
 * dialog closes. If building fails, the error is logged and no dialog is returned.
 */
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

import b21.util.LogSystem;

import com.nkdata.android.chessclient.R;

public class RanksDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        try {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Inflated with no parent because the builder attaches it as the dialog's custom view.
            View dialogView = inflater.inflate(R.layout.dialog_ranks, null);

            ((CheckBox) dialogView.findViewById(R.id.rank_newbie)).setChecked(MainActivity.seekRankNewbie);
            ((CheckBox) dialogView.findViewById(R.id.rank_beginner)).setChecked(MainActivity.seekRankBeginner);
            ((CheckBox) dialogView.findViewById(R.id.rank_club)).setChecked(MainActivity.seekRankClub);
            ((CheckBox) dialogView.findViewById(R.id.rank_advanced)).setChecked(MainActivity.seekRankAdvanced);
            ((CheckBox) dialogView.findViewById(R.id.rank_expert)).setChecked(MainActivity.seekRankExpert);
            ((CheckBox) dialogView.findViewById(R.id.rank_master)).setChecked(MainActivity.seekRankMaster);
            ((CheckBox) dialogView.findViewById(R.id.rank_professional)).setChecked(MainActivity.seekRankProfessional);
            ((CheckBox) dialogView.findViewById(R.id.rank_star)).setChecked(MainActivity.seekRankStar);

            builder.setView(dialogView);

            // setCancelable(false) keeps back and outside taps from closing it, so the button
            // listener is the usual way out.
            builder.setMessage(R.string.seek_rank_choose)
                   .setCancelable(false)
                   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                       // An empty handler is enough to create the button; the real click handling
                       // is attached in onStart.
                       public void onClick(DialogInterface dialog, int id) {}
                   });

            // Create the AlertDialog object and return it
            return builder.create();
        }
        catch(Exception e) {
            LogSystem.exception("Error onCreate RanksDialog", e);
        }

        // Reached only after a logged exception.
        return null;
    }

    @Override
    public void onStart() {
        super.onStart(); // super.onStart() is where dialog.show() is actually called
                         // on the underlying dialog, so we have to do it after this
                         // point
        AlertDialog d = (AlertDialog)getDialog();
        // getDialog can be null, for example when onCreateDialog returned null after an error.
        if(d != null) {
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            // Replacing the button's own click listener skips the automatic dismiss, so the dialog
            // stays open unless RanksDialogListener closes it.
            positiveButton.setOnClickListener(new RanksDialogListener(d));
        }
    }
}
