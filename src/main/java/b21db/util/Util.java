/*
 * Static helpers for game records: today's date as year.month.day, a mapping from piece letters to
 * display letters, and an image address built from a counter.
 */
package b21db.util;

import java.text.NumberFormat;
import java.util.Calendar;

public class Util {
    static final String FIG_TXT = "KQRBN";
    static String[] FIG_LOCALE = {"K", "Q", "R", "B", "N"};

    /** Devuelve la fecha actual en formato AAAA.MM.DD
     * @return String formato partida
     */
    public static String currentPgnDate(){
        Calendar cl = Calendar.getInstance();
        String date = "";
        String year, month, day;

        // Pad with zeros, then keep the last digits: year 987 becomes 0000987, and substring keeps
        // 0987; Calendar months start at zero, hence the plus one.
        year = "0000" + cl.get(Calendar.YEAR);
        date += year.substring(year.length()-4, year.length()) + ".";
        month = "00" + (cl.get(Calendar.MONTH)+1);
        date += month.substring(month.length()-2, month.length()) + ".";
        day = "00" + cl.get(Calendar.DAY_OF_MONTH);
        date += day.substring(day.length()-2, day.length());
        return date;
    }

    public static String getLocaleFigure(String fig)
    {
    	// fig must be empty or one of K, Q, R, B, N; any other letter gives index -1 and an
    	// ArrayIndexOutOfBoundsException.
    	return "".equals(fig)?"":FIG_LOCALE[FIG_TXT.indexOf(fig)];
    }

    public static String getImgUrl(int counter)
    {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumIntegerDigits(3);
        // Example: counter 12345 gives segment 345 and host digit 5, while counter 7 gives 007 and
        // 7.
        String seg = nf.format(counter%1000);

        return "http://img" + (counter%10)
            + ".images.example/"
            + seg + "/" + counter + "/";
    }

}
