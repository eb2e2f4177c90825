package android.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps a number field within min..max: an edit is refused when the text it would leave is not
 * an integer in that range. Clearing the field is always allowed.
 */
public class InputFilterMinMax implements InputFilter
{
	private int min;
	private int max;

	public InputFilterMinMax(String min, String max)
	{
		this.min = Integer.parseInt(min);
		this.max = Integer.parseInt(max);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length());
		if(result.length() == 0)
		{
			return null;
		}
		try
		{
			int input = Integer.parseInt(result);
			if(input >= min && input <= max)
			{
				return null;
			}
		}
		catch(NumberFormatException e) {}
		// Put back what the edit would replace, so the field keeps its text.
		return dest.subSequence(dstart, dend);
	}
}
