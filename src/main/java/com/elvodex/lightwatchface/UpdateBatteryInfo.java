/*
 * Mirrors the device's battery status and level to each connected Wearable node as a DataMap
 * message on one path. Readings arrive from the battery-changed broadcast and from commands sent
 * to onStartCommand, and updateBatteryInfo filters them against the other side's last reported
 * values. Each "sync" send arms a 2-second timeout on the Handler. handleTimeOut resends until a
 * "get" resets mMissCount or the count reaches five and the service stops. Sends run on
 * short-lived WorkerThreads that share the one GoogleApiClient.
 */
package com.elvodex.lightwatchface;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class UpdateBatteryInfo extends Service {
    static final String TAG = "UpdateBatteryService";
    static final String BATT_PREFIX = "/elvodex/light-watchface/battery";
    /**
     * These keys match the status and level extras of the system battery-changed broadcast, so one
     * pair of keys reads both that broadcast and the command intents.
     */
    static final String BATT_STS = "status";
    static final String BATT_LVL = "level";
    static final String BATT_CMD = "command";
    static final String BATT_GET = "get";
    static final String BATT_UPDT  ="update";
    static final String BATT_SYNC = "sync";
    static final String BATT_CONNECTED = "connected";
    static final String BATT_DISCONNECTED = "disconnected";

    private BroadcastReceiver mBatteryReceiver;

    /**
     * Values last reported by the other side; -1 until a "get" supplies them, so any valid local
     * reading counts as changed.
     */
    int mRemoteSts = -1;
    int mRemoteLvl = -1;
    /**
     * Sends of the current sync, retries included; a "get" resets it to 0, which makes
     * handleTimeOut do nothing and ends retrying.
     */
    int mMissCount = 0;
    GoogleApiClient mGoogleApiClient;
    DataMap mLastSendData;

    private static final int MSG_TIMEOUT_TIME = 7;
    final Handler mTimeOutHandler = new TimeOutHandler(this);

    /**
     * Holds the service only weakly so a queued timeout doesn't keep it reachable; if it is gone,
     * the message is dropped.
     */
    static private class TimeOutHandler extends Handler {
        private final WeakReference<UpdateBatteryInfo> mWeakReference;

        public TimeOutHandler(UpdateBatteryInfo reference) {
            mWeakReference = new WeakReference<UpdateBatteryInfo>(reference);
        }
        @Override
        public void handleMessage(Message msg) {
            UpdateBatteryInfo parent = mWeakReference.get();
            if (parent != null) {
                switch(msg.what) {
                    case MSG_TIMEOUT_TIME:
                        parent.handleTimeOut();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public UpdateBatteryInfo() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        Log.d(TAG, "The connection of GoogleApiClient is failed");
                    }
                })
                .addApi(Wearable.API)
                .build();
        mGoogleApiClient.connect();

        // Routine to update battery information
        mBatteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateBatteryInfo(intent, BATT_SYNC, false);
            }
        };
        registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onDestroy() {
        // Drop the pending timeout first so handleTimeOut cannot resend once the receiver and
        // client are torn down.
        mTimeOutHandler.removeMessages(MSG_TIMEOUT_TIME);
        unregisterReceiver(mBatteryReceiver);
        mGoogleApiClient.disconnect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent.
        if (intent != null) {
            if (intent.getStringExtra(BATT_CMD).equals(BATT_GET)) {
                // A "get" carries the other side's values; the "update" reply goes out only if the
                // local reading differs from them, and it arms no timeout, so it is never resent.
                mMissCount = 0;
                // A null receiver just returns the sticky last battery broadcast without
                // registering anything.
                Intent batt_intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (batt_intent != null) {
                    mRemoteSts = intent.getIntExtra(BATT_STS, -1);
                    mRemoteLvl = intent.getIntExtra(BATT_LVL, -1);
                    updateBatteryInfo(batt_intent, BATT_UPDT, false);
                }
            } else if (intent.getStringExtra(BATT_CMD).equals(BATT_CONNECTED)) {
                Intent batt_intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (batt_intent != null) {
                    // Forced so a newly connected node gets the current reading even when it
                    // equals the stored remote values.
                    updateBatteryInfo(batt_intent, BATT_SYNC, true);
                }
            } else if (intent.getStringExtra(BATT_CMD).equals(BATT_DISCONNECTED)) {
                stopSelf();
            }
        }
        return START_STICKY;
    }

    private void updateBatteryInfo(Intent intent, String cmd2send, boolean bForce) {
        int localSts = intent.getIntExtra(BATT_STS, -1);
        int localLvl = intent.getIntExtra(BATT_LVL, -1);
        // Example: with remote level 80 and the same status, a local level of 80 and no force
        // sends nothing, while 79 sends; a reading missing either extra gives -1 and is never
        // sent.
        if (((localSts != mRemoteSts) || (localLvl != mRemoteLvl) || bForce) && ((localSts >= 0) && (localLvl >= 0))) {
            DataMap dmap = new DataMap();
            dmap.putString(BATT_CMD, cmd2send);
            dmap.putInt(BATT_STS, localSts);
            dmap.putInt(BATT_LVL, localLvl);
            // While retries are pending (count above 0), a reading equal to the one already being
            // retried is skipped; a key missing from mLastSendData defaults to the local value and
            // so counts as equal.
            if ((mMissCount == 0) ||
                (mLastSendData == null) ||
                ((localSts != mLastSendData.getInt(BATT_STS, localSts)) ||
                        (localLvl != mLastSendData.getInt(BATT_LVL, localLvl)))) {
                mLastSendData = dmap;
                if (cmd2send.equals(BATT_SYNC)) {
                    // Each "sync" restarts the one timeout message, so a changed reading sent
                    // during retries does not give two timers counting at once.
                    ++mMissCount;
                    mTimeOutHandler.removeMessages(MSG_TIMEOUT_TIME);
                    mTimeOutHandler.sendEmptyMessageDelayed(MSG_TIMEOUT_TIME, 2000);
                }
                new WorkerThread(BATT_PREFIX, mLastSendData.toByteArray()).start();
            }
        }
    }

    private void handleTimeOut() {
        // Trace: a sync send sets count 1; timeouts raise it to 2, 3, 4 and 5 with a resend each,
        // and the fifth timeout, about 10 s after the first send, stops the service after five
        // sends.
        if (mMissCount >= 5) {
            stopSelf();
        } else if ((mMissCount > 0) && (mLastSendData != null)) {
            ++mMissCount;
            mTimeOutHandler.sendEmptyMessageDelayed(MSG_TIMEOUT_TIME, 2000);
            new WorkerThread(BATT_PREFIX, mLastSendData.toByteArray()).start();
        }
    }

    private class WorkerThread extends Thread {
        String mPrefix;
        byte[] mData;

        public WorkerThread(String prefix, byte[] data) {
            mPrefix = prefix;
            mData = data;
        }
        public void run() {
            // Runs off the main thread because both calls block; the connect waits up to 5 s, and
            // on failure this thread drops its payload.
            ConnectionResult result = mGoogleApiClient.blockingConnect(5000, TimeUnit.MILLISECONDS);
            if (result.isSuccess()) {
                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
                for (Node node : nodes.getNodes()) {
                    Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), mPrefix, mData);
                }
            }
        }
    }
}
