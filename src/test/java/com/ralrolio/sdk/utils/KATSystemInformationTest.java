/*
 * Checks which id the SDK's ad requests use. With nothing stored, the advertising id is fetched,
 * saved with its enabled flag, and used for /ad/audience/ requests. Once the static advertId is
 * cleared again, /ad/ requests use ANDROID_ID instead.
 */
package com.ralrolio.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.ralrolio.sdk.SdkTest;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

public class KATSystemInformationTest extends SdkTest {

    @Test
    public void withNoStoredIdTheAdvertisingIdIsFetchedSavedAndUsedElseTheDeviceId() throws Exception {
        // Clears the SDK's preferences and, below, the static advertId, so no id left by an
        // earlier test is reused.
        app.getSharedPreferences("com.ralrolio.sdk", Context.MODE_PRIVATE).edit().clear().commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");

        KATSystemInformation.advertId = null;
        // advertIdDelay is positive while no id is known and drops to 0 once it is.
        assertTrue(KATSystemInformation.advertIdDelay() > 0);
        manager().audienceTags();
        waitFor(() -> KATSharedPreferences.getAdvertId(app) != null);
        String advertId = KATSharedPreferences.getAdvertId(app);
        assertEquals(advertId, KATSystemInformation.advertId);
        assertEquals(true, KATSharedPreferences.getAdvertIdEnabled(app));
        assertEquals(0, KATSystemInformation.advertIdDelay());
        // No request goes out until the main looper is advanced past the delay.
        assertTrue(backend.requests().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals("/ad/audience/" + advertId, requests(1).get(0).path);

        KATSystemInformation.advertId = null;
        manager().loadAd();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals("/ad/android-1", requests(2).get(1).path);
    }
}
