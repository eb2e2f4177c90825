/*
 * Holds the client's shared look-and-text constants and localized string lookup, all static. init
 * loads the resources and countries bundles once and fills the NAG annotation map; getStr and
 * getCountry then read keys from those bundles and log any miss. Call init first: until it runs,
 * the bundles are null and the map is empty. Color constants are packed ARGB ints built with
 * Android's Color.
 */
package b21db;

import android.graphics.Bitmap;
import android.graphics.Color;

import b21.util.ConcurrentCache;
import b21.util.LogSystem;

import b21db.util.ResourceLoader;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public
class Resources
{
  public static final String FONT_NAME = "Arial";
  public static final String TEXT_FONT_NAME = "Arial";
  /**
   * Color.rgb sets alpha to 255, so WHITE_COLOR equals 0xFFFFFFFF, the same value as Color.WHITE.
   */
  public static final int BLUE_COLOR = Color.rgb(130, 119, 162);
  public static final int LIGHTBLUE_COLOR = Color.rgb(242, 242, 235);
  public static final int WHITE_COLOR = Color.rgb(255, 255, 255);
  public static final int YELLOW_COLOR = Color.rgb(255, 255, 204);
  public static final int BLACK_COLOR = Color.BLACK;
  public static final int DARKGRAY_COLOR = Color.rgb(100, 103, 92);
  public static final int GRAY_COLOR = Color.rgb(192, 192, 192);
  public static final int LIGHTGRAY_COLOR = Color.rgb(215, 215, 215);
  public static final int BORDER_COLOR = Color.rgb(189, 156, 42);
  public static final int LIGHTBORDER_COLOR = Color.rgb(210, 210, 255);
  public static final int A21_COLOR = Color.rgb(0, 0, 153);
  public static final int SHERLOCK_COLOR = Color.rgb(231, 235, 247);
  public static final int PANEL_WINDOW_COLOR = Color.rgb(247, 247, 255);
  public static final int TABLE_ROW_COLOR = Color.rgb(235, 235, 245);
  public static final int CONTRAST_COLOR = Color.rgb(249, 224, 137);
  public static final int PANEL_BG_COLOR = Color.rgb(241, 240, 227);
  public static final int RED_COLOR = Color.RED;

  private static ResourceBundle res;
  private static ResourceBundle countries;
  private static Object me = new Resources();
  private static Dictionary iconCache = new ConcurrentCache(30);
  /**
   * Flipped before loading, so any later init call returns at once and the map is not refilled.
   */
  private static boolean inited = false;

  public static int SMALL_FONT_SIZE = 10;
  public static int NORMAL_FONT_SIZE = 12;
  public static int BIG_FONT_SIZE = 14;

  public static int PRINT_LINE_HEIGHT = 15;
  public static int PRINT_SPACE_WIDTH = 5;
  public static int PRINT_LEFT_BOUND = 20;
  public static int PRINT_RIGHT_BOUND = 5;
  public static int PRINT_TOP_BOUND = 15;
  public static int PRINT_BOTTOM_BOUND = 20;
  public static int PRINT_HEADER_BOUND = 20;
  public static int PRINT_GAMES_SPACE = 2;

  public static int NOTA_LINE_HEIGHT = 15;

  public static String FONT_TRANSL = "\uf07a\uf07b\uf07c\uf07d\uf07e";
  public static HashMap NOTA_NAG_ATTR = new HashMap();

  public static void init()
  {
    if(!inited)
    {
      inited = true;
      try
      {
        Resources.res = ResourceLoader.getInstance().getBundle("locale.resources", null);
        Resources.countries = ResourceLoader.getInstance().getBundle("locale.countries", null);

      } catch(MissingResourceException mre)
      {
        LogSystem.exception("resources file not found", mre);
        // Either bundle missing ends the process with status 1 instead of running on with null
        // bundles.
        System.exit(1);
      }

      // Runs only after both bundles loaded, since a missing bundle exits above.
      initNagAttr();
    }
  }

