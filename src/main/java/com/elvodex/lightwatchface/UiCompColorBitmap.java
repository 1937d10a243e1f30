/*
 * Tints a bitmap's visible pixels to one theme color. The constructor copies the pixels once, and
 * each setColorTheme rewrites that copy and writes it back into the same bitmap, which show draws
 * unscaled.
 */
package com.elvodex.lightwatchface;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class UiCompColorBitmap implements UiCompBase {
    Bitmap mBmp;
    int    mX, mY, mWidth, mHeight;
    int[]  mBmpColors;

    public UiCompColorBitmap(Bitmap bmp, int x, int y, int color) {
        mBmp   = bmp;
        mX     = x;
        mY     = y;
        mWidth = bmp.getWidth();
        mHeight= bmp.getHeight();

        mBmpColors = new int[mWidth*mHeight];
        bmp.getPixels(mBmpColors, 0, mWidth, 0, 0, mWidth, mHeight);


        setColorTheme(color);
    }

    @Override
    public void show(Canvas canvas) {
        canvas.drawBitmap(mBmp, mX, mY, null);
    }

    @Override
    public void setColorTheme(int color) {
        // recolor every non-transparent pixel, keeping its alpha
        int alpha;
        for(int j=0; j<mHeight;j++) {
            for (int i=0;i<mWidth;i++) {
                alpha = mBmpColors[mWidth * j + i] & 0xff000000;
                if ( alpha != 0 ) {
                    // Alpha 0x80 with color 0xFFAABBCC gives 0x80AABBCC; fully transparent pixels
                    // keep their RGB.
                    mBmpColors[mWidth * j + i] = alpha | (color & 0x00ffffff);
                }
            }
        }
        // Android's setPixels throws on an immutable bitmap.
        mBmp.setPixels(mBmpColors, 0, mWidth, 0, 0, mWidth, mHeight);
    }
}
