/*
 * Shows EventGameRecord items in one of two row layouts, chosen by boardType. Type 0 is a game row
 * with id, white, result, black and a game icon, coloured blue when there are new moves. Any other
 * value is a title row that shows only the title in the white cell and hides the rest. Row views
 * are recycled through a ViewHolder, so each branch sets visibility and colour explicitly, which
 * keeps a row reused from the other form from showing stale cells.
 */
package android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import b21client.EventGameRecord;

import com.nkdata.android.chessclient.R;

public class EventGamesAdapter extends ArrayAdapter<EventGameRecord> {

	public EventGamesAdapter(Context context) {
		super(context, R.layout.raw_list_event_games);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final EventGameRecord egr = getItem(position);
		
		ViewHolder viewHolder;
		if(convertView == null) {
			viewHolder = new ViewHolder();
			
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.raw_list_event_games, parent, false);
			viewHolder.gameIcon = (ImageView) convertView.findViewById(R.id.GAME_ICON);
			viewHolder.id = (TextView) convertView.findViewById(R.id.ID_CELL);
			viewHolder.white = (TextView) convertView.findViewById(R.id.WHITE_NICKNAME_CELL);
			viewHolder.result = (TextView) convertView.findViewById(R.id.RESULT_CELL);
			viewHolder.black = (TextView) convertView.findViewById(R.id.BLACK_NICKNAME_CELL);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		if (egr.boardType == 0) {
			// Appending an empty string turns the numeric id into text, because setText with an
			// int would be read as a resource id.
			viewHolder.id.setText(egr.id+"");
			viewHolder.white.setText(egr.white);
			viewHolder.result.setText(egr.result);
			viewHolder.black.setText(egr.black);
			// gameType 0 to 5 each pick an icon. Any other value sets no image, so a recycled row
			// keeps the icon it showed before.
			if (egr.gameType == 0) {
				viewHolder.gameIcon.setImageResource(R.drawable.classicgame);
			} else if (egr.gameType == 1) {
				viewHolder.gameIcon.setImageResource(R.drawable.blindgame);
			} else if (egr.gameType == 2) {
				viewHolder.gameIcon.setImageResource(R.drawable.loosergame);
			} else if (egr.gameType == 3) {
				viewHolder.gameIcon.setImageResource(R.drawable.randomgame);
			} else if (egr.gameType == 4) {
				viewHolder.gameIcon.setImageResource(R.drawable.wildgame);
			} else if (egr.gameType == 5) {
				viewHolder.gameIcon.setImageResource(R.drawable.atomicgame);
			}
			viewHolder.result.setVisibility(View.VISIBLE);
			viewHolder.black.setVisibility(View.VISIBLE);
			viewHolder.gameIcon.setVisibility(View.VISIBLE);
			viewHolder.id.setVisibility(View.VISIBLE);
			// The colour is set on every bind, black by default and blue when newMoves is true, so
			// a reused row never keeps an old colour.
			int rowColor = Color.BLACK;
			if (egr.newMoves) rowColor = Color.BLUE;
			viewHolder.white.setTextColor(rowColor);
			viewHolder.result.setTextColor(rowColor);
			viewHolder.black.setTextColor(rowColor);
			viewHolder.id.setTextColor(rowColor);
		}
		else {
			// The cells of the other form are hidden, not cleared. The white cell is reset to
			// black so a blue colour from an earlier game row does not carry over.
			viewHolder.white.setText(egr.title);
			viewHolder.result.setVisibility(View.GONE);
			viewHolder.black.setVisibility(View.GONE);
			viewHolder.gameIcon.setVisibility(View.GONE);
			viewHolder.id.setVisibility(View.GONE);
			viewHolder.white.setTextColor(Color.BLACK);
		}
		
		return convertView;
	}

	private static class ViewHolder {
		ImageView gameIcon;
		TextView id;
		TextView white;
		TextView result;
		TextView black;
	}
}
