/*
 * Handles the login dialog's button by reading the nickname, password and remember box, then
 * starting a connection through Client. The remember flag, nickname and password are written to
 * MainActivity statics before the connection starts. An empty nickname is refused only when
 * already connected as a guest. In every other case, an existing connection is closed first and
 * the failure count is reset. Any exception is ignored.
 */
package android.dialogs;

import android.activities.MainActivity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import b21.util.Util;

import b21client.Client;

import com.nkdata.android.chessclient.R;

public class LoginDialogListener implements View.OnClickListener {

    private final AlertDialog dialog;

    public LoginDialogListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        try {
            String nickname = ((EditText) dialog.findViewById(R.id.nickname)).getText().toString().trim();
            String password = ((EditText) dialog.findViewById(R.id.password)).getText().toString().trim();
            CheckBox rememberCheckBox = ((CheckBox) dialog.findViewById(R.id.remember));
            // The remember choice is stored even when the login is then refused.
            MainActivity.remember = rememberCheckBox.isChecked();

            // An empty nickname while connected as a guest only shows an error and leaves the
            // connection as it is.
            if ("".equals(nickname)) {
                if (MainActivity.connectionState == MainActivity.ConnectionState.CONNECTED_AS_GUEST) {
                    dialog.setMessage(Util.getString(R.string.login_error_2));
                }
                else {
                    // Any live connection is dropped and the state is reset before reconnecting,
                    // so a new connection is never opened on top of an old one.
                    if (MainActivity.connectionState != MainActivity.ConnectionState.NOT_CONNECTED) {
                        // Disconnect first
                        Client.connection.disconnect();
                        MainActivity.connectionState = MainActivity.ConnectionState.NOT_CONNECTED;
                    }

                    MainActivity.nickname = nickname;
                    MainActivity.password = password;
                    dialog.setMessage(Util.getString(R.string.login_connecting));
                    Client.failedCount = 0; // Necesario reiniciar la cuenta de los intentos
                    Client.startConnection();
                }
            }
            else {
                // A non-empty nickname always reconnects: it drops any current connection, then
                // stores the credentials and starts afresh.
                if (MainActivity.connectionState != MainActivity.ConnectionState.NOT_CONNECTED) {
                    // Disconnect first
                    Client.connection.disconnect();
                    MainActivity.connectionState = MainActivity.ConnectionState.NOT_CONNECTED;
                }

                MainActivity.nickname = nickname;
                MainActivity.password = password;
                dialog.setMessage(Util.getString(R.string.login_connecting));
                Client.failedCount = 0; // Necesario reiniciar la cuenta de los intentos
                Client.startConnection();
            }
        }
        catch (Exception ignore) {}
    }
}
