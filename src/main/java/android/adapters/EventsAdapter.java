/*
 * Binds each EventListRecord to a row of raw_list_events, showing its name and time. The adapter
 * starts empty and is filled through ArrayAdapter's own add methods. getView keeps a ViewHolder in
 * each row's tag, so a row's two TextViews are looked up only when the row is first inflated and
 * are reused after that.
 */
package android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import b21client.EventListRecord;

import com.nkdata.android.chessclient.R;

/**
 * One row per event: its title and its date.
 */
public class EventsAdapter extends ArrayAdapter<EventListRecord> {

	public EventsAdapter(Context context) {
		super(context, R.layout.raw_list_events);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final EventListRecord elr = getItem(position);
		
		ViewHolder viewHolder;
		if(convertView == null) {
			viewHolder = new ViewHolder();
			
			// Inflated with the parent for layout parameters but not attached, since the ListView
			// attaches the returned row itself.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.raw_list_events, parent, false);
			viewHolder.title = (TextView) convertView.findViewById(R.id.EVENT_TITLE_CELL);
			viewHolder.date = (TextView) convertView.findViewById(R.id.EVENT_DATE_CELL);
			
			convertView.setTag(viewHolder);
		} else {
			// A recycled row always carries the holder set when it was inflated, so no lookup is
			// needed here.
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// The date arrives already formatted by Client when the list is read.
		viewHolder.title.setText(elr.name);
		viewHolder.date.setText(elr.time);
		
		return convertView;
	}

	private static class ViewHolder {
		TextView title;
		TextView date;
	}
}
