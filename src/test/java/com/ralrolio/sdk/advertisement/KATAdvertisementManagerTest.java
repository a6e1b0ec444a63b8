/*
 * Checks that loadAd brings the ad with key 7 to the KATEvent, and that adAction then posts to
 * /ad/action/7, building the path from that key.
 */
package com.ralrolio.sdk.advertisement;

import static org.junit.Assert.assertEquals;

import com.ralrolio.backend.StubBackend;
import com.ralrolio.sdk.SdkTest;

import org.junit.Test;

import java.util.List;

public class KATAdvertisementManagerTest extends SdkTest {

    @Test
    public void loadAdHandsTheAdToTheEventAndAdActionPostsItsKey() throws Exception {
        manager().loadAd();
        waitFor(() -> events.advertisement != null);
        assertEquals(Integer.valueOf(7), events.advertisement.key);

        manager().adAction(events.advertisement);
        List<StubBackend.Request> requests = requests(2);
        // The first request uses the stored advertising id advert-1, the ads host, and token-1
        // from manager().
        assertEquals("/ad/advert-1", requests.get(0).path);
        assertEquals("ads-backend.example", requests.get(0).host);
        assertEquals("token-1", requests.get(0).apiToken);
        assertEquals("/ad/action/7", requests.get(1).path);
    }
}
