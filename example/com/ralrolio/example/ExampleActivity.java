/*
 * Shows an app driving the SDK. onCreate gets the KATManager singleton with this activity as its
 * KATEvent, starts monitoring, and sends the ad, audience, conclude and profile requests one after
 * another. The SDK answers through the KATEvent callbacks below. Each callback records a line
 * through print, so a host test can read received. Two callbacks also hand results back to the
 * SDK, through trackAction and adAction. onPause prints the regions still entered and then stops
 * monitoring, so it relies on onCreate having set sdk.
 */
package com.ralrolio.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.ralrolio.sdk.advertisement.KATAdvertisement;
import com.ralrolio.sdk.engine.KATAdvertImageActivity;
import com.ralrolio.sdk.engine.KATAssets;
import com.ralrolio.sdk.engine.KATEvent;
import com.ralrolio.sdk.engine.KATManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An app's screen that uses the SDK: it calls every SDK feature in onCreate, prints each callback it
 * gets, and stops monitoring when it is paused.
 */
public class ExampleActivity extends Activity implements KATEvent {

    private static final String TAG = "ExampleApp";

    /**
     * Holds every line print writes, in arrival order. It is public so the host test can poll it
     * for a given callback.
     */
    public final List<String> received = new ArrayList<>();
    private KATManager sdk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity serves both as the Context and as the KATEvent that receives every
        // callback.
        sdk = KATManager.getInstance(this, "example-api-token", this);
        sdk.enableLogs(true);
        sdk.startMonitoring(this);
        sdk.loadAd();
        sdk.audienceTags();
        sdk.conclude();
        HashMap<String, Object> profile = new HashMap<>();
        profile.put("age", 34);
        profile.put("newsletter", true);
        sdk.enrichProfile(profile);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list is read before stopMonitoring runs, so it shows the regions entered while the
        // screen was active.
        print("insideRegions() = " + sdk.insideRegions());
        sdk.stopMonitoring();
    }

    private void print(String line) {
        received.add(line);
        Log.i(TAG, line);
    }

    @Override
    public void fullScreenImageShouldDisplay(Class fullscreenActivity, KATAssets asset) {
        print("fullScreenImageShouldDisplay: " + asset.getTitle() + " " + asset.getUrl_p());
        // Opens the SDK's image screen for this asset. The host test waits for exactly this
        // started activity.
        startActivity(KATAdvertImageActivity.getIntentWithParameters(this, asset));
    }

    @Override
    public void notificationShouldDisplay(KATAssets asset, Class fullscreeenActivity) {
        print("notificationShouldDisplay: " + asset.getTitle());
    }

    @Override
    public void dataFromBeaconsReceived(KATAssets asset) {
        print("dataFromBeaconsReceived: " + asset.getTitle() + " " + asset.getTarget());
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("target", asset.getTarget());
        // Echoes the asset's target back to the SDK under the key target.
        sdk.trackAction(1, payload);
    }

    @Override
    public void advertisementUpdated(KATAdvertisement katAdvertisement) {
        print("advertisementUpdated");
        // Hands the ad straight back; the SDK tests show this becomes a POST to /ad/action/
        // followed by the ad's key.
        sdk.adAction(katAdvertisement);
    }

    @Override
    public void rangeInMeters(double mDistance) {
        print(String.format("rangeInMeters: %.2f", mDistance));
    }

    @Override
    public void availableAudienceTagsReceived(ArrayList<String> filters) {
        print("availableAudienceTagsReceived: " + filters);
    }
}
