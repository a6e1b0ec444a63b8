/*
 * Drives KATManager through startMonitoring, trackAction and enableLogs against the backend, with
 * Bluetooth LE declared before each test. The config request decides what is watched and is saved.
 * Its type 0 entries become beacon UUIDs whose scans lead to /advert/ requests, and its type 1
 * entries become geofences. When the request fails the saved config is used instead, and with none
 * saved no scan is started.
 */
package com.ralrolio.sdk.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.gson.Gson;
import com.ralrolio.backend.StubBackend;
import com.ralrolio.sdk.SdkTest;
import com.ralrolio.sdk.utils.KATSharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class KATManagerTest extends SdkTest {

    private static final String BEACON = "e2c56db5dffb48d2b060d0f5a71096e0";
    /**
     * One beacon entry (type 0, the BEACON UUID in dashed form) and one geofence entry (type 1).
     */
    private static final String CONFIG = "[{\"type\":0,\"identifier\":\"e2c56db5-dffb-48d2-b060-d0f5a71096e0\"},"
            + "{\"type\":1,\"identifier\":\"g1\",\"latitude\":1,\"longitude\":2,\"radius\":50}]";

    @Before
    public void bluetoothLe() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @Test
    public void monitoringFromTheConfigBindsItsBeaconsWatchesItsGeofencesAndStoresIt() throws Exception {
        backend.answer("/config/", 200, CONFIG);
        manager().startMonitoring(events);
        // The saved config is the sign that the config answer has been handled.
        waitFor(() -> KATSharedPreferences.getConfigResponse(app) != null);
        assertEquals("beacon-backend.example/config/", backend.requests().get(0).host + backend.requests().get(0).path);
        // Only the one geofence of the config is watched, so index 1 has no alert.
        assertNotNull(geofenceAlert(0));
        assertNull(geofenceAlert(1));

        scan(iBeaconFrame(BEACON, 1, 2));
        // The advert for the scanned beacon is the third request, and its path is the UUID in
        // upper case.
        assertEquals("/advert/E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", requests(3).get(2).path);
    }

    @Test
    public void aFailedConfigRequestFallsBackToTheStoredConfig() throws Exception {
        // Saves the untyped form that Gson gives for ArrayList.class: a list of maps, with numbers
        // read as doubles.
        KATSharedPreferences.saveConfigResponse(app, new Gson().fromJson(CONFIG, ArrayList.class));
        backend.answer("/config/", 500, "");
        manager().startMonitoring(events);
        waitFor(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        // The saved config leads to beacon scanning but sets up no geofence.
        assertNull(geofenceAlert(0));

        scan(iBeaconFrame(BEACON, 1, 2));
        // Here the advert is the second request, sent after the failed config request.
        assertEquals("/advert/E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", requests(2).get(1).path);
    }

    @Test
    public void aFailedConfigRequestWithNoStoredConfigBindsNothing() throws Exception {
        backend.answer("/config/", 500, "");

        manager().startMonitoring(events);
        requests(1);
        // Requests run one at a time, so the config's answer is handled before this one is sent.
        manager().trackAction(1);
        requests(2);
        // Five seconds of main-looper time let any late scan setup run before the test checks that
        // none happened.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);

        assertEquals(2, backend.requests().size());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void trackActionPostsTheActionAndItsPayload() throws Exception {
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("button", "buy");
        manager().trackAction(4, payload);

        StubBackend.Request request = requests(1).get(0);
        assertEquals("beacon-backend.example/action/", request.host + request.path);
        // Only the start of the body is checked: the payload map, eventType 1 and the given
        // actionType.
        assertTrue(request.body.startsWith("{\"payload\":{\"button\":\"buy\"},\"eventType\":1,\"actionType\":4,"));
    }

    @Test
    public void enableLogsSwitchesKLogOutput() {
        // stopMonitoring serves only as a call that logs under the KATBeaconManager tag.
        manager().enableLogs(false);
        manager().stopMonitoring();
        assertTrue(ShadowLog.getLogsForTag("KATBeaconManager").isEmpty());
        manager().enableLogs(true);
        manager().stopMonitoring();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("KATBeaconManager");
        assertEquals("#Beacon unbind", logs.get(0).msg);
    }
}
