/*
 * Builds the dialog for creating a game seek. Its layout depends on the connection state. A
 * logged-in user gets extra controls: a clubis amount, a game type spinner and a button that opens
 * RanksDialog. Every other state gets the basic layout. Both layouts have minutes and seconds
 * fields, limited to set ranges and prefilled with the last values used from MainActivity. In
 * onStart the positive button's handler is replaced with a SeekDialogListener, which reads these
 * widgets, validates them and decides whether the dialog closes.
 */
package android.dialogs;

import android.activities.MainActivity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.method.LinkMovementMethod;
import android.util.InputFilterMinMax;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import b21.util.LogSystem;
import b21.util.Util;

import com.nkdata.android.chessclient.R;

import java.util.ArrayList;
import java.util.List;

public class SeekDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        try {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            View view;

            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Only CONNECTED_AS_USER gets the user layout; guests and other states get the simpler
            // one.
            if (MainActivity.connectionState == MainActivity.ConnectionState.CONNECTED_AS_USER) {
                view = inflater.inflate(R.layout.dialog_seek_user, null);
                TextView clubisLink = (TextView) view.findViewById(R.id.clubis_link);
                // The movement method lets links inside the text respond to taps.
                clubisLink.setMovementMethod(LinkMovementMethod.getInstance());

                EditText clubis = (EditText) view.findViewById(R.id.clubis_num);
                // The filter accepts clubis values only from 0 to 1000.
                clubis.setFilters(new InputFilter[]{new InputFilterMinMax("0", "1000")});
                clubis.setText(MainActivity.seekClubis + ""); // Mostrar último valor usado

                Spinner gameTypes = (Spinner) view.findViewById(R.id.gametype);
                // Spinner positions 0 to 3 follow this order and stand for stored game types 0, 2,
                // 3 and 5.
                List<String> list = new ArrayList<String>();
                list.add( Util.getString(R.string.game_type_1));
                list.add( Util.getString(R.string.game_type_3));
                list.add( Util.getString(R.string.game_type_4));
                list.add( Util.getString(R.string.game_type_6));
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, list);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                gameTypes.setAdapter(dataAdapter);
                try {
                    // Map the stored game type (0, 2, 3, 5) to its spinner position
                    int gt = MainActivity.seekGameType;
                    // Worked mapping: 0 stays 0, 2 becomes 1, 3 becomes 2, 5 becomes 3. Any other
                    // value passes unchanged, and a failure in setSelection is caught so the
                    // dialog still builds.
                    if (gt == 2 || gt == 3) {
                        gt = gt - 1;
                    }
                    else if (gt == 5) {
                        gt = gt - 2;
                    }
                    gameTypes.setSelection(gt);
                }
                catch (Exception e) {}

                Button bRanks = (Button) view.findViewById(R.id.button_ranks);
                // The ranks dialog opens on top of this one and writes its choices to MainActivity
                // statics, which SeekDialogListener reads when the seek is sent.
                bRanks.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Display Ranks dialog
                        RanksDialog rd = new RanksDialog();
                        // Display the ranks dialog
                        rd.show(MainActivity.mainActivity.getFragmentManager(), "ranks_dialog");
                    }
                });
            }
            else {
                view = inflater.inflate(R.layout.dialog_seek, null);
            }

            EditText min = (EditText) view.findViewById(R.id.edit_min);
            // Minutes accept 1 to 120, and seconds accept 0 to 120.
            min.setFilters(new InputFilter[]{new InputFilterMinMax("1", "120")});
            min.setText(MainActivity.seekMin + ""); // Mostrar último valor usado
            EditText sec = (EditText) view.findViewById(R.id.edit_sec);
            sec.setFilters(new InputFilter[]{new InputFilterMinMax("0", "120")});
            sec.setText(MainActivity.seekSec + ""); // Mostrar último valor usado

            builder.setView(view);

            builder.setMessage(R.string.create_game)
                   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {}
                   })
                   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {}
                   });

            // Create the AlertDialog object and return it
            return builder.create();
        }
        catch(Exception e) {
            LogSystem.exception("Error onCreate SeekDialog", e);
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
        if(d != null) {
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            // Replacing the click listener stops the automatic dismiss, so an invalid seek keeps
            // the dialog open.
            positiveButton.setOnClickListener(new SeekDialogListener(d));
        }
    }

}
