package android.fragments;

import android.adapters.GamesAdapter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import b21client.Client;
import b21client.GameListRecord;

import com.nkdata.android.chessclient.R;

/* -----------------------------------------------------------------------------
 * GamesFragment.java
 * ---------------------------------------------------------------------------*/

/**
 * This class is the Games panel (tab) that contains a ListView with the list 
 * of games in server.
 *  
 */

public class GamesFragment extends Fragment {

	// UI Components 
	ListView games; 

	public static GamesAdapter adapter = null;

	// ----------------------------------------------------------------------
	// onCreateView
	// ----------------------------------------------------------------------

	/**
	 * Initialize the ListView of games and set a listener for OnItemClick, 
	 * in order to make a request to view the selected game.
	 * 
	 * @param inflater           Layout inflater.
	 * @param container          View group.
	 * @param savedInstanceState Saved Instance state bundle.
	 * @return                   View of this Fragment.
	 */
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.tab_games, container, false); 
		games = (ListView) rootView.findViewById(R.id.list_games);

		if (games != null){

			if (adapter == null) {
				adapter = new GamesAdapter(getActivity());
			}
			games.setAdapter(adapter);
			
			games.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					GameListRecord glr = (GameListRecord) games.getItemAtPosition(position);

					// Request to view the selected game to server
					Client.packetProducer.sendViewGame(glr.white, glr.black);
				}
			});
		}
		return rootView;
	}
}
