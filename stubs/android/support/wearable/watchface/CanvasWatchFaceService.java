/*
 * Stand-in for the Wear watch-face framework (see README): only what LightWatchFace uses. On a
 * watch the system binds the service and calls the engine; here the host makes those calls.
 */
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class CanvasWatchFaceService extends WallpaperService {
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";
    public static final int TAP_TYPE_TOUCH = 0;
    public static final int TAP_TYPE_TOUCH_CANCEL = 1;
    public static final int TAP_TYPE_TAP = 2;

    /** One of the TAP_TYPE_ values. */
    public @interface TapType {
    }

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * Never attached to a system here, so it keeps the holder, the visibility and the ambient mode
     * that the host hands it, and draws on the holder itself.
     */
    public class Engine extends WallpaperService.Engine {
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private SurfaceHolder mHolder;
        private WatchFaceStyle mStyle;
        private boolean mVisible;
        private boolean mAmbient;
        private boolean mHasSurface;
        private boolean mDrawPending;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            mHolder = holder;
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            mHasSurface = true;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            mVisible = visible;
        }

        @Override
        public boolean isVisible() {
            return mVisible;
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            mAmbient = inAmbientMode;
        }

        @Override
        public boolean isInAmbientMode() {
            return mAmbient;
        }

        public void setWatchFaceStyle(WatchFaceStyle style) {
            mStyle = style;
        }

        /** Asks for one frame: calls before it is drawn give that same frame. */
        public void invalidate() {
            if (mHasSurface && !mDrawPending) {
                mDrawPending = true;
                mHandler.post(() -> {
                    mDrawPending = false;
                    Canvas canvas = mHolder.lockCanvas();
                    onDraw(canvas, mHolder.getSurfaceFrame());
                    mHolder.unlockCanvasAndPost(canvas);
                });
            }
        }

        public void onTimeTick() {
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTapCommand(@TapType int tapType, int x, int y, long eventTime) {
        }

        public void onPeekCardPositionUpdate(Rect rect) {
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }
    }
}
