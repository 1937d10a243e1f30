package com.elvodex.lightwatchface;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import com.google.android.gms.wearable.Wearable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Plays the hosts for the tests and the example: the watch's system, which shows LightWatchFace
 * on a surface backed by a bitmap, and the phone's system with Play services, which hands the
 * intents that start UpdateBatteryInfo on to that service. Both devices use the stand-in link.
 */
class Host {
    static final String WATCH = "watch";
    static final String PHONE = "phone";
    static final int SIZE = 320;
    static final long STEP_MS = 100;

    final Application mApp = RuntimeEnvironment.getApplication();
    final Bitmap mBitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
    final List<Frame> mFrames = new ArrayList<>();
    /** The intents handed on to UpdateBatteryInfo, in order. */
    final List<Intent> mHandedOn = new ArrayList<>();
    ServiceController<WatchFaceWearableListenerService> mListener;
    CanvasWatchFaceService.Engine mEngine;
    ServiceController<UpdateBatteryInfo> mBatteryService;

    /** The bitmap's canvas, noting each fill, shape and text that it is asked to draw. */
    static class Frame extends Canvas {
        final List<String> mNotes = new ArrayList<>();

        Frame(Bitmap bitmap) {
            super(bitmap);
        }

        private void note(String what, Paint paint) {
            mNotes.add(Host.note(what, paint.getColor()) + (paint.isAntiAlias() ? "" : " aliased"));
        }

        int count(String note) {
            return (int) mNotes.stream().filter(note::equals).count();
        }

        @Override
        public void drawColor(int color) {
            mNotes.add(Host.note("fill", color));
            super.drawColor(color);
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            note("circle", paint);
            super.drawCircle(cx, cy, radius, paint);
        }

        @Override
        public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter,
                            Paint paint) {
            note("arc", paint);
            super.drawArc(oval, startAngle, sweepAngle, useCenter, paint);
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            note("line", paint);
            super.drawLine(startX, startY, stopX, stopY, paint);
        }

        @Override
        public void drawRect(Rect rect, Paint paint) {
            note("rect", paint);
            super.drawRect(rect, paint);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            note("text " + text, paint);
            super.drawText(text, x, y, paint);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            mNotes.add(Host.note("bitmap", bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2)));
            super.drawBitmap(bitmap, left, top, paint);
        }
    }

    static String note(String what, int color) {
        return what + " #" + Integer.toHexString(color);
    }

    /** One of the face's colours: an index resource into default_color_list. */
    int color(int index) {
        return mApp.getResources().getIntArray(R.array.default_color_list)[mApp.getResources().getInteger(index)];
    }

    /** Sets the clock, in UTC. */
    static void setTime(String instant) {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        SystemClock.setCurrentTimeMillis(Instant.parse(instant).toEpochMilli());
    }

    /** Sets the one battery of this process, as the battery's sticky broadcast. */
    void battery(int level) {
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    /** Brings the watch onto the link with LightWatchFace shown on a visible surface. */
    CanvasWatchFaceService.Engine showFace(boolean round) {
        Wearable.sDevice = WATCH;
        mEngine = Robolectric.setupService(LightWatchFace.class).onCreateEngine();
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "lockCanvas":
                            mFrames.add(new Frame(mBitmap));
                            return frame();
                        case "getSurfaceFrame":
                            return new Rect(0, 0, SIZE, SIZE);
                        default:
                            return null;
                    }
                });
        mEngine.onCreate(holder);
        Wearable.setOnLink(WATCH, true);
        mEngine.onApplyWindowInsets(new WindowInsets.Builder().setRound(round).build());
        mEngine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, SIZE, SIZE);
        mEngine.onVisibilityChanged(true);
        run(0);
        return mEngine;
    }

    /** Brings the phone onto the link with its WatchFaceWearableListenerService, as Play services does. */
    void startPhone() {
        Wearable.sDevice = PHONE;
        mListener = Robolectric.buildService(WatchFaceWearableListenerService.class).create();
        Wearable.setOnLink(PHONE, true);
    }

    Frame frame() {
        return mFrames.get(mFrames.size() - 1);
    }

    /** Moves the clock on, a step at a time, letting everything due run. */
    void run(long millis) {
        for (long left = millis; left > 0; left -= STEP_MS) {
            settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(left, STEP_MS)));
        }
        settle();
    }

    /** Runs the main looper and hands on started services until the senders on other threads are done. */
    private void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            do {
                if (mBatteryService != null && shadowOf(mBatteryService.get()).isStoppedBySelf()) {
                    mBatteryService.destroy();
                    mBatteryService = null;
                }
                intent = shadowOf(mApp).getNextStartedService();
                if (intent != null) {
                    if (mBatteryService == null) {
                        Wearable.sDevice = PHONE;
                        mBatteryService = Robolectric.buildService(UpdateBatteryInfo.class).create();
                    }
                    mHandedOn.add(intent);
                    mBatteryService.get().onStartCommand(intent, 0, mHandedOn.size());
                }
            } while (intent != null);
        } while (sending() || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Whether a thread of the project's is still at work. */
    private static boolean sending() {
        Thread[] threads = new Thread[Thread.activeCount() + 8];
        for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
            if (threads[i].getClass().getName().startsWith(Host.class.getPackage().getName())) {
                return true;
            }
        }
        return false;
    }

    /** Ends what the host made, and takes both devices off the link. */
    void close() {
        if (mEngine != null) {
            mEngine.onDestroy();
        }
        if (mListener != null) {
            mListener.destroy();
        }
        if (mBatteryService != null) {
            mBatteryService.destroy();
        }
        Wearable.setOnLink(WATCH, false);
        Wearable.setOnLink(PHONE, false);
    }
}
