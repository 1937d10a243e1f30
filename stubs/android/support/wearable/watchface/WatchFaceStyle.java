/*
 * Stand-in for the Wear watch-face framework (see README): the style that a face asks the system
 * for, with only the settings that LightWatchFace makes.
 */
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {
    public static final int PEEK_MODE_SHORT = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;
    public static final int PEEK_OPACITY_MODE_TRANSLUCENT = 1;
    public static final int PROTECT_STATUS_BAR = 1;
    public static final int PROTECT_HOTWORD_INDICATOR = 1 << 1;

    Service mService;
    int mCardPeekMode;
    int mBackgroundVisibility;
    boolean mShowSystemUiTime;
    boolean mAcceptsTapEvents;
    int mPeekOpacityMode;
    int mViewProtectionMode;

    public static class Builder {
        private final WatchFaceStyle mStyle = new WatchFaceStyle();

        public Builder(Service service) {
            mStyle.mService = service;
        }

        public Builder setCardPeekMode(int peekMode) {
            mStyle.mCardPeekMode = peekMode;
            return this;
        }

        public Builder setBackgroundVisibility(int backgroundVisibility) {
            mStyle.mBackgroundVisibility = backgroundVisibility;
            return this;
        }

        public Builder setShowSystemUiTime(boolean showSystemUiTime) {
            mStyle.mShowSystemUiTime = showSystemUiTime;
            return this;
        }

        public Builder setAcceptsTapEvents(boolean acceptsTapEvents) {
            mStyle.mAcceptsTapEvents = acceptsTapEvents;
            return this;
        }

        public Builder setPeekOpacityMode(int peekOpacityMode) {
            mStyle.mPeekOpacityMode = peekOpacityMode;
            return this;
        }

        /** Takes PROTECT_ flags, combined as bits. */
        public Builder setViewProtectionMode(int viewProtectionMode) {
            mStyle.mViewProtectionMode = viewProtectionMode;
            return this;
        }

        /**
         * Returns the builder's single object on every call, so a later setter also changes styles
         * already built; the Wear library's build makes a new style each time.
         */
        public WatchFaceStyle build() {
            return mStyle;
        }
    }
}
