/*
 * Turns Tournament items into list rows of two kinds, chosen by each item's tipo field. Items with
 * tipo 0 get a row with name, time control, time and player count, all tinted by state; other
 * items get a row with white, status and black, where each side is tinted by its own flag.
 * Inflated rows are reused through a ViewHolder kept in the view's tag. Any exception while
 * filling a row is swallowed, and whatever view exists at that point is returned.
 */
package android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import b21client.Tournament;

import com.nkdata.android.chessclient.R;

public class TournamentsAdapter extends ArrayAdapter<Tournament> {

    /**
     * Shared colours for row text: tournament rows use green and red by state, and game rows use
     * red for a flagged side.
     */
    public static int greenColor = Color.parseColor("#00AD4E");
    public static int redColor = Color.parseColor("#DE0021");

    public TournamentsAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        try {
            ViewHolder viewHolder;

            Tournament tr = getItem(position);

            // tipo 0 picks the tournament layout; every other value falls through to the game
            // layout.
            if (tr.tipo == 0) { // Tournament
                // A fresh row is inflated and its four cells are looked up once; a recycled row
                // gets its holder back from the tag.
                if (view == null) {
                    viewHolder = new ViewHolder();
                    view = LayoutInflater.from(getContext()).inflate(R.layout.raw_list_tournaments, parent, false);
                    viewHolder.tournament = (TextView) view.findViewById(R.id.TOURNAMENT_CELL);
                    viewHolder.timecontrol = (TextView) view.findViewById(R.id.TIMECONTROL_CELL);
                    viewHolder.time = (TextView) view.findViewById(R.id.TIME_CELL);
                    viewHolder.players = (TextView) view.findViewById(R.id.PLAYERS_CELL);
                    view.setTag(viewHolder);
                }
                else {
                    viewHolder = (ViewHolder) view.getTag();
                }

                viewHolder.tournament.setText(tr.name);
                viewHolder.timecontrol.setText(tr.timeControl);
                viewHolder.time.setText(tr.time);
                // The player count is turned into text before setText, so it is shown as a value
                // and not looked up as a resource.
                viewHolder.players.setText(tr.players + "");
                // state 1 gives green, state 2 gives red, and any other value stays black. For
                // example, state 2 paints all four cells red.
                int rowColor = Color.BLACK;
                if (tr.state == 1) {
                    rowColor = greenColor;
                }
                else if (tr.state == 2) {
                    rowColor = redColor;
                }
                viewHolder.tournament.setTextColor(rowColor);
                viewHolder.timecontrol.setTextColor(rowColor);
                viewHolder.time.setTextColor(rowColor);
                viewHolder.players.setTextColor(rowColor);
            }
            else {
                if (view == null) {
                    viewHolder = new ViewHolder();
                    view = LayoutInflater.from(getContext()).inflate(R.layout.raw_list_tgames, parent, false);
                    viewHolder.white = (TextView) view.findViewById(R.id.WHITE_CELL);
                    viewHolder.status = (TextView) view.findViewById(R.id.STATUS_CELL);
                    viewHolder.black = (TextView) view.findViewById(R.id.BLACK_CELL);
                    view.setTag(viewHolder);
                }
                else {
                    viewHolder = (ViewHolder) view.getTag();
                }

                viewHolder.white.setText(tr.white);
                viewHolder.status.setText(tr.status);
                viewHolder.black.setText(tr.black);

                // Each side is coloured on its own: wstate 1 makes only the white name red, and
                // bstate 1 makes only the black name red.
                int rowColor = Color.BLACK;
                if (tr.wstate == 1) {
                    rowColor = redColor;
                }
                viewHolder.white.setTextColor(rowColor);

                rowColor = Color.BLACK;
                if (tr.bstate == 1) {
                    rowColor = redColor;
                }
                viewHolder.black.setTextColor(rowColor);
            }
        }
        catch (Exception e) {
        }

        // If an exception hits before a layout is inflated for a null view, null is returned.
        return view;
    }

    /**
     * Holds the cells of both layouts; only the four or the three that belong to the inflated
     * layout are ever filled.
     */
    private static class ViewHolder {
        TextView tournament;
        TextView timecontrol;
        TextView time;
        TextView players;
        TextView white;
        TextView status;
        TextView black;
    }

}
