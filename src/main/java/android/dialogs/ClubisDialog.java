package android.dialogs;

import com.nkdata.android.chessclient.R;

/**
 * Warns that a seek asks for more clubis than the user has. The caller passes the warning with
 * the balance already filled in. The seek dialog stays open so the amount can be changed. It is
 * VIPDialog's message and OK button under the clubis title.
 */
public class ClubisDialog extends VIPDialog {

    public ClubisDialog() {
        title = R.string.clubis;
    }

    public ClubisDialog(String message) {
        super(message);
        title = R.string.clubis;
    }
}
