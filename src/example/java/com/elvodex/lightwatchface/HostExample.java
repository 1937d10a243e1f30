/*
 * Drives the whole face under Robolectric through Host and saves each drawn frame as a numbered
 * PNG, to be looked at by eye. The clock is set to the current time, the process battery to 76 and
 * the phone's listener started before the face is shown. Each step then moves the clock with
 * Host.run, which carries out the redraw the step posted. Only after that does write copy the one
 * bitmap that every frame draws into.
 */
package com.elvodex.lightwatchface;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Instant;

/**
 * The start: plays the phone's and the watch's systems and Play services around the phone's
 * services and the watch face, on the stand-ins in stubs/, and writes the face's frames as PNG
 * files under target/frames.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private final Host mHost = new Host();
    private int mFrame;

    private void write(String step) throws IOException {
        // The pre-increment numbers the files from 01, so the six writes give 01.png to 06.png in
        // step order, and %02d keeps them sorting right up to 99.
        File file = new File("target/frames", String.format("%02d.png", ++mFrame));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Bitmap.compress ignores the quality of 100 here.
            mHost.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file + ": " + step);
    }

    @Test
    public void run() throws IOException {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        mHost.battery(76);
        mHost.startPhone();
        CanvasWatchFaceService.Engine engine = mHost.showFace(true);
        write("the face, shown on a round 320x320 screen");
        for (int tick = 1; tick <= 3; tick++) {
            // One second is ten Host steps of 100 ms, enough for the face's once-a-second redraw.
            mHost.run(1000);
            write("one second later, tick " + tick);
        }
        engine.onTapCommand(CanvasWatchFaceService.TAP_TYPE_TAP, Host.SIZE / 2, Host.SIZE / 2, 0);
        // A zero run moves no time and only settles, which carries out the redraw the tap posted.
        mHost.run(0);
        write("a tap in the centre: the date, the watch's battery and the phone's");
        engine.onAmbientModeChanged(true);
        // The card covers the bottom quarter of the screen, from 240 to 320.
        engine.onPeekCardPositionUpdate(new Rect(0, Host.SIZE * 3 / 4, Host.SIZE, Host.SIZE));
        mHost.run(0);
        write("ambient, with a peek card below");
        mHost.close();
    }
}
