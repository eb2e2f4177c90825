/*
 * Static helpers with no state of their own. They escape text to and from backslash-u form, parse
 * locales, hash and hex-encode strings, and turn the current user's ratings, result codes and
 * country codes into numbers or localized text, reading Client.user and MainActivity's resources.
 */
package b21.util;

import android.activities.MainActivity;

import b21client.Client;

import com.nkdata.android.chessclient.R;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.security.MessageDigest;
import java.util.Locale;

public class Util {

    final public static String unicode2String(String src) {
        CharArrayReader cr = new CharArrayReader(src.toCharArray());
        CharArrayWriter cw = new CharArrayWriter();
        try {
            char c = (char) cr.read();
            while (c != 0xffff) {
                if (c == '\\') {
                    c = (char) cr.read();
                    if (c == '\\') {
                        cw.write(c);
                        c = (char) cr.read();
                    } else if (c == 'u') {
                        c = (char) cr.read();
                        StringBuffer sb = new StringBuffer();
                        while (((c >= '0') && (c <= '9'))
                                || ((c >= 'A') && (c <= 'F'))
                                || ((c >= 'a') && (c <= 'f'))) {
                            sb.append(c);
                            c = (char) cr.read();
                        }
                        // With no hex digits parseInt throws and the method returns null; cw.write
                        // keeps only the low 16 bits of n.
                        int n = Integer.parseInt(sb.toString(), 16);
                        cw.write(n);
                    } else return null;
                } else {
                    cw.write(c);
                    c = (char) cr.read();
                }
            }
            return cw.toString();
        } catch (Exception e) {
            return null;
        }
    }

