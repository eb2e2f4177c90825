/*
 * Declares tag-by-tag printing on an Android Canvas: initFormatPrint, then nextTag while
 * hasMoreTags, measuring and printing each tag, with save and restore.
 */
package b21db.util;

import android.graphics.Canvas;

public abstract interface FormatPrintable
{
    public abstract FormatPrintable initFormatPrint();
    public abstract void save();
    public abstract void restore();
    public abstract void nextTag();
    public abstract int getTagLength(Canvas canvas);
    public abstract int printTag(Canvas canvas, int tag, int x, int y);
    public abstract boolean hasMoreTags();
}
