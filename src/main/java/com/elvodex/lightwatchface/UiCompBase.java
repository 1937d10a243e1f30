/*
 * Contract for watch face parts that draw themselves onto a canvas and accept a theme color.
 */
package com.elvodex.lightwatchface;

import android.graphics.Canvas;

public interface UiCompBase {
    public void show(Canvas canvas);

    public void setColorTheme(int color);
}
