/*
 * Lists tournaments and acts on a tapped entry. An entry with tipo 0 opens a dialog titled with
 * its name, and any other entry asks the server to view the game between its white and black
 * players. openTournament builds the dialog: state 1 offers three items that send the chat
 * commands "/jugar", "/baja" or "/ir" with the name, and any other state offers only "/ir". The
 * name is kept in the static tName, which the dialog title and click handlers read, so it must be
 * set before the dialog is built.
 */
package android.fragments;

import android.activities.MainActivity;
import android.adapters.TournamentsAdapter;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import b21client.Client;
import b21client.Tournament;

import com.nkdata.android.chessclient.R;

public class TournamentsFragment extends Fragment
{
	/**
	 * Static so one adapter, and its contents, is reused each time the view is recreated.
	 */
	public static TournamentsAdapter adapter;
	public static ListView tournaments;
	
	public static int tipo = 0;
	public static String tName = "";
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
		View rootView = inflater.inflate(R.layout.tab_tournaments, container, false);
		tournaments = (ListView)rootView.findViewById(R.id.list_tournaments);
		if(tournaments != null)
		{
			if(adapter == null)
			{
				adapter = new TournamentsAdapter(this.getActivity(), R.layout.raw_list_tournaments);
			}
			tournaments.setAdapter(adapter);
			tournaments.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
	            @Override
	            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) 
	            {
	            	Tournament t = (Tournament)tournaments.getItemAtPosition(position);
	            	if(t.tipo == 0)
	            	{
	            		// Stored before openTournament because the title and every command read
	            		// tName rather than a parameter.
	            		tName = t.name;
	            		AlertDialog ad = openTournament(t.state);
		            	ad.show();
	            	}
	            	else
	            	{
	            		Client.packetProducer.sendViewGame(t.white, t.black);
	            	}
	            }
			});
		}
		return rootView;
    }
	
	private final AlertDialog openTournament(int state)
	{
		// The index of each label here must match the item numbers tested in the click handler
		// below.
		final CharSequence[] openItems = {getString(R.string.tournament_1), 
				getString(R.string.tournament_2), 
				getString(R.string.tournament_3)};
		final CharSequence[] viewOnlyItems = {getString(R.string.tournament_3)};
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mainActivity);
		builder.setTitle(tName).setCancelable(false)
		.setPositiveButton(R.string.game_option_close, new DialogInterface.OnClickListener() {
			 // The dialog cannot be cancelled, so this empty-handed button or a list item is the
			 // only way to close it.
			 public void onClick(DialogInterface dialog, int id) {}
		});
		if(state == 1)
		{
			builder.setItems(openItems, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if(item == 0)
					{
						Client.packetProducer.sendChatMessage("/jugar " + tName);
					}
					else if(item == 1)
					{
						Client.packetProducer.sendChatMessage("/baja " + tName);
					}
					else if(item == 2)
					{
						Client.packetProducer.sendChatMessage("/ir " + tName);
					}
					dialog.dismiss();
				}
			});
		}
		else
		{
			builder.setItems(viewOnlyItems, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if(item == 0)
					{
						Client.packetProducer.sendChatMessage("/ir " + tName);
					}
					dialog.dismiss();
				}
			});
		}
		return builder.create();
	}
}
