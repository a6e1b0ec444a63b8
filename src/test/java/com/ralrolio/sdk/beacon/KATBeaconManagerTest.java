/*
 * Tests beacon monitoring through KATManager with Bluetooth LE turned on. scan feeds frames of
 * fixed UUIDs to the scan, and actions decodes the requests the backend saw as enter or exit,
 * beacon or region. The cases cover one beacon, beacons joining and leaving across scans, requests
 * after stopMonitoring, two regions taken from the config, and setFilter. Each test starts from
 * the fresh singletons SdkTest sets up.
 */
package com.ralrolio.sdk.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.ralrolio.backend.StubBackend;
import com.ralrolio.sdk.SdkTest;
import com.ralrolio.sdk.engine.KATConfiguration;
import com.ralrolio.sdk.engine.KATManager;
import com.ralrolio.sdk.utils.KATSharedPreferences;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class KATBeaconManagerTest extends SdkTest {

    private static final String UUID = "2f234454cf6d4a0fadf2f4911ba9ffa6";
    /**
     * The request path carries the region UUID in upper case with dashes, while the frames take it
     * in lower case without dashes.
     */
    private static final String PATH = "/advert/2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6";
    private KATManager sdk;

    @Before
    public void bluetoothLe() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        sdk = manager();
    }

    private void monitorOneFixedRegion() {
        // The token is the region UUID in dashed lower case, the same form insideRegions returns.
        sdk.setBeaconToken("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6");
        sdk.startMonitoring(events);
    }

    private String actions(List<StubBackend.Request> requests) {
        StringBuilder s = new StringBuilder();
        for (StubBackend.Request r : requests) {
            assertEquals(PATH, r.path);
            // A body with "actionType":0 counts as enter and any other as exit. A body with "rssi"
            // counts as a beacon request and one without as a region request. For example, a
            // beacon enter reads enter-beacon.
            s.append(r.body.contains("\"actionType\":0") ? "enter" : "exit").append(r.body.contains("\"rssi\"") ? "-beacon " : "-region ");
        }
        return s.toString().trim();
    }

    @Test
    public void aBeaconSeenSendsEnterRequestsWhoseAnswerAndRangeReachTheEvent() throws Exception {
        monitorOneFixedRegion();
        scan(iBeaconFrame(UUID, 1, 2));

        // One frame gives a beacon enter followed by a region enter, both on PATH.
        assertEquals("enter-beacon enter-region", actions(requests(2)));
        assertTrue(backend.requests().get(0).body.contains("\"major\":1,\"minor\":2"));
        waitFor(() -> events.calls.size() == 3);
        assertEquals("rangeInMeters:1.1220184543019633", events.calls.get(0));
        assertEquals("dataFromBeaconsReceived:Welcome at the beacon", events.calls.get(2));
    }

    @Test
    public void eachBeaconEntersOnceAndExitsWhenMissingFromAScan() throws Exception {
        monitorOneFixedRegion();
        // Trace: scan one sees 1/1 (enter-beacon, enter-region), and scan two adds 1/2
        // (enter-beacon) while 1/1 stays. Scan three lacks 1/1 (exit-beacon), and the empty scan
        // loses 1/2 (exit-beacon, exit-region).
        scan(iBeaconFrame(UUID, 1, 1));
        scan(iBeaconFrame(UUID, 1, 1), iBeaconFrame(UUID, 1, 2));
        // The region appears once per beacon inside it, so two beacons give two equal entries.
        assertEquals(Arrays.asList("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6"),
                sdk.insideRegions());
        // Sent between scans, this action request lands fourth and is removed before the rest are
        // decoded.
        sdk.trackAction(3, new HashMap<>());
        scan(iBeaconFrame(UUID, 1, 2));
        scan();

        // Seven requests: six advert requests plus the /action request.
        List<StubBackend.Request> requests = requests(7);
        assertEquals("/action/2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6", requests.remove(3).path);
        assertEquals("enter-beacon enter-region enter-beacon exit-beacon exit-beacon exit-region", actions(requests));
        assertTrue(sdk.insideRegions().isEmpty());
    }

    @Test
    public void afterStopMonitoringRequestsCarryState2AndAnswersTakeTheBackgroundBranch() throws Exception {
        monitorOneFixedRegion();
        // Answers PATH with type 2, shouldTriggerBackground and showNotification set to true, and
        // one asset titled V.
        backend.answer(PATH, 200, "{\"type\":2,\"shouldTriggerBackground\":true,\"showNotification\":true,"
                + "\"assets\":[{\"title\":\"V\"}]}");
        // Stopped before the scan, so the beacon requests carry state 2.
        sdk.stopMonitoring();
        scan(iBeaconFrame(UUID, 1, 2));

        assertTrue(requests(2).get(0).body.contains("\"state\":2"));
        waitFor(() -> events.calls.size() == 3);
        // The second callback is the notification, and it names KATAdvertImageActivity as the
        // screen.
        assertEquals("notificationShouldDisplay:V:class com.ralrolio.sdk.engine.KATAdvertImageActivity", events.calls.get(1));
    }

    @Test
    public void beaconsOfTwoConfigRegionsStayingInRangeEnterOnceAndNeverExit() throws Exception {
        backend.answer("/config/", 200, "[{\"type\":0,\"identifier\":\"b9407f30-f5f8-466e-aff9-25556b57fe6d\"},"
                + "{\"type\":0,\"identifier\":\"2f234454-cf6d-4a0f-adf2-f4911ba9ffa6\"}]");
        sdk.startMonitoring(events);
        // Waits until the config answer is stored, so the scans are matched against both regions.
        waitFor(() -> KATSharedPreferences.getConfigResponse(app) != null);
        scan(iBeaconFrame("b9407f30f5f8466eaff925556b57fe6d", 1, 1), iBeaconFrame(UUID, 1, 2));
        // A second identical scan must add no enter, and with both beacons still seen it must add
        // no exit.
        scan(iBeaconFrame("b9407f30f5f8466eaff925556b57fe6d", 1, 1), iBeaconFrame(UUID, 1, 2));
        sdk.trackAction(3);

        List<String> adverts = new ArrayList<>();
        for (StubBackend.Request r : requests(6)) {
            if (r.path.startsWith("/advert/")) {
                // Characters 8 to 12 of the path are the first four of the upper-case UUID, for
                // example B940.
                adverts.add((r.body.contains("\"actionType\":0") ? "enter " : "exit ") + r.path.substring(8, 12));
            }
        }
        // Four enters and no exit: one beacon enter and one region enter for each UUID.
        assertEquals(Arrays.asList("enter B940", "enter 2F23", "enter B940", "enter 2F23"), adverts);
        List<String> inside = sdk.insideRegions();
        Collections.sort(inside);
        assertEquals(Arrays.asList("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", "b9407f30-f5f8-466e-aff9-25556b57fe6d"), inside);
    }

    @Test
    public void setFilterStoresTheCurrentFilter() {
        // currentFilter is a static field, so setFilter on the beacon manager changes it for the
        // whole process.
        assertEquals(KATConfiguration.KATHandlerFilterAll, KATConfiguration.currentFilter);
        KATBeaconManager.getInstance(app).setFilter(KATConfiguration.KATHandlerFilterView);
        assertEquals(KATConfiguration.KATHandlerFilterView, KATConfiguration.currentFilter);
    }
}
