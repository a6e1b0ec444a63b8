package com.ralrolio.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.ralrolio.backend.StubBackend;
import com.ralrolio.sdk.advertisement.KATAdvertisement;
import com.ralrolio.sdk.beacon.IBeaconManager;
import com.ralrolio.sdk.beacon.KATBeaconManager;
import com.ralrolio.sdk.engine.KATAssets;
import com.ralrolio.sdk.engine.KATEvent;
import com.ralrolio.sdk.engine.KATManager;
import com.ralrolio.sdk.utils.KATSharedPreferences;
import com.ralrolio.sdk.utils.KATSystemInformation;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Base of the SDK's tests: a fresh SDK (its process-wide singletons cleared), the stand-in backend
 * on its data files, a stored advertising id, and a KATEvent that records its callbacks.
 */
@RunWith(SdkTestRunner.class)
public abstract class SdkTest {

    protected Application app;
    protected StubBackend backend;
    protected final Events events = new Events();

    @Before
    public void startSdkAndBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears the SDK's static singletons by field name so each test starts fresh; a renamed
        // field fails every test here.
        clear(KATManager.class, "instance");
        clear(KATBeaconManager.class, "instance");
        clear(IBeaconManager.class, "client");
        // With a stored id, initSettings skips the background fetch.
        KATSharedPreferences.saveAdvertId(app, "advert-1");
        backend = new StubBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private static void clear(Class<?> owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    protected KATManager manager() {
        return KATManager.getInstance(app, "token-1", events);
    }

    /** Runs the main looper until the condition holds; AsyncTasks finish on their own threads. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // A 10 s real-time limit.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // idle runs posted work, including AsyncTask onPostExecute callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits until the backend has seen this many requests, and returns them. */
    protected List<StubBackend.Request> requests(final int count) throws Exception {
        waitFor(() -> backend.requests().size() >= count);
        return backend.requests();
    }

    /**
     * An advertisement with flags and an iBeacon's manufacturer data (uuid without dashes), measured
     * power -59 dBm at 1 m.
     */
    public static byte[] iBeaconFrame(String uuid, int major, int minor) {
        // Major and minor are big-endian, e.g. major 1 gives the bytes 0x00, 0x01.
        byte[] frame = {2, 0x01, 0x06, 26, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                (byte) (major >> 8), (byte) major, (byte) (minor >> 8), (byte) minor, (byte) -59};
        // The uuid's 32 hex characters fill bytes 9 to 24 two at a time, so a uuid with dashes or
        // fewer characters throws.
        for (int i = 0; i < 16; i++) {
            frame[9 + i] = (byte) Integer.parseInt(uuid.substring(2 * i, 2 * i + 2), 16);
        }
        return frame;
    }

    /** Hands each running Bluetooth LE scan these frames at -60 dBm, then lets the scan end. */
    protected void scan(byte[]... frames) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Idling first lets pending work start the scan and register its callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            for (byte[] frame : frames) {
                callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, frame);
            }
        }
        // 3 s and then 15 s, 18 s of looper time in all.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS);
    }

    /** The proximity alert of the geofence at this index, or null when none is watched. */
    public static PendingIntent geofenceAlert(int index) {
        // FLAG_NO_CREATE only finds an existing alert. This matches KATGeofenceManager's action
        // and request code, and extras play no part in the match.
        return PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), index,
                new Intent("com.ralrolio.sdk.GEOFENCE_PROXIMITY"), PendingIntent.FLAG_NO_CREATE);
    }

    /** Sends the broadcast that Android sends when the device enters or leaves a geofence. */
    public static void crossGeofence(int index, boolean entering) throws Exception {
        // The fill-in intent adds the entering extra. With no region at this index the alert is
        // null and this throws.
        geofenceAlert(index).send(RuntimeEnvironment.getApplication(), 0,
                new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering));
    }

    /** A KATEvent that records each callback as "name:value". */
    public static class Events implements KATEvent {
        /**
         * Callbacks are recorded in the order they arrived.
         */
        public final List<String> calls = new ArrayList<>();
        public KATAdvertisement advertisement;
        public KATAssets asset;

        @Override
        public void fullScreenImageShouldDisplay(Class fullscreenActivity, KATAssets asset) {
            this.asset = asset;
            calls.add("fullScreenImageShouldDisplay:" + asset.getTitle());
        }

        @Override
        public void notificationShouldDisplay(KATAssets asset, Class fullscreeenActivity) {
            this.asset = asset;
            calls.add("notificationShouldDisplay:" + asset.getTitle() + ":" + fullscreeenActivity);
        }

        @Override
        public void dataFromBeaconsReceived(KATAssets asset) {
            this.asset = asset;
            calls.add("dataFromBeaconsReceived:" + asset.getTitle());
        }

        @Override
        public void advertisementUpdated(KATAdvertisement katAdvertisement) {
            advertisement = katAdvertisement;
            calls.add("advertisementUpdated");
        }

        @Override
        public void rangeInMeters(double mDistance) {
            calls.add("rangeInMeters:" + mDistance);
        }

        @Override
        public void availableAudienceTagsReceived(ArrayList<String> filters) {
            calls.add("availableAudienceTagsReceived:" + filters);
        }
    }
}
