/*
 * Seeks tab: inflates a list, fills it through a SimpleAdapter with two fixed rows of nickname,
 * rating and time control, and opens PlayActivity when any row is tapped. Each row is a map whose
 * keys must match the names in the adapter's from-array, or that cell stays empty.
 */
package fragments;

import android.activities.PlayActivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.nkdata.android.chessclient.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ListView of seeks tab.
 */
public class SeeksFragment extends Fragment
{
    ListView seeks;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.tab_seeks, container, false);
        
        seeks = (ListView)rootView.findViewById(R.id.list_seeks);
        
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> firstRow = new HashMap<String, String>();
        firstRow.put("nickname", "Kasparov");
        firstRow.put("rating", "2800");
        firstRow.put("time", "5/0");
        rows.add(firstRow);
        HashMap<String, String> secondRow = new HashMap<String, String>();
        secondRow.put("nickname", "Shirov");
        secondRow.put("rating", "2678");
        secondRow.put("time", "1/1");
        rows.add(secondRow);
        
        // If the layout has no list_seeks view, findViewById returns null and the tab shows
        // without rows or click handling.
        if (seeks != null)
        {
            // Keys and view ids are paired by position: nickname goes to NICKNAME_CELL, rating to
            // RATING_CELL and time to TIME_CELL, each inside a raw_list_seeks row.
            SimpleAdapter adapter = new SimpleAdapter(getActivity(),
                    rows,
                    R.layout.raw_list_seeks, 
                    new String[] {"nickname", "rating", "time"}, 
                    new int[] {R.id.NICKNAME_CELL, R.id.RATING_CELL, R.id.TIME_CELL});
            
            seeks.setAdapter(adapter);
            seeks.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id)
            {
            
              // Position and id are not passed on, so every row starts the same activity with no
              // extras.
              Intent intent = new Intent(getActivity(), PlayActivity.class);
              startActivity(intent);

            }
            });

        }
        
        return rootView;
    }
}
