package android.fragments;

import android.activities.MainActivity;
import android.adapters.ChatAdapter;
import android.content.Context;
import android.dialogs.VIPDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import b21.swing.event.AbstractEvent;
import b21.swing.event.AbstractEventListener;

import b21client.ChatMessage;
import b21client.Client;

import com.nkdata.android.chessclient.R;

/* -----------------------------------------------------------------------------
 * ChatFragment.java
 * -----------------------------------------------------------------------------
 *
 * This class is the Chat panel (tab) that contains the following components:
 *
 * - A ListView with the received chat messages.
 * - A text field to introduce new messages which will be sent.
 * - A 'Send' button to send the introduced message.
 *
 * ---------------------------------------------------------------------------*/

public class ChatFragment extends Fragment implements AbstractEventListener {
    
    // Prefixes of system messages that trigger an alert or the VIP dialog.
    public static final String fr_vip = "Seuls les membres VIP";
    public static final String es_vip = "Sólo los Socios VIPs";
    public static final String en_vip = "Only vips";
    
    public static final String es_alerts[] = {"¡CORRECTO! Te has", "Te has dado de BAJA", "El Torneo", "Lo sentimos"};
    public static final String en_alerts[] = {"You have succesfully", "You have unsubscribed", "The tournament"};
    public static final String fr_alerts[] = {"Vous vous êtes inscrit", "Vous vous êtes désinscrit", "Le tournoi"};

    public static ChatAdapter adapter = null;
    private EditText textMessage;

    // UI Components 
    private static ListView messages = null;

    /* ----------------------------------------------------------------------
     * onCreateView
     * ----------------------------------------------------------------------
     * Inflates the layout from 'tab_chat.xml', adds the listener to the 'send'
     * button, and initializes the ListView with the received messages.
     * ---------------------------------------------------------------------*/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_chat, container, false);

        // Get EditText.
        textMessage = (EditText) rootView.findViewById(R.id.chatET);

        // Initialize list of messages.
        messages = (ListView) rootView.findViewById(R.id.list_messages);
        if (messages != null){
            if (adapter == null) {
                adapter = new ChatAdapter(getActivity());
            }
            messages.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            messages.setAdapter(adapter);
            messages.setSelection(adapter.getCount() - 1);
        }

        // Finally, get 'send' button and set listener.
        Button send = (Button) rootView.findViewById(R.id.button_send);
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Get text of EditText and validate it.
                String message = textMessage.getText().toString();
                if (Client.user.admin == false) {
                    message = ChatMessage.validateUserInput(message);
                }
                textMessage.setText("");  // Delete text from edit text.
                int mt = 0;        // Message type depends on the active status.
                if (Client.getActiveStatus() == 5) {
                    mt = 2;
                } else if (Client.getActiveStatus() != 0) {
                    mt = 1;
                }
                Client.packetProducer.sendMessage(message, mt);
                
                InputMethodManager inputManager = (InputMethodManager) v.getContext()
                		                           .getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(textMessage.getApplicationWindowToken(),
                                                                  InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        return rootView;
    }

    /* ----------------------------------------------------------------------
     * processAbstractEvent
     * ----------------------------------------------------------------------
     * Called when it receives a message from 'Client', because
     * ChatFragment register as an 'AbstractEventListener'.
     * ---------------------------------------------------------------------*/

    @Override
    public void processAbstractEvent(AbstractEvent event) {
    	
        if (event.getCommand().equals("ChatMessage")) {
            // Add received message to ListView of messages.
            Object [] data = (Object []) event.getData();
            // [0] : Message Type.
            // [1] : Source Nick.
            // [2] : Message.
            int mt = ((Integer) data[0]).intValue();
            String sn = (String) data[1];
            String m = (String) data[2];

            // These message types are not shown.
            if(mt == 6 ||
               mt == 9 ||
               mt == 10) {
                return;
            }

            if (mt == 11) {
            	addMessage(sn, m, mt);
            } else {
                addMessage(sn, m, mt);
                // Check system messages for alerts.
                if (sn.equals("Sistema")) {
                    for (int i = 0; (i < es_alerts.length); ++i) {
                        if (m.startsWith(es_alerts[i])) {
                            // Show alert.
                            MainActivity.alert(m);
                            if (MainActivity.selectedTab == 3) {
                                Client.packetProducer.sendTournamentListRequest(0, true, 2, 2, true);
                            }
                        }
                    }
                    if (m.startsWith(es_vip)) {
                        VIPDialog vipDialog = new VIPDialog(m);
                        vipDialog.show(MainActivity.mainActivity.getFragmentManager(), "vip_dialog");
                    }
                } else if (sn.equals("System")) {
                    for (int i = 0; (i < en_alerts.length); ++i) {
                        if (m.startsWith(en_alerts[i])) {
                            // Show alert.
                            MainActivity.alert(m);
                            if (MainActivity.selectedTab == 3) {
                                Client.packetProducer.sendTournamentListRequest(0, true, 2, 2, true);
                            }
                        }
                    }
                    if (m.startsWith(en_vip)) {
                        VIPDialog vipDialog = new VIPDialog(m);
                        vipDialog.show(MainActivity.mainActivity.getFragmentManager(), "vip_dialog");
                    }
                } else if (sn.equals("Système")) {
                    for (int i = 0; (i < fr_alerts.length); ++i) {
                        if (m.startsWith(fr_alerts[i])) {
                            // Show alert.
                            MainActivity.alert(m);
                            if (MainActivity.selectedTab == 3) {
                                Client.packetProducer.sendTournamentListRequest(0, true, 2, 2, true);
                            }
                        }
                    }
                    if (m.startsWith(fr_vip)) {
                        VIPDialog vipDialog = new VIPDialog(m);
                        vipDialog.show(MainActivity.mainActivity.getFragmentManager(), "vip_dialog");
                    }
                }
            }
        }
    }

    /* ----------------------------------------------------------------------
     * addMessage
     * ----------------------------------------------------------------------
     * Adds a new message to the message ListView, keeping at most 50
     * messages, and scrolls to the last one.
     * ---------------------------------------------------------------------*/

    public void addMessage(String sn, String m, int mt) {
        ChatMessage message = new ChatMessage(sn, m, mt);
        adapter.add(message);
        if(adapter.getCount() > 50){
            adapter.remove(adapter.getItem(0));
        }
        adapter.notifyDataSetChanged();
        if (messages != null) {
            messages.post(new Runnable() {
                public void run() {
                    messages.setSelection(adapter.getCount() - 1);
                }
            });
        }
        
    }

}
