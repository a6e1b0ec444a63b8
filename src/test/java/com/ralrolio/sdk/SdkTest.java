package com.ralrolio.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
        clear(KATManager.class, "instance");
        clear(KATBeaconManager.class, "instance");
        clear(IBeaconManager.class, "client");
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
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits until the backend has seen this many requests, and returns them. */
    protected List<StubBackend.Request> requests(final int count) throws Exception {
        waitFor(() -> backend.requests().size() >= count);
        return backend.requests();
    }

    /** A KATEvent that records each callback as "name:value". */
    public static class Events implements KATEvent {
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
