/*
 * Shows an event's games in a list and, when one is tapped, prepares the event activity's board
 * page for it. The adapter is static, so it is built once and reused by later views of this
 * fragment. A tapped record with board type 1 puts its description into the info text. Any other
 * type initializes the game view at the same position in the event manager's list. Either way the
 * pager is then refreshed and moved to page 1.
 */
package android.fragments;

import android.activities.EventActivity;
import android.adapters.EventGamesAdapter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import b21.util.Util;

import b21client.EventGameRecord;
import b21client.EventManager;

import com.nkdata.android.chessclient.R;

public class EventGamesFragment extends Fragment {

	ListView games; 
	public static EventGamesAdapter adapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.tab_event_games, container, false); 
		games = (ListView) rootView.findViewById(R.id.list_event_games);
		if (games != null){
			if (adapter == null) {
				adapter = new EventGamesAdapter(getActivity());
			}
			games.setAdapter(adapter);
			games.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					EventGameRecord egr = (EventGameRecord) games.getItemAtPosition(position);
					if(egr.boardType == 1){
						// Hook info board
						EventActivity.infoSelected = true;
						EventActivity.info = egr.description;
						EventActivity.boardTitle = Util.getString(R.string.board);
						egr.newMoves = false;
					} else {
						// Hook movement board
						EventActivity.infoSelected = false;
						// The game view is found by list position, so the event manager's list
						// must keep the same order as the adapter's records.
						EventManager.GameView gv = (EventManager.GameView)EventManager.eventGames.get(position);
                        egr.newMoves = false;
						gv.init();
						// A result of "*" keeps the generic board title; any other result string
						// becomes the title.
						if(!"*".equals(egr.result)){
							EventActivity.boardTitle = egr.result;
						} else { 
							EventActivity.boardTitle = Util.getString(R.string.board);
						}
					}
					EventActivity.eventPagerAdapter.notifyDataSetChanged();
					EventActivity.mViewPager.setCurrentItem(1);
					// Only board type 0 jumps to the last move; other types that are not 1 are
					// initialized without it.
					if (egr.boardType == 0) {
						EventActivity.playFragment.selectLast();
					}
					
				}
			});
		}
		return rootView;
	}

}
