/*
 * Lists Reto items as rows with nickname, rating, min/sec time, an optional clubis count and icon,
 * a game type label and icon, and grey text for disabled items. It also exposes a comparator
 * through a static field so that callers can sort the items in the order given on SeeksComparator.
 * Row views are reused through a ViewHolder, so every bind sets each text, visibility and colour
 * again.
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

import b21.util.Util;

import b21client.Reto;

import com.nkdata.android.chessclient.R;

import java.util.Comparator;

public class SeeksAdapter extends ArrayAdapter<Reto> {

	/**
	 * Sort order: enabled before disabled, then by min, then by sec, then by rating, each
	 * ascending. When min, sec and rating are all equal, the result is 0.
	 */
	private static class SeeksComparator implements Comparator<Reto> {
		@Override
		public int compare(Reto lhs, Reto rhs) {
			// Every branch assigns result, so the starting 1 is always replaced. Two items that
			// are both enabled or both disabled are compared by min. Example: min 5, sec 0 against
			// min 5, sec 2 gives -1. A disabled item against an enabled one gives 1 whatever their
			// times are.
			int result = 1;
			if (!lhs.disabled && rhs.disabled) result = -1;
			else if (lhs.disabled && !rhs.disabled) result = 1;
			else if (lhs.min < rhs.min) result = -1;
			else if (lhs.min == rhs.min) {
				if (lhs.sec < rhs.sec) result = -1;
				else if (lhs.sec == rhs.sec) {
					if (lhs.rating < rhs.rating) result = -1;
					else if (lhs.rating == rhs.rating) result = 0;
					else result = 1;
				}
				else result = 1;
			}
			else result = 1;
			return result;
		}
	}
	
	/**
	 * Null until the first SeeksAdapter is built. Each new adapter replaces it with a fresh
	 * comparator that sorts the same way.
	 */
	public static SeeksComparator seeksComparator = null;
	/**
	 * These colours are static, so a change affects rows bound afterwards in every SeeksAdapter.
	 */
	public static int disabledColor = android.graphics.Color.GRAY;
	public static int enabledColor = android.graphics.Color.BLACK;

	public SeeksAdapter(Context context) {
		super(context, R.layout.raw_list_seeks);
		seeksComparator = new SeeksComparator();		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Reto reto = getItem(position);
		
		ViewHolder viewHolder;
		if(convertView == null) {
			viewHolder = new ViewHolder();
			
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.raw_list_seeks, parent, false);
			viewHolder.nickname = (TextView) convertView.findViewById(R.id.NICKNAME_CELL);
			viewHolder.rating = (TextView) convertView.findViewById(R.id.RATING_CELL);
			viewHolder.time = (TextView) convertView.findViewById(R.id.TIME_CELL);
			viewHolder.gametype = (TextView) convertView.findViewById(R.id.GAMETYPE_CELL);
			viewHolder.clubis = (TextView) convertView.findViewById(R.id.CLUBIS_CELL);
			viewHolder.gameIcon = (ImageView) convertView.findViewById(R.id.GAME_ICON);
			viewHolder.clubisIcon = (ImageView) convertView.findViewById(R.id.CLUBIS_ICON);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.nickname.setText(reto.nickname);
		// The empty string turns the int into text. Passing the int alone to setText would treat
		// it as a resource id.
		viewHolder.rating.setText(reto.rating+"");
		viewHolder.time.setText(reto.min + "/" + reto.sec);
		// With clubis 3 the icon is shown and the text is "3 " followed by the clubis string. With
		// zero or a negative count the icon is hidden and the text is emptied, so a recycled row
		// does not keep an old count.
		if (reto.clubis > 0) {
			viewHolder.clubisIcon.setVisibility(View.VISIBLE);
			viewHolder.clubis.setText(reto.clubis+" "+Util.getString(R.string.clubis));
		}
		else {
			viewHolder.clubisIcon.setVisibility(View.GONE);
			viewHolder.clubis.setText("");
		}
		viewHolder.gametype.setTypeface(null, Typeface.ITALIC);
		viewHolder.clubis.setTypeface(null, Typeface.ITALIC);
		// gameType 0 to 5 map to the icons and to game_type_1 to game_type_6. When withRating is
		// false, game_options_1 is added after a space. Any other type leaves the previous icon
		// and label on a reused row.
		if (reto.gameType == 0) {
			viewHolder.gameIcon.setImageResource(R.drawable.classicgame);
			if (reto.withRating) 
				viewHolder.gametype.setText(R.string.game_type_1);
			else 
				viewHolder.gametype.setText(Util.getString(R.string.game_type_1) + " " + Util.getString(R.string.game_options_1));
		} else if (reto.gameType == 1) {
			viewHolder.gameIcon.setImageResource(R.drawable.blindgame);
			if (reto.withRating) 
				viewHolder.gametype.setText(R.string.game_type_2);
			else 
				viewHolder.gametype.setText(Util.getString(R.string.game_type_2) + " " + Util.getString(R.string.game_options_1));
		} else if (reto.gameType == 2) {
			viewHolder.gameIcon.setImageResource(R.drawable.loosergame);
			if (reto.withRating) 
				viewHolder.gametype.setText(R.string.game_type_3);
			else 
				viewHolder.gametype.setText(Util.getString(R.string.game_type_3) + " " + Util.getString(R.string.game_options_1));
		} else if (reto.gameType == 3) {
			viewHolder.gameIcon.setImageResource(R.drawable.randomgame);
			if (reto.withRating) 
				viewHolder.gametype.setText(R.string.game_type_4);
			else 
				viewHolder.gametype.setText(Util.getString(R.string.game_type_4) + " " + Util.getString(R.string.game_options_1));
		} else if (reto.gameType == 4) {
			viewHolder.gameIcon.setImageResource(R.drawable.wildgame);
			if (reto.withRating) 
				viewHolder.gametype.setText(R.string.game_type_5);
			else 
				viewHolder.gametype.setText(Util.getString(R.string.game_type_5) + " " + Util.getString(R.string.game_options_1));
		} else if (reto.gameType == 5) {
			viewHolder.gameIcon.setImageResource(R.drawable.atomicgame);
			if (reto.withRating) 
				viewHolder.gametype.setText(R.string.game_type_6);
			else 
				viewHolder.gametype.setText(Util.getString(R.string.game_type_6) + " " + Util.getString(R.string.game_options_1));
		}
		
		// Only the five text cells are greyed for a disabled item. The game icon and clubis icon
		// keep their normal look.
		if (reto.disabled) {
			viewHolder.nickname.setTextColor(disabledColor);
			viewHolder.rating.setTextColor(disabledColor);
			viewHolder.clubis.setTextColor(disabledColor);
			viewHolder.time.setTextColor(disabledColor);
			viewHolder.gametype.setTextColor(disabledColor);
		}
		else {
			viewHolder.nickname.setTextColor(enabledColor);
			viewHolder.rating.setTextColor(enabledColor);
			viewHolder.clubis.setTextColor(enabledColor);
			viewHolder.time.setTextColor(enabledColor);
			viewHolder.gametype.setTextColor(enabledColor);
		}
		
		return convertView;
	}

	private static class ViewHolder {
		TextView nickname;
		TextView rating;
		TextView time;
		TextView gametype;
		TextView clubis;
		ImageView gameIcon, clubisIcon;
	}
}