  public static String getStr(String key)
  {
    String ret;
    try
    {
      // Any failure yields null plus a log line: a missing key, or a null bundle when init has not
      // run.
      ret = Resources.res.getString(key);
    } catch(Exception e)
    {
      ret = null;
      LogSystem.event("Resource not found: "+key);
    }

    return ret;
  }

  public static String getCountry(String key)
  {
    String ret;
    try
    {
      ret = Resources.countries.getString(key);
    } catch(Exception e)
    {
      // Unlike getStr, a miss gives an empty string, so the result can be shown or concatenated
      // without a null check.
      ret = "";
      LogSystem.event("Resource not found: "+key);
    }

    return ret;
  }

  public static Bitmap getIco(String key)
  {
    return null;
  }

  private static void loadIcons()
  {
  }

  public static Bitmap getCountryIco(String key)
  {
    key = key.toUpperCase().trim();
    return null;
  }

  // Maps NAG codes to the annotation symbols shown in the notation
  private static void initNagAttr()
  {
    // Keys are Integer objects, so a lookup must pass an Integer (an autoboxed int works) to match
    // by equals.
    NOTA_NAG_ATTR.put(new Integer(1), "!");
    NOTA_NAG_ATTR.put(new Integer(2), "?");
    NOTA_NAG_ATTR.put(new Integer(3), "!!");
    NOTA_NAG_ATTR.put(new Integer(4), "??");
    NOTA_NAG_ATTR.put(new Integer(5), "!?");
    NOTA_NAG_ATTR.put(new Integer(6), "?!");

    NOTA_NAG_ATTR.put(new Integer(22), "\uf057");
    NOTA_NAG_ATTR.put(new Integer(8), "\uf05c");

    NOTA_NAG_ATTR.put(new Integer(18), "+-");
    NOTA_NAG_ATTR.put(new Integer(16), "\uf040");
    NOTA_NAG_ATTR.put(new Integer(14), "\uf042");
    NOTA_NAG_ATTR.put(new Integer(11), "=");
    NOTA_NAG_ATTR.put(new Integer(13), "\uf046");
    NOTA_NAG_ATTR.put(new Integer(15), "\uf043");
    NOTA_NAG_ATTR.put(new Integer(17), "\uf041");
    NOTA_NAG_ATTR.put(new Integer(19), "-+");

    NOTA_NAG_ATTR.put(new Integer(44), "\uf045");
    NOTA_NAG_ATTR.put(new Integer(40), "\uf04d");
    NOTA_NAG_ATTR.put(new Integer(36), "\uf04b");
    NOTA_NAG_ATTR.put(new Integer(132), "\uf04a");

    NOTA_NAG_ATTR.put(new Integer(138), "\uf058");
    NOTA_NAG_ATTR.put(new Integer(32), "\uf056");

    NOTA_NAG_ATTR.put(new Integer(146), "\uf079");
    NOTA_NAG_ATTR.put(new Integer(145), "\uf078\uf078");
    NOTA_NAG_ATTR.put(new Integer(142), "\uf055");
    NOTA_NAG_ATTR.put(new Integer(143), "\uf048");
    // Both 11 and 144 map to "=", and 8 and 141 map to the same symbol, so the map cannot be
    // inverted uniquely.
    NOTA_NAG_ATTR.put(new Integer(144), "=");
    NOTA_NAG_ATTR.put(new Integer(140), "\uf05b");
    NOTA_NAG_ATTR.put(new Integer(141), "\uf05c");
  }

  /**
   * Converts one code to a one-character string: below 32 gives a space, otherwise the low byte
   * decodes as Cp1251, and a decoding failure gives "-".
   */
  private static String code2UStr(int num)
  {
    String s;
    try
    {
      if(num < 32)
      {
        s = " ";
      }
      else
      {
        // The cast keeps only the low 8 bits: 65 gives "A", and 321 also gives "A" since 321 - 256
        // = 65.
        byte b[] = {(byte)num};
        s = new String(b, "Cp1251");
      }
    } catch(Exception e)
    {
      s = "-";
    }
    return s;
  }
}
