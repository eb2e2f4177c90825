/*
 * Shows the event info text as HTML in a WebView that is created on each view creation and kept in
 * a static field.
 */
package android.fragments;

import android.activities.EventActivity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class InfoFragment extends Fragment {

	public static WebView infoView = null;

	/* ----------------------------------------------------------------------
	 * onCreateView
	 * ----------------------------------------------------------------------
	 * Creates a WebView and loads the event info into it as HTML.
	 * ---------------------------------------------------------------------*/

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		infoView = new WebView (container.getContext());
		// The converted text is written back to the shared info, so later calls find no newlines
		// left to replace.
		EventActivity.info = InfoFragment.updateHtml(EventActivity.info);
		infoView.loadDataWithBaseURL(null, EventActivity.info, "text/html", "UTF-8", null);

		return infoView;
	}
	public static String updateHtml(String info){
		// For example "a\nb" becomes "a<br/>b", so plain-text line breaks survive HTML rendering.
		return info.replace("\n", "<br/>");
	}
}
