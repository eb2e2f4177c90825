/*
 * Line-by-line Canvas printing: initLinePrint first, then printNextLine between left and right at
 * y until isFinished.
 */
package b21db.util;

import android.graphics.Canvas;

public abstract interface LinePrintable
{
    public abstract void initLinePrint();
    public abstract boolean printNextLine(Canvas canvas, int left, int right, int y, boolean justify);
    public abstract boolean isFinished();
}
