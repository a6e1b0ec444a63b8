/*
 * Tests the audience requests against the backend's canned answers. It covers the tag list
 * reaching the KATEvent, the conclude exchange with one package installed on the shadow
 * PackageManager, and the profile map in the request body.
 */
package com.ralrolio.sdk.audience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.ralrolio.backend.StubBackend;
import com.ralrolio.sdk.SdkTest;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class KATAudienceManagerTest extends SdkTest {

    @Test
    public void audienceTagsReachTheEvent() throws Exception {
        manager().audienceTags();
        // Waits for the first callback only. A failed request adds no call, so the wait would time
        // out.
        waitFor(() -> !events.calls.isEmpty());
        assertEquals(Arrays.asList("availableAudienceTagsReceived:[sports, travel]"), events.calls);
        assertEquals("sdk-backend.example/ad/audience/advert-1", backend.requests().get(0).host + backend.requests().get(0).path);
    }

    @Test
    public void concludeSubmitsWhichOfTheBackendsPackagesAreInstalled() throws Exception {
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.example.maps";
        // Only maps is installed, so of the backend's two names, music reports false and maps
        // true.
        shadowOf(app.getPackageManager()).installPackage(maps);

        manager().conclude();

        List<StubBackend.Request> requests = requests(2);
        assertEquals("/conclude/config/", requests.get(0).path);
        assertEquals("/conclude/submit/", requests.get(1).path);
        assertTrue(requests.get(1).body.startsWith("{\"concludes\":{\"com.example.music\":false,\"com.example.maps\":true},"));
    }

    @Test
    public void enrichProfilePostsTheMap() throws Exception {
        HashMap<String, Object> profile = new HashMap<>();
        profile.put("age", 34);
        manager().enrichProfile(profile);

        StubBackend.Request request = requests(1).get(0);
        assertEquals("/ad/profile/advert-1", request.path);
        // The caller's map comes first in the body, ahead of the device fields.
        assertTrue(request.body.startsWith("{\"payload\":{\"age\":34},"));
    }
}
