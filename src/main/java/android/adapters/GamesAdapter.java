/*
 * Shows GameListRecord items as list rows with both players, the time control, an italic game type
 * label and an icon. Each player is shown as the nickname followed by the rating in brackets, and
 * the time as min/sec. For example, wrating 1500 gives "<white> [1500]", and min 5 with sec 3
 * gives "5/3". Row views are inflated once and reused through a ViewHolder stored in the view's
 * tag.
 */
package android.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import b21client.GameListRecord;

import com.nkdata.android.chessclient.R;

public class GamesAdapter extends ArrayAdapter<GameListRecord> {

	public GamesAdapter(Context context) {
		super(context, R.layout.raw_list_games);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final GameListRecord glr = getItem(position);
		
		ViewHolder viewHolder;
		if(convertView == null) {
			viewHolder = new ViewHolder();
			
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.raw_list_games, parent, false);
			viewHolder.whiteNickname = (TextView) convertView.findViewById(R.id.WHITE_NICKNAME_CELL);
			viewHolder.time = (TextView) convertView.findViewById(R.id.TIME_CELL);
			viewHolder.blackNickname = (TextView) convertView.findViewById(R.id.BLACK_NICKNAME_CELL);
			viewHolder.gametype = (TextView) convertView.findViewById(R.id.GAMETYPE_CELL);
			viewHolder.gameIcon = (ImageView) convertView.findViewById(R.id.GAME_ICON);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.whiteNickname.setText(glr.white + " [" + glr.wrating + "]");
		viewHolder.time.setText(glr.min + "/" + glr.sec);
		viewHolder.blackNickname.setText(glr.black + " [" + glr.brating + "]");
		// Set on every bind, so a recycled view always shows the label in italics.
		viewHolder.gametype.setTypeface(null, Typeface.ITALIC);
		// gameType 0 to 5 map to the icons and to the strings game_type_1 to game_type_6, one
		// number higher than the type. Any other value changes neither the icon nor the label, so
		// a recycled row keeps the old ones.
		if (glr.gameType == 0) {
			viewHolder.gameIcon.setImageResource(R.drawable.classicgame);
			viewHolder.gametype.setText(R.string.game_type_1);
		} else if (glr.gameType == 1) {
			viewHolder.gameIcon.setImageResource(R.drawable.blindgame);
			viewHolder.gametype.setText(R.string.game_type_2);
		} else if (glr.gameType == 2) {
			viewHolder.gameIcon.setImageResource(R.drawable.loosergame);
			viewHolder.gametype.setText(R.string.game_type_3);
		} else if (glr.gameType == 3) {
			viewHolder.gameIcon.setImageResource(R.drawable.randomgame);
			viewHolder.gametype.setText(R.string.game_type_4);
		} else if (glr.gameType == 4) {
			viewHolder.gameIcon.setImageResource(R.drawable.wildgame);
			viewHolder.gametype.setText(R.string.game_type_5);
		} else if (glr.gameType == 5) {
			viewHolder.gameIcon.setImageResource(R.drawable.atomicgame);
			viewHolder.gametype.setText(R.string.game_type_6);
		}
		
		return convertView;
	}

	private static class ViewHolder {
		TextView whiteNickname;
		TextView time;
		TextView blackNickname;
		TextView gametype;
		ImageView gameIcon;
	}
}
