/*
 * Draws a seconds ring of short arcs around a center, one per second; show(Canvas, int) stores the
 * count, then reuses show(Canvas).
 */
package com.elvodex.lightwatchface;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class UiCompChocBarSec implements UiCompBase {
    Paint mPaint = new Paint();
    RectF mOval;
    int mSec;

    public UiCompChocBarSec(int x, int y, int r, int size, int color) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(color);
        mPaint.setStrokeWidth(size);
        mPaint.setAntiAlias(true);
        mOval = new RectF(x-r, y-r, x+r, y+r);
        mSec = 0;
    }


    public void show(Canvas canvas, int sec) {
        mSec = sec >= 60 ? 60 : sec;
        // Zero or negative input ends up as 60, so second 0 draws the full ring.
        mSec = mSec > 0 ? sec : 60;
        show(canvas);
    }

    @Override
    public void show(Canvas canvas) {
        // one 5-degree segment per second, starting at 12 o'clock
        for (int i = 0; i < mSec; i++) {
            // Segment i starts at -90+6i degrees with a 5-degree sweep, leaving 1-degree gaps;
            // i=15 starts at 0, the 3 o'clock position.
            canvas.drawArc(mOval,  -90 + i*6, 5,  false, mPaint);
        }
    }

    @Override
    public void setColorTheme(int color) {

    }
}
