package android.fragments;

import android.activities.MainActivity;
import android.adapters.EventsAdapter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import b21client.Client;
import b21client.EventListRecord;

import com.nkdata.android.chessclient.R;

/* -----------------------------------------------------------------------------
 * EventsFragment.java
 * ---------------------------------------------------------------------------*/

/**
 * This class is the Events panel (tab) that contains a ListView with the list 
 * of events in server.
 *  
 */

public class EventsFragment extends Fragment {

	// UI Components 
	ListView events; 

	public static EventsAdapter adapter = null;

	// ----------------------------------------------------------------------
	// onCreateView
	// ----------------------------------------------------------------------

	/**
	 * Initialize the ListView of events and set a listener for OnItemClick, 
	 * in order to ask the server to open the selected event. The answer
	 * (OpenEvent or OpenEventFailed) hides the info shown meanwhile.
	 * 
	 * @param inflater           Layout inflater.
	 * @param container          View group.
	 * @param savedInstanceState Saved Instance state bundle.
	 * @return                   View of this Fragment.
	 */
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.tab_events, container, false); 
		events = (ListView) rootView.findViewById(R.id.list_events);

		if (events != null){

			if (adapter == null) {
				adapter = new EventsAdapter(getActivity());
			}
			events.setAdapter(adapter);
			
			events.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					EventListRecord elr = (EventListRecord) events.getItemAtPosition(position);

					// Request to open the selected event to server
					MainActivity.showInfo(getString(R.string.event_opening));
					Client.packetProducer.sendViewEvent(elr.uid);
				}
			});
		}
		return rootView;
	}
}