    final public static String string2Unicode(String s) {
        String escaped = null;
        try {
            StringBuffer res = new StringBuffer();
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                int n = ch;
                // Backslashes are doubled so unicode2String can tell them apart from escapes.
                if (ch == '\\') {
                    res.append("\\\\");
                    continue;
                } else if (n <= 127) {
                    res.append(ch);
                    continue;
                }
                String hex = Integer.toHexString(n);
                if (hex.length() == 1) hex = "000" + hex;
                else if (hex.length() == 2) hex = "00" + hex;
                else if (hex.length() == 3) hex = "0" + hex;
                res.append("\\u" + hex);
            }
            escaped = res.toString();
        } catch (Exception e) {
        }
        return escaped;
    }

    /**
     * Null or empty gives the default locale, "fr" a language-only locale, and "en_US" language en
     * with country US. Only the first underscore splits, so "a_b_c" has country "b_c".
     */
    final public static Locale getLocale(String localeString) {
        Locale locale;
        if (localeString == null || localeString.equals(""))
            locale = Locale.getDefault();
        else if (localeString.indexOf('_') < 0)
            locale = new Locale(localeString);
        else {
            String la = localeString.substring(0, localeString.indexOf('_'));
            String co = localeString.substring(localeString.indexOf('_') + 1);
            locale = new Locale(la, co);
        }
        return locale;
    }

    /**
     * Returns null if the algorithm is unknown.
     */
    final public static byte[] getChecksum(byte[] buf, String algorithm) {
        byte[] bs = null;
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            bs = md.digest(buf);
        } catch (Exception e) {
        }
        return bs;
    }

    private final static char[] hexChar
            = {'0', '1', '2', '3', '4', '5', '6', '7', '8',
            '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * High nibble first, in lowercase: 0x3C gives "3c".
     */
    final public static String toHexString(byte[] b) {
        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            sb.append(hexChar[(b[i] & 0xf0) >>> 4]);
            sb.append(hexChar[b[i] & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * Returns null on any failure, including an unknown algorithm, since getChecksum's null then
     * makes toHexString throw.
     */
    final public static String getStringChecksum(String string,
                                                 String alg) {
        String s = null;
        try {
            byte[] buf = string.getBytes("UTF8");
            s = toHexString(getChecksum(buf, alg));
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Case-insensitive prefix test; a null nickname throws.
     */
    public static boolean isGuestNick(String nickname) {
        String n = nickname.toLowerCase();
        return (n.startsWith("guest") || n.startsWith("invitado"));
    }

    /**
     * Game type codes 0 to 5 select a rating field of Client.user; any other code throws.
     */
    public static int returnUserRating(int gameType) {
        int rating;
        switch (gameType) {
            case 0:
                rating = Client.user.rating;
                break;
            case 1:
                rating = Client.user.blindRating;
                break;
            case 2:
                rating = Client.user.looserRating;
                break;
            case 3:
                rating = Client.user.randomRating;
                break;
            case 4:
                rating = Client.user.wildRating;
                break;
            case 5:
                rating = Client.user.atomicRating;
                break;
            default:
                throw new RuntimeException("Gametype not supported: " + gameType);
        }
        return rating;
    }
    /**
     * Upper bounds are inclusive: 1400 gives rank 1, 1401 gives 2, 2600 gives 7, and anything
     * above 2600 gives 8.
     */
    public static int returnRank(int rating) {
        int rank;
        if (rating <= 1400)
            rank = 1;
        else if (rating <= 1600)
            rank = 2;
        else if (rating <= 1800)
            rank = 3;
        else if (rating <= 2000)
            rank = 4;
        else if (rating <= 2200)
            rank = 5;
        else if (rating <= 2400)
            rank = 6;
        else if (rating <= 2600)
            rank = 7;
        else rank = 8;
        return rank;
    }

    /**
     * Maps the default locale's language: en to 1, pt to 2, ru to 4, fr to 5, and any other
     * language to 0.
     */
    public static int getLanguageCode(){
        int res=0;
        try{
            final String lang = Locale.getDefault().getLanguage();
            if("en".equals(lang))
                res=1;
            else if("pt".equals(lang))
                res=2;
            else if("ru".equals(lang))
                res=4;
            else if("fr".equals(lang))
                res=5;
        }
        catch(Exception e){}
        return res;
    }

    /**
     * Each result code picks a score prefix and one or two localized strings. Codes 1 to 4 and 9
     * keep the 1/2 prefix, 10 and 13 clear it so the text starts with a space, 19 joins two
     * strings with no score, and an unknown code returns just 1/2. Example: 7 gives 0-1, a space
     * and game_result_2.
     */
    public static String getResult(int result) {
        String sres="1/2";
        String s;
        if (result == 5) {
            sres = "0-1";
            s=sres+" "+getString(R.string.game_result_1);
        } else if (result == 6) {
            sres = "1-0";
            s=sres+" "+getString(R.string.game_result_1);
        } else if (result == 7) {
            sres = "0-1";
            s=sres+" "+getString(R.string.game_result_2);
        } else if (result == 8) {
            sres = "1-0";
            s=sres+" "+getString(R.string.game_result_2);
        } else if (result == 1)
            s=sres+" "+getString(R.string.game_result_3);
        else if (result == 2) {
            s=sres+" "+getString(R.string.game_result_4);
        } else if (result == 3) {
            s=sres+" "+getString(R.string.game_result_5);
        } else if (result == 4) {
            s=sres+" "+getString(R.string.game_result_6);
        } else if (result == 9) {
            s=sres+" "+getString(R.string.game_result_7);
        } else if (result == 10) {
            sres="";
            s=sres+" "+getString(R.string.game_result_8);
        } else if (result == 11) {
            sres="1-0";
            s=sres+" "+getString(R.string.game_result_9);
        } else if (result == 12) {
            sres="0-1";
            s=sres+" "+getString(R.string.game_result_9);
        } else if (result == 13) {
            sres="";
            s=sres+" "+getString(R.string.game_result_10);
        } else if (result == 14) {
            sres="1-0";
            s=sres+" "+getString(R.string.game_result_11);
        } else if (result == 15) {
            sres="0-1";
            s=sres+" "+getString(R.string.game_result_11);
        } else if (result == 20) {
            sres="1-0";
            s=sres+" "+getString(R.string.game_result_12);
        } else if (result == 21) {
            sres="0-1";
            s=sres+" "+getString(R.string.game_result_12);
        } else if (result == 16) {
            sres="1-0";
            s=sres+" "+getString(R.string.game_result_13);
        } else if (result == 17) {
            sres="0-1";
            s=sres+" "+getString(R.string.game_result_13);
        } else if (result == 18) {
            sres="1/2";
            s=sres+" "+getString(R.string.game_result_13);
        } else if (result == 19) {
            s=getString(R.string.game_result_8)+" "+getString(R.string.game_result_13);
        } else {
            s=sres;
        }
        return s;
    }

    /**
     * Returns an empty string if the pager adapter lookup throws.
     */
    public static String getString(int resId){
        String s="";
        try{
            s=MainActivity.mainPagerAdapter.getString(resId);
        }
        catch(Exception e){;}

        return s;
    }

    /**
     * Looks up a string resource named by the code; an id of 0 means none exists and gives an
     * empty string. Names over 17 characters are cut to 17 plus "...", so a result never exceeds
     * 20 characters.
     */
    public static String getCountry(String code){
        int id=MainActivity.mainActivity.getResources().getIdentifier(code,"string", MainActivity.mainActivity.getPackageName());
        String s;
        if(id==0)
            s="";
        else
            s=MainActivity.mainPagerAdapter.getString(id);
        return ((s.length()>17)?(s.substring(0,17)+"..."):s);
    }
}
