/*
 * Tests geofence handling. Crossing a watched geofence posts a region request to /advert/ plus its
 * id, and the answer reaches the KATEvent listener. Each updateGeofences call replaces the whole
 * set of watched geofences.
 */
package com.ralrolio.sdk.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.ralrolio.backend.StubBackend;
import com.ralrolio.sdk.SdkTest;
import com.ralrolio.sdk.utils.KATSystemInformation;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class KATGeofenceManagerTest extends SdkTest {

    @Test
    public void crossingAGeofenceSendsRegionRequestsWhoseAnswerReachesTheEvent() throws Exception {
        // No answers are set, so the backend serves its data files for the config and the advert.
        manager().startMonitoring(events);
        requests(1);
        waitFor(() -> geofenceAlert(0) != null);

        crossGeofence(0, true);
        waitFor(() -> !events.calls.isEmpty());
        // The exit is sent only after the entry's answer reached the listener, so the two region
        // requests keep their order.
        crossGeofence(0, false);

        List<StubBackend.Request> requests = requests(3);
        assertEquals("sdk-backend.example/advert/geofence-harbour", requests.get(1).host + requests.get(1).path);
        // actionType 0 marks the entry; the exit request below carries actionType 1.
        assertTrue(requests.get(1).body.startsWith("{\"actionType\":0,\"regionId\":\"geofence-harbour\",\"state\":0,"));
        assertTrue(requests.get(2).body.startsWith("{\"actionType\":1,"));
        assertEquals("fullScreenImageShouldDisplay:Harbour offer", events.calls.get(0));
    }

    @Test
    public void eachUpdateReplacesTheWatchedGeofences() throws Exception {
        KATSystemInformation.initSettings(app);
        KATGeofenceManager geofences = new KATGeofenceManager(app, events, "token-1");
        geofences.updateGeofences(new Gson().fromJson(
                "[{\"identifier\":\"a\",\"latitude\":1,\"longitude\":2,\"radius\":9},{\"identifier\":\"b\",\"latitude\":1,\"longitude\":2,\"radius\":9}]",
                ArrayList.class));
        geofences.updateGeofences(new Gson().fromJson(
                "[{\"identifier\":\"c\",\"latitude\":1,\"longitude\":2,\"radius\":9}]", ArrayList.class));
        // After the second update only c is watched, at index 0, and b's alert at index 1 is gone.
        assertNull(geofenceAlert(1));
        crossGeofence(0, true);
        assertEquals("/advert/c", requests(1).get(0).path);

        // An empty list removes every watched geofence.
        geofences.updateGeofences(new ArrayList<>());
        assertNull(geofenceAlert(0));
    }
}
