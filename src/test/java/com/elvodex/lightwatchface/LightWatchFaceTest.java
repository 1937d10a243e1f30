/*
 * Drives LightWatchFace through Host as the watch's system would, and checks each frame by
 * counting the notes that Host.Frame records for every fill, shape and text with its colour. setUp
 * fixes the clock at 14:07:30 UTC and reads the expected colours from the app's resources, so the
 * tests follow the colour list rather than fixed numbers. Each test shows the face first, because
 * showFace creates the engine and draws the first frame. It then sends taps, modes, ticks or
 * broadcasts and lets Host.run carry out the redraws they post.
 */
package com.elvodex.lightwatchface;

import static com.elvodex.lightwatchface.Host.note;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.wearable.watchface.CanvasWatchFaceService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 to 5: the face as the watch's system drives it. */
@RunWith(RobolectricTestRunner.class)
public class LightWatchFaceTest {
    private final Host mHost = new Host();
    private int mActive, mInactive, mOrange, mOuterBg, mSecondsBar;

    @Before
    public void setUp() {
        Host.setTime("2026-03-05T14:07:30Z");
        mActive = mHost.color(R.integer.COLOR_RING_FG);
        mInactive = mHost.color(R.integer.COLOR_RING_BG);
        mOrange = mHost.color(R.integer.COLOR_ORANGE);
        mOuterBg = mHost.color(R.integer.COLOR_OUTER_BG);
        // Index 8 is read straight from the list, not through an integer resource as the other
        // colours are.
        mSecondsBar = mHost.mApp.getResources().getIntArray(R.array.default_color_list)[8];
    }

    @After
    public void tearDown() {
        mHost.close();
    }

    @Test
    public void faceLightsTheHourAndRedrawsEachSecond() {
        mHost.showFace(true);
        Host.Frame frame = mHost.frame();
        assertEquals(1, frame.count(note("fill", mOuterBg)));
        // At 14:07 the hour 2 is lit in orange, another hour such as 3 stays inactive, and the
        // minutes read 07.
        assertEquals(1, frame.count(note("text 2", mOrange)));
        assertEquals(1, frame.count(note("text 3", mInactive)));
        assertEquals(1, frame.count(note("text 07", mActive)));
        // At 30 seconds past the minute, one arc is drawn for each second, so a second later there
        // are 31.
        assertEquals(30, frame.count(note("arc", mSecondsBar)));

        int frames = mHost.mFrames.size();
        mHost.run(1000);
        // Exactly one new frame each second, not one per 100 ms step.
        assertEquals(frames + 1, mHost.mFrames.size());
        assertEquals(31, mHost.frame().count(note("arc", mSecondsBar)));
    }

    @Test
    public void squareFaceDrawsItsDiscOnBlack() {
        mHost.showFace(false);
        // A square screen is filled black and the face's background drawn as a circle on it.
        assertEquals(1, mHost.frame().count(note("fill", Color.BLACK)));
        assertEquals(1, mHost.frame().count(note("circle", mOuterBg)));
    }

    @Test
    public void tapInTheCentreSquareTogglesTheDateView() {
        CanvasWatchFaceService.Engine engine = mHost.showFace(true);
        engine.onTapCommand(CanvasWatchFaceService.TAP_TYPE_TAP, 160, 160, 0);
        mHost.run(0);
        Host.Frame frame = mHost.frame();
        // The date view shows 5 Mar for 2026-03-05. Both battery levels are unknown, so there are
        // two -- texts, and the two bitmaps are drawn in the inactive colour.
        assertEquals(1, frame.count(note("text 5 Mar", mOrange)));
        assertEquals(2, frame.count(note("text --", mActive)));
        assertEquals(2, frame.count(note("bitmap", mInactive)));

        // The square's right edge is outside it.
        engine.onTapCommand(CanvasWatchFaceService.TAP_TYPE_TAP, 216, 160, 0);
        mHost.run(0);
        assertEquals(1, mHost.frame().count(note("text 5 Mar", mOrange)));

        // A leap day keeps its date.
        Host.setTime("2028-02-29T14:07:00Z");
        // Moving to 2028-02-29 and redrawing must still show that date rather than rolling over to
        // 1 Mar.
        mHost.run(1000);
        assertEquals(1, mHost.frame().count(note("text 29 Feb", mOrange)));

        // 104,104 is 56 px up and left of the centre and still toggles, while 216 is 56 px to the
        // right and does not, so the square includes its top-left edge and excludes its right
        // edge.
        engine.onTapCommand(CanvasWatchFaceService.TAP_TYPE_TAP, 104, 104, 0);
        mHost.run(0);
        assertEquals(1, mHost.frame().count(note("text 07", mActive)));
    }

