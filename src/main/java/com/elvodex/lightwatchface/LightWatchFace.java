/*
 * A Wear OS canvas watch face that shows the hour as one lit bubble among twelve around a central
 * ring, with the minutes (or the date and two battery levels) in the middle and a seconds
 * component at the rim. Engine owns all drawing state: onCreate loads colours, paints and icon
 * bitmaps, onSurfaceChanged computes the geometry once, and onDraw reads the current time and
 * battery fields on every frame. While the face is visible, two broadcast receivers track the time
 * zone and the local battery. RemoteBatteryStatus exchanges DataMap messages over the Wearable
 * MessageApi to learn the other device's level, sending each message on its own thread.
 * EngineHandler drives a redraw every second in interactive mode, and ambient mode redraws on
 * onTimeTick.
 */
package com.elvodex.lightwatchface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Hands the system an Engine; all drawing, timing and messaging happen inside that inner class.
 */
public class LightWatchFace extends CanvasWatchFaceService {
    static final String TAG = "LightWatchFace";

    /**
     * Update rate in milliseconds for interactive mode. We update once a second.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(1);

    @Override
    public Engine onCreateEngine() {
        // Each call builds a fresh Engine with its own paints, receivers and API client.
        return new Engine();
    }

    /**
     * Message id for timer ticks
     */
    private static final int MSG_UPDATE_TIME = 0;

    private static final Typeface NORMAL_TYPEFACE =
            Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

    /* Define battery stats commands */
    static final String BATT_SYNC = "sync";
    static final String BATT_GET = "get";
    static final String BATT_UPDT = "update";
    /**
     * BATT_CMD, BATT_STS and BATT_LVL are DataMap keys; BATT_SYNC, BATT_GET and BATT_UPDT are
     * values stored under the command key.
     */
    static final String BATT_CMD = "command";
    static final String BATT_STS = "status";
    static final String BATT_LVL = "level";
    /**
     * Path given to every outgoing message, and the only path onMessageReceived acts on.
     */
    static final String BATT_PREFIX = "/elvodex/light-watchface/battery";

    /**
     * Holds the layout, paints, time and battery state shared by the lifecycle callbacks and
     * onDraw; all the geometry fields stay unset until the first onSurfaceChanged.
     */
    private class Engine extends CanvasWatchFaceService.Engine  {
        int mOuterBgColor;
        int mInnerBgColorBottom;
        int mInnerBgColorTop;
        int mActiveColor;
        int mInactiveColor;
        int mIconColor;
        int mDateTextColor;
        /**
         * Centre taken from the first surface size; the tap test and the icon positions use it,
         * while onDraw centres on the bounds it is given.
         */
        int mCx, mCy;
        /**
         * Radii are fractions of half the surface width: inner ring 35%, outer gradient disc 90%,
         * each hour bubble 16.5%.
         */
        int mInnerRingRadius;
        int mOuterRingRadius;
        RectF mCenterRect;
        int mBubblesRadius;
        /**
         * Palette loaded from resources; the colour fields below hold entries picked by integer
         * resources.
         */
        int[] mDefaultColorList;
        UiCompChocBarSec mChocBarSec;
        UiCompColorBitmap mWatchBmp;
        UiCompColorBitmap mMobileBmp;
        Bitmap mWatchBattBmp, mMobileBattBmp;
        /**
         * Offsets from the face centre, index 0 at twelve o'clock and rising clockwise: bubble
         * centres, points on the inner ring where connector lines start, and offsets from a bubble
         * centre to its edge facing the centre.
         */
        Point[] mBubblesCenter;
        Point[] mBubblesLineFrom;
        Point[] mBubblesLineTo;
        Paint mPaintBgMain, mStrokePaint, mFillPaint;
        Paint mTextPaint;
        Time mTime;
        /**
         * Carries the once-per-second tick messages; see EngineHandler for why it holds the engine
         * weakly.
         */
        final Handler mUpdateTimeHandler = new EngineHandler(this);
        float mHourTextSize;
        float mMinuteTextSize;
        float mDateTextSize;
        float mBatteryTextSize;
        /**
         * These flags make register and unregister idempotent, because unregistering a receiver
         * that is not registered throws.
         */
        boolean mRegisteredTimeZoneReceiver = false;
        boolean mRegisteredBatteryReceiver = false;
        boolean mAmbient;
        boolean mLowBitAmbient;
        boolean mIsRound;
        /**
         * Set after the first onSurfaceChanged; later size changes keep the first layout.
         */
        boolean mSetupDone;
        SimpleDateFormat mNewDateFormat;
        /**
         * 1 shows the minutes in the centre, 2 shows the date, both battery icons and their
         * levels; a tap inside the inner ring toggles it and an ambient change resets it to 1.
         */
        int mDisplayMode;
        RemoteBatteryStatus mRemoteBattSts;
        boolean mHasPeekCard;
        /**
         * Peek card area, moved down 8 pixels in onPeekCardPositionUpdate; painted over only in
         * ambient mode.
         */
        Rect mPeekCardPosition;

        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Switches mTime to the zone ID carried by the broadcast, then reloads the current
                // time in that zone.
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };

