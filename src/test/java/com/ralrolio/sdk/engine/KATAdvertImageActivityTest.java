package com.ralrolio.sdk.engine;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ralrolio.sdk.SdkTest;
import com.ralrolio.sdk.utils.KATSharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

public class KATAdvertImageActivityTest extends SdkTest {

    @Test
    public void openingTheScreenClearsTheStoredAssetAndKeepsTheStoredAdvert() {
        KATAssets asset = new KATAssets();
        KATSharedPreferences.saveNotiResponse(app, asset);
        KATSharedPreferences.saveAdvertResponse(app, new KATAdvert());

        Robolectric.buildActivity(KATAdvertImageActivity.class).create();

        assertNull(KATSharedPreferences.getNotiResponse(app));
        assertNotNull(KATSharedPreferences.getAdvertResponse(app));
    }
}
