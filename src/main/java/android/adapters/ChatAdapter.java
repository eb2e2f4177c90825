/*
 * Turns ChatMessage items into list rows that each hold one HtmlTextView, building one HTML string
 * per message from the bold nickname and the text. A row view is inflated once and then reused
 * through a ViewHolder stored as the view's tag. Message types 3, 4 and 5 are wrapped in their own
 * font color, and type 5 also gets the bold chat_private label in front. Any other type is shown
 * without a wrapper.
 */
package android.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.HtmlTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import b21.util.Util;

import b21client.ChatMessage;

import com.nkdata.android.chessclient.R;

public class ChatAdapter extends ArrayAdapter<ChatMessage> {

	public ChatAdapter(Context context) {
		super(context, R.layout.raw_chat);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ChatMessage chatitem = getItem(position);
		
		ViewHolder viewHolder;
		if(convertView == null) {
			viewHolder = new ViewHolder();
			
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.raw_chat, parent, false);
			viewHolder.message = (HtmlTextView) convertView.findViewById(R.id.MESSAGE_CELL);
			
			convertView.setTag(viewHolder);
			
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// The nickname is HTML-escaped so its characters show as typed; a null one is shown as the
		// word "null". The text is already HTML, made by ChatMessage.
		String message = "<b>" + htmlText(chatitem.nickname) + "</b>: " + chatitem.message;
		// Each type wraps the whole string built above, so the bold nickname stays inside the
		// color.
		if (chatitem.messageType == 3) {
			message = "<font color=\"#145E91\">" + message + "</font>";
		}
		else if (chatitem.messageType == 4) {
			message = "<font color=\"#004000\">" + message + "</font>";
		}
		else if (chatitem.messageType == 5) {
			message = "<font color=\"#005A00\"><b>" + Util.getString(R.string.chat_private) + "</b> " + message + "</font>";
		}
		
		viewHolder.message.setHtmlFromString(message, false);
		
		return convertView;
	}

	/**
	 * TextUtils.htmlEncode replaces characters such as <, >, & and quotes with entities, so a
	 * nickname cannot add markup.
	 */
	private static String htmlText(String text) {
		return text == null ? "null" : TextUtils.htmlEncode(text);
	}

	private static class ViewHolder {
		HtmlTextView message;
	}
}
