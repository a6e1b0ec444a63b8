/*
 * Runs KATAdvertImageActivity under Robolectric and checks which URL of a KATAssets it loads. The
 * portrait URL is used when the asset comes in the launch intent. The landscape URL is used when
 * the display is rotated and the asset is read from KATSharedPreferences.
 */
package com.ralrolio.sdk.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrolio.sdk.SdkTest;
import com.ralrolio.sdk.utils.KATSharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;

public class KATAdvertImageActivityTest extends SdkTest {

    /**
     * Both URLs differ only in the file name, so the path the backend records shows which
     * orientation the activity picked.
     */
    private KATAssets asset(String portrait, String landscape) {
        KATAssets asset = new KATAssets();
        asset.setUrl_p("https://ads-backend.example/" + portrait);
        asset.setUrl_l("https://ads-backend.example/" + landscape);
        return asset;
    }

    /**
     * Takes the first child of the content view as the activity's ImageView, waits until its
     * drawable holds a bitmap, and expects the loaded image to be 64 pixels wide.
     */
    private void waitForImage(KATAdvertImageActivity activity) throws Exception {
        ImageView view = (ImageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(() -> view.getDrawable() != null && ((BitmapDrawable) view.getDrawable()).getBitmap() != null);
        assertEquals(64, view.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void theScreenShowsThePortraitImageOfItsAssetAndFinishesOnPause() throws Exception {
        ActivityController<KATAdvertImageActivity> screen = Robolectric.buildActivity(KATAdvertImageActivity.class,
                KATAdvertImageActivity.getIntentWithParameters(app, asset("image.png", "missing.png"))).setup();
        waitForImage(screen.get());
        assertEquals("/image.png", backend.requests().get(0).path);

        // The activity finishes itself when paused, so isFinishing is already true right after
        // pause.
        screen.pause();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void withoutTheExtraItShowsTheStoredAssetInLandscapeThenClearsIt() throws Exception {
        Display display = ShadowDisplay.getDefaultDisplay();
        // ROTATION_90 makes the display landscape, so url_l (image.png) is the one expected.
        shadowOf(display).setRotation(Surface.ROTATION_90);
        KATSharedPreferences.saveNotiResponse(app, asset("missing.png", "image.png"));
        KATSharedPreferences.saveAdvertResponse(app, new KATAdvert());

        // With no intent extras the activity falls back to the asset saved by saveNotiResponse.
        waitForImage(Robolectric.buildActivity(KATAdvertImageActivity.class).setup().get());
        assertEquals("GET ads-backend.example/image.png", backend.requests().get(0).method + " "
                + backend.requests().get(0).host + backend.requests().get(0).path);

        // Showing the stored asset removes the notification response but keeps the advert
        // response.
        assertNull(KATSharedPreferences.getNotiResponse(app));
        assertNotNull(KATSharedPreferences.getAdvertResponse(app));
    }
}
