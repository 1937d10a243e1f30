/*
 * Checks the battery messages between the face and the phone's services by playing the far device
 * with its own client, which records each message it gets. play names the device and puts it on
 * the link. send packs a command, a status and a level into a DataMap under BATT_PREFIX. Host.run
 * moves the clock so timed resends and redraws happen, and the tests then compare what was
 * received and what was drawn. tearDown closes the host before it removes the listener and
 * disconnects the played client.
 */
package com.elvodex.lightwatchface;

import static com.elvodex.lightwatchface.Host.PHONE;
import static com.elvodex.lightwatchface.Host.WATCH;
import static com.elvodex.lightwatchface.Host.note;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.BatteryManager;
import android.support.wearable.watchface.CanvasWatchFaceService;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Wearable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** Jobs 6 to 8: the battery messages between the face and the phone's services. */
@RunWith(RobolectricTestRunner.class)
public class BatteryLinkTest {
    private static final int DISCHARGING = BatteryManager.BATTERY_STATUS_DISCHARGING;

    private final Host mHost = new Host();
    /** What reaches the played device, as "command level". */
    private final List<String> mReceived = new ArrayList<>();
    /**
     * Keeps only the command and the level. A missing level reads as 0 through getInt's default,
     * and a missing command is concatenated as the text null.
     */
    private final MessageApi.MessageListener mListener = event -> {
        DataMap map = DataMap.fromByteArray(event.getData());
        mReceived.add(map.getString(LightWatchFace.BATT_CMD) + " " + map.getInt(LightWatchFace.BATT_LVL));
    };
    private GoogleApiClient mPlayed;

    @Before
    public void setUp() {
        // At 14:07:30 the next minute turn is 30 seconds away, which phoneLevelReachesTheDateView
        // counts on.
        Host.setTime("2026-03-05T14:07:30Z");
    }

    @After
    public void tearDown() {
        mHost.close();
        Wearable.MessageApi.removeListener(mPlayed, mListener);
        mPlayed.disconnect();
    }

    /** Plays the other device in place of the project's code there. */
    private void play(String device) {
        // The node must be set before the client is built, because GoogleApiClient reads sDevice
        // into its node id when it is constructed.
        Wearable.sDevice = device;
        mPlayed = new GoogleApiClient.Builder(mHost.mApp).addApi(Wearable.API).build();
        mPlayed.connect();
        Wearable.MessageApi.addListener(mPlayed, mListener);
        Wearable.setOnLink(device, true);
    }

    private void send(String to, String command, int status, int level) {
        DataMap map = new DataMap();
        map.putString(LightWatchFace.BATT_CMD, command);
        map.putInt(LightWatchFace.BATT_STS, status);
        map.putInt(LightWatchFace.BATT_LVL, level);
        Wearable.MessageApi.sendMessage(mPlayed, to, LightWatchFace.BATT_PREFIX, map.toByteArray());
    }

    private String last() {
        return mReceived.get(mReceived.size() - 1);
    }

    @Test
    public void phoneLevelReachesTheDateView() {
        play(PHONE);
        CanvasWatchFaceService.Engine engine = mHost.showFace(true);
        // The face asks with get as soon as it is shown, and the level it sends is -1 while it has
        // no phone level yet.
        assertEquals("get -1", mReceived.get(0));
        // A tap at 160,160 is the centre of the 320 screen and switches to the date view, where
        // the phone's level is drawn.
        engine.onTapCommand(CanvasWatchFaceService.TAP_TYPE_TAP, 160, 160, 0);
        int active = mHost.color(R.integer.COLOR_RING_FG);

        send(WATCH, "sync", DISCHARGING, 64);
        mHost.run(1000);
        // A sync of 64 is drawn as 64% in the active colour and is answered with a get carrying
        // 64.
        assertEquals(1, mHost.frame().count(note("text 64%", active)));
        assertEquals("get 64", last());

        int asked = mReceived.size();
        send(WATCH, "update", DISCHARGING, 70);
        mHost.run(1000);
        assertEquals(1, mHost.frame().count(note("text 70%", active)));
        // An update is shown but never answered, so the count of received messages stays where it
        // was.
        assertEquals(asked, mReceived.size());

        // The minute turns at 14:08, and the face asks once.
        mHost.run(28_000);
        // Two one-second runs took the clock from 14:07:30 to 14:07:32, so 28 more seconds land
        // exactly on 14:08:00.
        assertEquals(asked + 1, mReceived.size());
        assertEquals("get 70", last());
    }

    @Test
    public void phoneSyncsEachChangeUntilAnsweredThenGivesUp() {
        // The battery is set before the phone starts, so its first sync already carries 50.
        mHost.battery(50);
        play(WATCH);
        mHost.startPhone();
        mHost.run(0);
        assertEquals(List.of("sync 50"), mReceived);
        // After 2 seconds with no answer, the phone resends the same sync.
        mHost.run(2000);
        assertEquals(List.of("sync 50", "sync 50"), mReceived);

        // A get with other values than the phone's is answered with update, and ends the resends.
        send(PHONE, "get", -1, -1);
        mHost.run(4000);
        assertEquals(List.of("sync 50", "sync 50", "update 50"), mReceived);

        mHost.battery(60);
        // A new level gives a fresh sync at once, without waiting for a resend.
        mHost.run(0);
        assertEquals("sync 60", last());
        // The face answers a sync with the values that it took.
        send(PHONE, "get", DISCHARGING, 60);
        mHost.run(2000);
        // A get that matches the synced values stops the resends, so the count stays at 4.
        assertEquals(4, mReceived.size());

        // connected sends the values again though the watch has them, five times unanswered.
        mHost.mApp.startService(new Intent(mHost.mApp, UpdateBatteryInfo.class)
                .putExtra(UpdateBatteryInfo.BATT_CMD, UpdateBatteryInfo.BATT_CONNECTED));
        // Over 8 seconds, sends at 0, 2, 4, 6 and 8 seconds give exactly five copies of the sync.
        mHost.run(8000);
        assertEquals(Collections.nCopies(5, "sync 60"), mReceived.subList(4, mReceived.size()));
        assertNotNull(mHost.mBatteryService);
        mHost.run(2000);
        // The service has stopped itself after its fifth try, and Host.settle then destroys it and
        // clears the field.
        assertNull(mHost.mBatteryService);
        // That is the first 4 messages plus the 5 syncs, with no sixth.
        assertEquals(9, mReceived.size());
    }

    @Test
    public void listenerPassesNodesAndMessagesOnToTheService() {
        mHost.startPhone();
        play(WATCH);
        send(PHONE, "get", BatteryManager.BATTERY_STATUS_CHARGING, 42);
        mHost.run(0);
        Wearable.setOnLink(WATCH, false);
        mHost.run(0);
        // Each link change and each message becomes one started-service intent, in order. The
        // listener reports a disconnected before the played watch joins, then connected, the get,
        // and a disconnected when the watch leaves.
        assertEquals(List.of("disconnected", "connected", "get", "disconnected"),
                mHost.mHandedOn.stream().map(intent -> intent.getStringExtra(UpdateBatteryInfo.BATT_CMD))
                        .collect(Collectors.toList()));
        // Index 2 is the get, and it must carry the sent status and level through as extras.
        Intent get = mHost.mHandedOn.get(2);
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, get.getIntExtra(UpdateBatteryInfo.BATT_STS, 0));
        assertEquals(42, get.getIntExtra(UpdateBatteryInfo.BATT_LVL, 0));
        // With nothing left to do, the service has already stopped itself and been cleared by
        // Host.
        assertNull(mHost.mBatteryService);
    }
}
