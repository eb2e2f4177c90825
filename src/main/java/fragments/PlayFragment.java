/*
 * Builds the play tab: onCreateView inflates the layout, keeps references to both clocks and
 * player labels, sets the name labels, loads a flag image for each side from the app assets, and
 * shows both clocks at one minute. setRemainingTime later rewrites both clocks, but only after
 * onCreateView has run, because the TextView fields are null until then. Each flag load opens an
 * asset stream, decodes it into a Bitmap, sets it on the ImageView, and closes the stream in
 * finally.
 */
package fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nkdata.android.chessclient.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * A fragment class for the play tab.
 */
public class PlayFragment extends Fragment 
{
    private Handler handlerTimer = new Handler();
    private TextView blackClock;
    private TextView whiteClock;
    private TextView whiteInfo;
    private TextView blackInfo;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.tab_play, container, false);
        whiteClock =  (TextView)rootView.findViewById(R.id.white_clock);
        blackClock =  (TextView)rootView.findViewById(R.id.black_clock);
        whiteInfo =   (TextView)rootView.findViewById(R.id.white_info);
        whiteInfo.setText("Kasparov [2835]");
        blackInfo =   (TextView)rootView.findViewById(R.id.black_info);
        blackInfo.setText("Karpov [2705]");
        
        // Reused by both asset loads below.
        InputStream stream=null;
        
        try
        {
            ImageView whiteCountry = (ImageView) rootView.findViewById(R.id.white_country);
            stream = getActivity().getAssets().open("countries/ru.gif");
            
            Bitmap bit = BitmapFactory.decodeStream(stream);
            whiteCountry.setImageBitmap(bit);
        }
        catch (IOException e)
        {
            // A missing or unreadable asset is only logged; the view is still returned, without
            // that flag.
            e.printStackTrace();
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    // A failure on close is ignored, because by then the bitmap is already decoded
                    // or the load has already failed.
                    stream.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        try
        {
            ImageView blackCountry = (ImageView) rootView.findViewById(R.id.black_country);
            stream = getActivity().getAssets().open("countries/es.gif");
            
            Bitmap bit = BitmapFactory.decodeStream(stream);
            blackCountry.setImageBitmap(bit);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        
        // 60000 ms shows as 1:00 on both clocks.
        setRemainingTime(60000, 60000);
        
        return rootView;
    }
    
    private final String timeToString(int time)
    {
        // Milliseconds round up to whole seconds: 1 ms shows 0:01, and 61001 ms becomes 62 s, so
        // 1:02.
        int secs = (int)(Math.floor((time+999) / 1000.0));
        boolean neg = false;
        // Negative times get a leading minus, and minutes and seconds are built from the absolute
        // value; -1500 ms floors to -1 s, giving -0:01.
        if (secs < 0)
        {
            secs = -secs;
            neg = true;
        }
        int mins = secs / 60;
        secs -= (mins * 60);
        StringBuilder ret = new StringBuilder();
        if (neg)
        {
            ret.append('-');
        }
        ret.append(mins);
        ret.append(':');
        // Seconds are padded to two digits but minutes are not: 605 s shows as 10:05.
        if (secs < 10)
        {
            ret.append('0');
        }
        ret.append(secs);
        return ret.toString();
    }
    
    public void setRemainingTime(int wTime, int bTime)
    {
        // Each clock shows a symbol from the string resources, a space, and then the formatted
        // time.
        whiteClock.setText(getString(R.string.white_square_character) + " "  + timeToString(wTime));
        blackClock.setText(getString(R.string.black_square_character) + " "  + timeToString(bTime));
    }
}