        /**
         * Stores the local battery level from battery broadcasts, which onDraw shows when the
         * level is above 0.
         */
        final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                int tmpStatus;
                int tmpLevel;
                boolean tmpIsCharging;
                // Both extras default to -1 when absent, which onDraw treats as unknown and shows
                // as "--".
                tmpStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                tmpLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                // Full counts as charging, the same rule onMessageReceived uses for the remote
                // side.
                tmpIsCharging = (tmpStatus == BatteryManager.BATTERY_STATUS_CHARGING
                        || tmpStatus == BatteryManager.BATTERY_STATUS_FULL);

                // Returns early when both the derived charging flag and the level match the stored
                // ones, so mBatteryStatus is left unchanged in that case.
                if (tmpIsCharging == mBatteryIsCharging && tmpLevel == mBatteryLevel) {
                    return;
                }
                mBatteryStatus = tmpStatus;
                mBatteryLevel = tmpLevel;
                mBatteryIsCharging = tmpIsCharging;
            }
        };

        /**
         * Level -1 means no reading yet; onDraw prints "--" until a level above 0 arrives.
         */
        int mBatteryStatus = BatteryManager.BATTERY_STATUS_DISCHARGING;
        int mBatteryLevel = -1;
        boolean mBatteryIsCharging = false;
        int mRemoteBatteryStatus = BatteryManager.BATTERY_STATUS_DISCHARGING;
        int mRemoteBatteryLevel = -1;
        boolean mRemoteBatteryIsCharging = false;
        /**
         * Minute of the last remote ping; onDraw pings whenever the current minute differs from
         * it.
         */
        int mLastPing = 0;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            // Tap events must be accepted for onTapCommand to receive TAP_TYPE_TAP, and the system
            // clock is hidden because the face draws its own time.
            setWatchFaceStyle(new WatchFaceStyle.Builder(LightWatchFace.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .setAcceptsTapEvents(true)
                    .setPeekOpacityMode(WatchFaceStyle.PEEK_OPACITY_MODE_TRANSLUCENT)
                    .setViewProtectionMode(WatchFaceStyle.PROTECT_STATUS_BAR |
                            WatchFaceStyle.PROTECT_HOTWORD_INDICATOR)
                    .build());
            Resources resources = LightWatchFace.this.getResources();
            mDefaultColorList = resources.getIntArray(R.array.default_color_list);
            // Each integer resource is an index into the palette, so it must lie within the
            // array's range.
            mOuterBgColor = mDefaultColorList[resources.getInteger(R.integer.COLOR_OUTER_BG)];
            mInnerBgColorTop = mDefaultColorList[resources.getInteger(R.integer.COLOR_INNER_BG_TOP)];
            mInnerBgColorBottom = mDefaultColorList[resources.getInteger(R.integer.COLOR_INNER_BG_BOTTOM)];
            mActiveColor = mDefaultColorList[resources.getInteger(R.integer.COLOR_RING_FG)];
            mInactiveColor = mDefaultColorList[resources.getInteger(R.integer.COLOR_RING_BG)];
            mDateTextColor = mDefaultColorList[resources.getInteger(R.integer.COLOR_ORANGE)];
            // Battery icons are tinted with the inactive ring colour.
            mIconColor = mInactiveColor;

            mPaintBgMain = new Paint();
            mPaintBgMain.setAntiAlias(true);

            mStrokePaint = new Paint();
            mStrokePaint.setStyle(Paint.Style.STROKE);
            mStrokePaint.setStrokeWidth(2);
            mStrokePaint.setAntiAlias(true);
            // The starting colour is palette entry 4, but every onDraw branch sets the stroke
            // colour before its first use.
            mStrokePaint.setColor(mDefaultColorList[4]);

            mTextPaint = new Paint();
            mTextPaint.setAntiAlias(true);
            mTextPaint.setTypeface(NORMAL_TYPEFACE);

            mFillPaint = new Paint();
            mFillPaint.setStyle(Paint.Style.FILL);
            mFillPaint.setAntiAlias(true);

            // Twelve slots, one per hour position, filled in onSurfaceChanged.
            mBubblesCenter = new Point[12];
            mBubblesLineFrom = new Point[12];
            mBubblesLineTo = new Point[12];

            Bitmap tmpBmp;
            // Icons are decoded once, scaled to fixed pixel sizes (16x16 and 12x16), and only the
            // scaled copies are kept; the decoded originals are recycled at once.
            tmpBmp = BitmapFactory.decodeResource(resources, R.drawable.watch_batt);
            mWatchBattBmp = Bitmap.createScaledBitmap(tmpBmp, 16, 16, false);
            tmpBmp.recycle();
            tmpBmp = BitmapFactory.decodeResource(resources, R.drawable.mobile_batt);
            mMobileBattBmp = Bitmap.createScaledBitmap(tmpBmp, 12, 16, false);
            tmpBmp.recycle();
            // Starts by showing the minutes.
            mDisplayMode = 1;
            mRemoteBattSts = new RemoteBatteryStatus();
            mPeekCardPosition = new Rect(0,0,0,0);

            mTime = new Time();
        }

        @Override
        public void onDestroy() {
            // Drops any pending tick before the engine goes away, so the handler cannot redraw
            // afterwards.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            mRemoteBattSts.destroy();
            super.onDestroy();
            mWatchBattBmp.recycle();
            mMobileBattBmp.recycle();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            // Becoming visible connects the remote client, registers the receivers and reloads the
            // time zone; hiding unregisters the receivers. updateTimer then starts or stops the
            // ticks to match.
            if (visible) {
                mRemoteBattSts.start();
                registerReceiver();
                /* Update time zone in case it changed while we weren't visible. */
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();
            } else {
                unregisterReceiver();
                mRemoteBattSts.stop();
            }

            /* Check and trigger whether or not timer should be running */
            updateTimer();
        }

        private void registerReceiver() {
            // Guarded by the flags so repeated visibility events never register the same receiver
            // twice.
            if (!mRegisteredTimeZoneReceiver) {
                mRegisteredTimeZoneReceiver = true;
                IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
                LightWatchFace.this.registerReceiver(mTimeZoneReceiver, filter);
            }

            if (!mRegisteredBatteryReceiver) {
                mRegisteredBatteryReceiver = true;
                IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                LightWatchFace.this.registerReceiver(mBatteryReceiver, filter);
            }
        }

        private void unregisterReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                mRegisteredTimeZoneReceiver = false;
                LightWatchFace.this.unregisterReceiver(mTimeZoneReceiver);
            }
            if (mRegisteredBatteryReceiver) {
                mRegisteredBatteryReceiver = false;
                LightWatchFace.this.unregisterReceiver(mBatteryReceiver);
            }
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);

            /* Load resources that can be affected by the shape/type of watch face */
            Resources resources = LightWatchFace.this.getResources();
            // The shape picks the text sizes here and, in onDraw, how the background outside the
            // disc is filled.
            mIsRound = insets.isRound();

            if (mIsRound) {
                mHourTextSize = resources.getDimension(R.dimen.round_hour_text_size);
                mMinuteTextSize = resources.getDimension(R.dimen.round_minute_text_size);
                mDateTextSize = resources.getDimension(R.dimen.round_date_text_size);
                mBatteryTextSize = resources.getDimension(R.dimen.round_battery_text_size);
            } else {
                mHourTextSize = resources.getDimension(R.dimen.square_hour_text_size);
                mMinuteTextSize = resources.getDimension(R.dimen.square_minute_text_size);
                mDateTextSize = resources.getDimension(R.dimen.square_date_text_size);
                mBatteryTextSize = resources.getDimension(R.dimen.square_battery_text_size);
            }
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);

            // On low-bit ambient screens onAmbientModeChanged turns anti-aliasing off in ambient
            // mode.
            mLowBitAmbient = properties.getBoolean(
                    PROPERTY_LOW_BIT_AMBIENT, false);
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            // In ambient mode the per-second timer is stopped, so this minute tick is what redraws
            // the face.
            invalidate();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            /* Computing positions and needed data when surface is available */
            if (!mSetupDone) {
                mCx = width / 2;
                mCy = height / 2;
                // Only the width is used, so the layout is a circle sized to the width.
                float radius = (float) (width / 2.0);
                int tmpBubbleRadius = (int) (radius * 0.7);
                mInnerRingRadius = (int) (radius * 0.35);
                mOuterRingRadius = (int) (radius * 0.9);
                mBubblesRadius = (int) (radius * 0.165);
                // One hour step is 30 degrees (pi / 6).
                float alpha = (float) (Math.PI / 6.0);

                for (int i = 0; i < 12; i++) {
                    // j is the hour opposite i, so mBubblesLineTo[j] points from bubble j back
                    // toward the centre; for j = 0 the value comes from i = 6 and equals (0,
                    // +mBubblesRadius), straight down.
                    int j = i + 6;
                    if (j >= 12) {
                        j = j - 12;
                    }
                    // x uses sine and y uses negative cosine because screen y grows downward; i =
                    // 3 gives (r, 0), the three o'clock side. The int casts truncate toward zero.
                    mBubblesLineTo[j] = new Point((int) ((float) Math.sin(i * alpha) * mBubblesRadius),
                            (int) (-((float) Math.cos(i * alpha) * mBubblesRadius)));
                    mBubblesLineFrom[i] = new Point((int) ((float) Math.sin(i * alpha) * mInnerRingRadius),
                            (int) (-((float) Math.cos(i * alpha) * mInnerRingRadius)));
                    mBubblesCenter[i] = new Point((int) ((float) Math.sin(i * alpha) * tmpBubbleRadius),
                            (int) (-((float) Math.cos(i * alpha) * tmpBubbleRadius)));
                }
                // Built from the centre, 95% and 6% of the half-width and palette entry 8; onDraw
                // hands it mTime.second on each interactive frame.
                mChocBarSec = new UiCompChocBarSec(mCx, mCy, (int) (radius * 0.95),
                        (int) (radius * 0.06), mDefaultColorList[8]);
                // The gradient runs from the top-left corner to 60% of the width and height; CLAMP
                // keeps the bottom colour beyond that point, and it fills the outer ring disc.
                mPaintBgMain.setShader(new LinearGradient(0, 0, 0.6f * width,
                        0.6f * height, mInnerBgColorTop, mInnerBgColorBottom,
                        Shader.TileMode.CLAMP));
                // Bounding box of the inner ring, used by drawArc for the hour progress arc.
                mCenterRect = new RectF(mCx - mInnerRingRadius, mCy - mInnerRingRadius,
                        mCx + mInnerRingRadius, mCy + mInnerRingRadius);
                // The icons sit at fixed pixel offsets from the centre, one above it and one
                // below; they are drawn only in display mode 2.
                mWatchBmp = new UiCompColorBitmap(mWatchBattBmp, mCx - 24, mCy - 40,
                        mIconColor);
                mMobileBmp = new UiCompColorBitmap(mMobileBattBmp, mCx - 24, mCy + 23, mIconColor);
                mSetupDone = true;
            }
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);

            // Acts only on a real change. It resets the centre to the minutes, and on low-bit
            // screens turns anti-aliasing off while ambient.
            if (mAmbient != inAmbientMode) {
                mAmbient = inAmbientMode;
                mDisplayMode = 1;
                if (mLowBitAmbient) {
                    mPaintBgMain.setAntiAlias(!inAmbientMode);
                    mTextPaint.setAntiAlias(!inAmbientMode);
                    mStrokePaint.setAntiAlias(!inAmbientMode);
                    mFillPaint.setAntiAlias(!inAmbientMode);
                }
                invalidate();
            }

            /* Check and trigger whether or not timer should be running */
            updateTimer();
        }

        @Override
        public void onTapCommand(@TapType int tapType, int x, int y, long eventTime) {
            switch (tapType) {
                case TAP_TYPE_TOUCH:
                    break;
                case TAP_TYPE_TOUCH_CANCEL:
                    break;
                case TAP_TYPE_TAP:
                    // The hit area is the square around the inner ring, half-open on the right and
                    // bottom; with cx 160 and ring 56, x must lie in [104, 216).
                    if ((x < (mCx + mInnerRingRadius))
                            && (x >= (mCx - mInnerRingRadius))
                            && (y < (mCy + mInnerRingRadius))
                            && (y >= (mCy - mInnerRingRadius))) {
                        mDisplayMode = (mDisplayMode == 1) ? 2 : 1;
                    }
                    break;
            }
            // Redraws for every tap type, not only when the mode flips.
            invalidate();
        }

        @Override
        public void onPeekCardPositionUpdate(Rect rect) {
            super.onPeekCardPositionUpdate(rect);
            // An all-zero rectangle means no card is showing.
            mHasPeekCard = (rect.left != 0) || (rect.top != 0) || (rect.right != 0) || (rect.bottom != 0);
            mPeekCardPosition.set(rect);
            mPeekCardPosition.top = mPeekCardPosition.top + 8;
            // Interactive mode already redraws every second, so only ambient needs a redraw here.
            if (isInAmbientMode())
                invalidate();
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            /* compute centers */
            int cx = bounds.centerX();
            int cy = bounds.centerY();
            int tmpHour;
            String dateStr = "????";
            String watchBattStr = "--";
            String mobileBattStr = "--";

            /* Sync date now */
            mTime.setToNow();
            // Converts 24-hour time to 1..12: 15 becomes 3, 0 becomes 12, and 12 stays 12.
            if (mTime.hour > 12) {
                tmpHour = mTime.hour - 12;
            } else {
                tmpHour = mTime.hour;
            }
            if (tmpHour == 0) {
                tmpHour = 12;
            }
            // Pings the remote side at most once per minute; onMessageReceived also records the
            // minute, so a fresh reply delays the next ping.
            if (mLastPing != mTime.minute) {
                mLastPing = mTime.minute;
                mRemoteBattSts.ping();
            }

            try {
                // Round-trips the day, month and year through text to reformat them, so
                // "05/03/2026" becomes "5 Mar" with locale month names. The year keeps 29 February
                // from rolling over. If parsing fails, dateStr stays "????".
                mNewDateFormat = new SimpleDateFormat("dd/MM/yyyy");
                Date MyDate = mNewDateFormat.parse(mTime.format("%d/%m/%Y"));
                mNewDateFormat.applyPattern("d MMM");
                dateStr = mNewDateFormat.format(MyDate);
            } catch (ParseException e) {
                Log.e(TAG, "Failed to apply date pattern" + e.getLocalizedMessage());
            }

            // A level of 0 or -1 leaves "--" in place.
            if (mBatteryLevel > 0) {
                watchBattStr = mBatteryLevel + "%";
            }
            if (mRemoteBatteryLevel > 0) {
                mobileBattStr = mRemoteBatteryLevel + "%";
            }

            // Ambient frame: black background, white outlines, only the current hour's bubble and
            // the minutes, with no fills or seconds.
            if (isInAmbientMode()) {
                canvas.drawColor(Color.BLACK);
                mStrokePaint.setColor(Color.WHITE);

                mTextPaint.setColor(Color.WHITE);
                mTextPaint.setTextAlign(Align.CENTER);
                canvas.drawCircle(cx, cy, mInnerRingRadius, mStrokePaint);
                mTextPaint.setTextSize(mHourTextSize);
                // Hour 12 is drawn at index 0 because the arrays hold positions 0..11.
                if (tmpHour == 12) {
                    canvas.drawCircle(cx + mBubblesCenter[0].x, cy + mBubblesCenter[0].y,
                            mBubblesRadius, mStrokePaint);
                    canvas.drawLine(cx + mBubblesLineFrom[0].x, cy + mBubblesLineFrom[0].y,
                            cx + mBubblesCenter[0].x + mBubblesLineTo[0].x,
                            cy + mBubblesCenter[0].y + mBubblesLineTo[0].y,
                            mStrokePaint);
                    // The 11-pixel drop moves the baseline down so the number sits near the
                    // bubble's middle.
                    canvas.drawText("12", cx + mBubblesCenter[0].x, cy + mBubblesCenter[0].y + 11,
                            mTextPaint);
                } else {
                    canvas.drawCircle(cx + mBubblesCenter[tmpHour].x,
                            cy + mBubblesCenter[tmpHour].y, mBubblesRadius, mStrokePaint);
                    canvas.drawLine(cx + mBubblesLineFrom[tmpHour].x, cy + mBubblesLineFrom[tmpHour].y,
                            cx + mBubblesCenter[tmpHour].x + mBubblesLineTo[tmpHour].x,
                            cy + mBubblesCenter[tmpHour].y + mBubblesLineTo[tmpHour].y,
                            mStrokePaint);
                    canvas.drawText(String.format("%d", tmpHour),
                            cx + mBubblesCenter[tmpHour].x, cy + mBubblesCenter[tmpHour].y + 11,
                            mTextPaint);
                }
                mTextPaint.setTextSize(mMinuteTextSize);
                canvas.drawText(String.format("%02d", mTime.minute), cx, cy + 24, mTextPaint);

                // Covers the peek card area in black and draws a thin line near its top; the
                // shared stroke width goes back to 2 afterwards.
                if (mHasPeekCard) {
                    mStrokePaint.setStrokeWidth(1);
                    mFillPaint.setColor(Color.BLACK);
                    canvas.drawRect(mPeekCardPosition, mFillPaint);
                    canvas.drawLine(mPeekCardPosition.left + 40, mPeekCardPosition.top + 5,
                            mPeekCardPosition.right - 40, mPeekCardPosition.top + 5,
                            mStrokePaint);
                    mStrokePaint.setStrokeWidth(2);
                }
            } else {
                /* Rendering */
                if (mIsRound) {
                    canvas.drawColor(mOuterBgColor);
                } else {
                    canvas.drawColor(Color.BLACK);
                    mFillPaint.setColor(mOuterBgColor);
                    canvas.drawCircle(cx, cy, cx, mFillPaint);
                }

                canvas.drawCircle(cx, cy, mOuterRingRadius, mPaintBgMain);
                mTextPaint.setTextAlign(Align.CENTER);
                // Hour 12 shows a full active ring; otherwise an active arc starts at the top (-90
                // degrees) and sweeps 30 degrees per hour clockwise, so 4 gives 120 degrees.
                if (tmpHour == 12) {
                    mStrokePaint.setColor(mActiveColor);
                    canvas.drawCircle(cx, cy, mInnerRingRadius, mStrokePaint);
                } else {
                    mStrokePaint.setColor(mInactiveColor);
                    canvas.drawCircle(cx, cy, mInnerRingRadius, mStrokePaint);
                    mStrokePaint.setColor(mActiveColor);
                    canvas.drawArc(mCenterRect, -90, tmpHour * 30, false, mStrokePaint);
                }
                // Mode 1 shows the zero-padded minutes; mode 2 shows the date, the icons and both
                // battery levels.
                if (mDisplayMode == 1) {
                    mTextPaint.setColor(mActiveColor);
                    mTextPaint.setTextSize(mMinuteTextSize);
                    canvas.drawText(String.format("%02d", mTime.minute), cx, cy + 24, mTextPaint);
                } else {
                    mTextPaint.setTextSize(mDateTextSize);
                    mTextPaint.setColor(mDateTextColor);
                    canvas.drawText(dateStr, cx, cy + 7, mTextPaint);
                    mWatchBmp.show(canvas);
                    mMobileBmp.show(canvas);
                    // Battery text is left-aligned so it starts just right of the icons.
                    mTextPaint.setTextAlign(Align.LEFT);
                    mTextPaint.setTextSize(mBatteryTextSize);
                    mTextPaint.setColor(mActiveColor);
                    canvas.drawText(watchBattStr, cx - 5, cy - 28, mTextPaint);
                    canvas.drawText(mobileBattStr, cx - 5, cy + 36, mTextPaint);
                }
                // Alignment and size are reset because the text paint is shared and the branch
                // above may have changed them.
                mTextPaint.setTextAlign(Align.CENTER);
                mTextPaint.setTextSize(mHourTextSize);
                /* draw the bubbles */
                for (int i = 0; i < 12; i++) {
                    // Highlights the current hour; i + 12 == tmpHour matches hour 12 to index 0.
                    if ((i == tmpHour) || ((i + 12) == tmpHour)) {
                        mStrokePaint.setColor(mActiveColor);
                        mTextPaint.setColor(mDateTextColor);
                    } else {
                        mStrokePaint.setColor(mInactiveColor);
                        mTextPaint.setColor(mInactiveColor);
                    }
                    canvas.drawCircle(cx + mBubblesCenter[i].x, cy + mBubblesCenter[i].y,
                            mBubblesRadius, mStrokePaint);
                    // Index 0 is labelled 12.
                    canvas.drawText(String.format("%d", (i == 0) ? 12 : i),
                            cx + mBubblesCenter[i].x, cy + mBubblesCenter[i].y + 11, mTextPaint);
                    canvas.drawLine(cx + mBubblesLineFrom[i].x, cy + mBubblesLineFrom[i].y,
                            cx + mBubblesCenter[i].x + mBubblesLineTo[i].x,
                            cy + mBubblesCenter[i].y + mBubblesLineTo[i].y, mStrokePaint);
                }
                mChocBarSec.show(canvas, mTime.second);
            }
        }

        /**
         * Starts/stops the {@link #mUpdateTimeHandler} timer based on the state of the watch face.
         */
        private void updateTimer() {
            // Clearing first keeps at most one tick chain pending, even when several callbacks
            // call this in a row.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Returns whether the {@link #mUpdateTimeHandler} timer should be running. The timer
         * should
         * only run when we're visible and in interactive mode.
         */
        private boolean shouldTimerBeRunning() {
            // Ambient mode relies on onTimeTick instead.
            return isVisible() && !isInAmbientMode();
        }

        private void handleUpdateTimeMessage() {
            invalidate();
            if (shouldTimerBeRunning()) {
                long timeMs = System.currentTimeMillis();
                // Waits until the next whole second, so with the time ending in 1234 ms the delay
                // is 1000 - 234 = 766 ms.
                long delayMs = INTERACTIVE_UPDATE_RATE_MS - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
            }
        }
        /**
         * Owns the Wearable API client, sends battery requests, and stores the levels that come
         * back in the Engine's remote battery fields.
         */
        private class RemoteBatteryStatus implements MessageApi.MessageListener {
            boolean mServiceStarted = false;
            /**
             * Built with the engine but connected only when start() runs.
             */
            GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(LightWatchFace.this)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            // The message listener is added on each connection, and the first
                            // connection also sends a get request carrying the last known remote
                            // values.
                            Wearable.MessageApi.addListener(mGoogleApiClient, RemoteBatteryStatus.this);
                            if (!mServiceStarted) {
                                final DataMap dmap = new DataMap();
                                dmap.putString(BATT_CMD, BATT_GET);
                                dmap.putInt(BATT_STS, mRemoteBatteryStatus);
                                dmap.putInt(BATT_LVL, mRemoteBatteryLevel);
                                new ThreadedMsgSender(BATT_PREFIX, dmap).start();
                                mServiceStarted = true;
                            }
                        }
                        @Override
                        public void onConnectionSuspended(int i) {
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                        }
                    })
                    .addApi(Wearable.API)
                    .build();
            /**
             * Reused for every ping; its values are overwritten before each send.
             */
            DataMap mPing = new DataMap();

            public RemoteBatteryStatus() {
            }

            public void start() {
                // Skips connect while a connection is in progress or already up.
                if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
            }

            public void stop() {
            }

            public void destroy() {
                // Removes the listener and disconnects only while connected.
                if (null != mGoogleApiClient && mGoogleApiClient.isConnected()) {
                    Wearable.MessageApi.removeListener(mGoogleApiClient, this);
                    mGoogleApiClient.disconnect();
                }
            }

            public void ping() {
                // Pings only while connected, sending a get command with the last known remote
                // status and level.
                if(mGoogleApiClient.isConnected()) {
                    mPing.putString(BATT_CMD, BATT_GET);
                    mPing.putInt(BATT_STS, mRemoteBatteryStatus);
                    mPing.putInt(BATT_LVL, mRemoteBatteryLevel);
                    new ThreadedMsgSender(BATT_PREFIX, mPing).start();
                }
            }
            @Override
            public void onMessageReceived(MessageEvent messageEvent) {
                // Only sync and update commands carry values. A sync is answered by sending the
                // same map back with its command changed to get.
                if (messageEvent.getPath().equals(BATT_PREFIX)) {
                    final DataMap dmap = DataMap.fromByteArray(messageEvent.getData());
                    if (dmap.getString(BATT_CMD).equals(BATT_SYNC) || dmap.getString(BATT_CMD).equals(BATT_UPDT)) {
                        int status = dmap.getInt(BATT_STS);
                        int level = dmap.getInt(BATT_LVL);
                        boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL);
                        mRemoteBatteryStatus = status;
                        mRemoteBatteryLevel = level;
                        mRemoteBatteryIsCharging = isCharging;
                        if (dmap.getString(BATT_CMD).equals(BATT_SYNC)) {
                            dmap.putString(BATT_CMD, BATT_GET);
                            new ThreadedMsgSender(BATT_PREFIX, dmap).start();
                        }
                        // Records the current minute so onDraw skips its next ping until the
                        // minute changes.
                        mTime.setToNow();
                        mLastPing = mTime.minute;
                    }
                }
            }

            /**
             * Sends one message on its own thread so the blocking connect and await calls stay off
             * the main thread.
             */
            private class ThreadedMsgSender extends Thread {
                String mPrefix;
                DataMap mDataMap;

                public ThreadedMsgSender(String prefix, DataMap dataMap) {
                    this.mPrefix = prefix;
                    this.mDataMap = dataMap;
                }

                @Override
                public void run() {
                    // Waits up to 5 seconds for a connection; if none comes, the message is
                    // dropped.
                    ConnectionResult result =
                            mGoogleApiClient.blockingConnect(5000, TimeUnit.MILLISECONDS);
                    if (result.isSuccess()) {
                        NodeApi.GetConnectedNodesResult rawNodeList = Wearable.NodeApi
                                .getConnectedNodes(mGoogleApiClient)
                                .await();
                        // Sends to every connected node without waiting for the send results; a
                        // null map sends a null payload.
                        for (Node node : rawNodeList.getNodes()) {
                            Wearable.MessageApi
                                    .sendMessage(mGoogleApiClient, node.getId(), mPrefix,
                                            (null == mDataMap ? null : mDataMap.toByteArray()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the engine weakly so a pending message does not keep it alive; messages that arrive
     * after the engine is collected are ignored.
     */
    private static class EngineHandler extends Handler {
        private final WeakReference<Engine> mWeakReference;

        public EngineHandler(Engine reference) {
            mWeakReference = new WeakReference<>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            Engine engine = mWeakReference.get();
            if (engine != null) {
                switch (msg.what) {
                    case MSG_UPDATE_TIME:
                        engine.handleUpdateTimeMessage();
                        break;
                }
            }
        }
    }
}
