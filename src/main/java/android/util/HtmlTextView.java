package android.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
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
	 * Shows html as styled text. With useLocalDrawables an img tag is drawn from the app's
	 * drawable whose name is its src; without it images are not loaded and show as placeholders.
	 */
	public void setHtmlFromString(String html, boolean useLocalDrawables)
	{
		Html.ImageGetter imageGetter = null;
		if(useLocalDrawables)
		{
			imageGetter = new Html.ImageGetter()
			{
				public Drawable getDrawable(String source)
				{
					int id = getResources().getIdentifier(source, "drawable", getContext().getPackageName());
					if(id == 0)
					{
						return null;
					}
					Drawable d = getResources().getDrawable(id);
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
					return d;
				}
			};
		}
		setText(Html.fromHtml(html, imageGetter, null));
		setMovementMethod(LinkMovementMethod.getInstance());
	}
}