    @Test
    public void ambientDrawsWhiteOnBlackOnTimeTicksOnly() {
        CanvasWatchFaceService.Engine engine = mHost.showFace(true);
        Bundle properties = new Bundle();
        // Low-bit ambient makes every shape and text white or black and not anti-aliased, noted as
        // aliased.
        properties.putBoolean(CanvasWatchFaceService.PROPERTY_LOW_BIT_AMBIENT, true);
        engine.onPropertiesChanged(properties);
        engine.onTapCommand(CanvasWatchFaceService.TAP_TYPE_TAP, 160, 160, 0);
        engine.onAmbientModeChanged(true);
        engine.onPeekCardPositionUpdate(new Rect(0, 240, 320, 320));
        mHost.run(0);
        Host.Frame frame = mHost.frame();
        assertEquals(1, frame.count(note("fill", Color.BLACK)));
        assertEquals(2, frame.count(note("circle", Color.WHITE) + " aliased"));
        assertEquals(1, frame.count(note("text 2", Color.WHITE) + " aliased"));
        assertEquals(1, frame.count(note("text 07", Color.WHITE) + " aliased"));
        // The peek card's area, from 240 down, is covered by one black rect.
        assertEquals(1, frame.count(note("rect", Color.BLACK) + " aliased"));
        assertEquals(2, frame.count(note("line", Color.WHITE) + " aliased"));
        // No seconds arcs are drawn in ambient.
        assertEquals(0, frame.count(note("arc", mSecondsBar) + " aliased"));

        int frames = mHost.mFrames.size();
        mHost.run(3000);
        // In ambient, three seconds pass without a frame, and only onTimeTick redraws.
        assertEquals(frames, mHost.mFrames.size());
        engine.onTimeTick();
        mHost.run(0);
        assertEquals(frames + 1, mHost.mFrames.size());

        engine.onAmbientModeChanged(false);
        mHost.run(0);
        assertEquals(1, mHost.frame().count(note("text 07", mActive)));
        frames = mHost.mFrames.size();
        mHost.run(1000);
        // Back in interactive mode, the once-a-second redraw resumes.
        assertEquals(frames + 1, mHost.mFrames.size());
    }

    @Test
    public void watchBatteryShowsOnceAboveZero() {
        mHost.battery(0);
        CanvasWatchFaceService.Engine engine = mHost.showFace(true);
        engine.onTapCommand(CanvasWatchFaceService.TAP_TYPE_TAP, 160, 160, 0);
        mHost.run(0);
        // A level of 0 shows as -- just as an unknown one does, so with no phone level both slots
        // read --.
        assertEquals(2, mHost.frame().count(note("text --", mActive)));

        mHost.battery(42);
        mHost.run(1000);
        assertEquals(1, mHost.frame().count(note("text 42%", mActive)));
        // Only the phone's slot still reads --.
        assertEquals(1, mHost.frame().count(note("text --", mActive)));
    }

    @Test
    public void timeZoneChangeMovesTheHour() {
        mHost.showFace(true);
        mHost.mApp.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED)
                .putExtra("time-zone", "Asia/Tokyo"));
        mHost.run(1000);
        assertEquals(1, mHost.frame().count(note("text 11", mOrange)));
    }
}
