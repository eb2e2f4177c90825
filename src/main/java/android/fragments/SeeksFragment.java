/*
 * Shows the list of open game challenges (Reto objects) and keeps it in step with server events.
 * onCreateView inflates the tab, binds the list to a static adapter that is created once and
 * reused by later instances, and sets seeksCreated. A tap on a disabled challenge shows the first
 * matching reason it cannot be taken, and a tap on an enabled one either opens the restriction
 * window or sends a play request. processAbstractEvent replaces, adds or removes entries, skips
 * game types 1 and 4, and re-sorts after each change. It uses the static adapter, so onCreateView
 * must have run first.
 */
package android.fragments;

import android.activities.MainActivity;
import android.adapters.SeeksAdapter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import b21.swing.event.AbstractEvent;
import b21.swing.event.AbstractEventListener;
import b21.util.Util;

import b21client.Client;
import b21client.Reto;

import com.nkdata.android.chessclient.R;

import java.util.ArrayList;

public class SeeksFragment extends Fragment implements AbstractEventListener
{
	/**
	 * Static so the list contents outlive the view and are shared by every instance of this
	 * fragment.
	 */
	public static SeeksAdapter adapter;
	public static ListView seeks;
	public static boolean seeksCreated = false;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
		View rootView = inflater.inflate(R.layout.tab_seeks, container, false);
		seeks = (ListView)rootView.findViewById(R.id.list_seeks);
		if(seeks != null)
		{
			if(adapter == null)
			{
				adapter = new SeeksAdapter(this.getActivity());
			}
			seeks.setAdapter(adapter);
			seeks.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
	            @Override
	            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) 
	            {
	            	Reto reto = (Reto)seeks.getItemAtPosition(position);
	            	// The checks run in order and only the first match shows a message, so a
	            	// computer account on a VIP-only, no-computers seek sees message 1, not
	            	// message 2.
	            	if(reto.disabled)
	            	{
	            		if(Client.user.computer && reto.noComputers)
	            		{
	            			MainActivity.alert(Util.getString(R.string.seek_message_1));
	            		}
	            		else if(!Client.user.vip && reto.onlyVip)
	            		{
	            			MainActivity.alert(Util.getString(R.string.seek_message_2));
	            		}
	            		else if((MainActivity.connectionState == MainActivity.ConnectionState.CONNECTED_AS_GUEST) && !reto.guest)
	            		{
	            			MainActivity.alert(Util.getString(R.string.seek_message_3));
	            		}
	            		else if(reto.clubis > Client.user.clubis)
	            		{
	            			String warning = Util.getString(R.string.seek_message_4);
	            			// The "{0}" placeholder becomes the user's own clubis count, so a user
	            			// with 12 sees 12 in the warning.
	            			MainActivity.alert(warning.replace("{0}", ""+Client.user.clubis));
	            		}
	            		else if((Client.user.restriction != 1) || reto.clubis != 0)
	            		{
	            			MainActivity.alert(Util.getString(R.string.seek_message_5));
	            		}
	            	}
	            	else
	            	{
	            		// A restricted user tapping a seek with clubis 0 gets the restriction
	            		// window instead of a request.
	            		if(Client.user.restriction == 1 && reto.clubis == 0)
	            		{
	            			MainActivity.showRestrictionWindow();
	            		}
	            		else if(!Client.user.nickname.equals(reto.nickname))
	            		{
	            			Client.packetProducer.sendPlayRequest(reto);
	            		}
	            	}
	            }
			});
		}
		seeksCreated = true;
		return rootView;
    }

	@SuppressWarnings("rawtypes")
	@Override
	public void processAbstractEvent(AbstractEvent e) 
	{
		if(e.getCommand().equals("ReadSeeks"))
		{
			ArrayList seekList = (ArrayList)e.getData();
			// A full list replaces everything, so the old entries are dropped before the new ones
			// are filtered in.
			adapter.clear();
			for(int i = 0; i < seekList.size(); i++)
			{
				Reto reto = (Reto)seekList.get(i);
				// Game types 1 and 4 are not listed
				if(reto.gameType != 1 && reto.gameType != 4)
				{
					adapter.add(reto);
				}
			}
			adapter.sort(SeeksAdapter.seeksComparator);
			adapter.notifyDataSetChanged();
		}
		else if(e.getCommand().equals("ReadSeek"))
		{
			Reto reto = (Reto)e.getData();
			if(reto.gameType != 1 && reto.gameType != 4)
			{
				adapter.add(reto);
				adapter.sort(SeeksAdapter.seeksComparator);
				adapter.notifyDataSetChanged();
			}
		}
		else if(e.getCommand().equals("RemoveSeek"))
		{
			String nickname = (String)e.getData();
			// Matches are gathered first and removed afterwards, because removing while walking by
			// index would shift later items down and skip the one after each removal.
			ArrayList<Reto> toRemove = new ArrayList<Reto>();
			for(int i = 0; i < adapter.getCount(); i++)
			{
				Reto r = adapter.getItem(i);
				if(nickname.equals(r.nickname))
				{
					toRemove.add(r);
				}
			}
			for(Reto element:toRemove)
			{
				adapter.remove(element);
			}
			adapter.sort(SeeksAdapter.seeksComparator);
			adapter.notifyDataSetChanged();
		}
	}
}
