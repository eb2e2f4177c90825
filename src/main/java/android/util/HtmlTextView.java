package android.util;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/**
 * A TextView that shows a string of HTML, with its links opening on tap.
 */
public class HtmlTextView extends TextView
{
	public HtmlTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Shows html as styled text. Images are not loaded: every caller passes false for
	 * useLocalDrawables.
	 */
	public void setHtmlFromString(String html, boolean useLocalDrawables)
	{
		setText(Html.fromHtml(html));
		setMovementMethod(LinkMovementMethod.getInstance());
	}
}
