/*
 * Runs ExampleActivity end to end under Robolectric in one test. It turns on Bluetooth LE,
 * launches the activity and feeds iBeacon frames until a range callback arrives. It then crosses
 * geofence 0 in and out, builds the image screen the activity started, and waits for its bitmap.
 * Last, it pauses the activity, waits for requests carrying state 2, stops the backend, and prints
 * what the backend saw and what the app recorded. Every wait goes through run, and beaconInRange
 * decides whether each step of run shows the beacon to the scan.
 */
package com.ralrolio.example;

import static com.ralrolio.sdk.SdkTest.crossGeofence;
import static com.ralrolio.sdk.SdkTest.iBeaconFrame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrolio.backend.StubBackend;
import com.ralrolio.sdk.SdkTestRunner;
import com.ralrolio.sdk.engine.KATAdvertImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The example's launch under Robolectric, the host. It does the host's part only: starts the
 * stand-in backend, gives the device Bluetooth LE, launches the activity, hands the Bluetooth scan
 * a few iBeacon frames of the config's UUID and later none, sends the proximity alerts that Android
 * would send at the geofence, opens the screen that the app starts, and runs the main looper.
 */
@RunWith(SdkTestRunner.class)
public class ExampleLaunch {

    private static final String BEACON_UUID = "e2c56db5dffb48d2b060d0f5a71096e0";

    /**
     * run reads this on every step. True makes each step deliver one iBeacon frame to every
     * registered scan callback; false leaves the scans empty.
     */
    private boolean beaconInRange;

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        StubBackend backend = new StubBackend();
        Context app = RuntimeEnvironment.getApplication();
        // Turned on before the activity is built, so it already holds when onCreate starts
        // monitoring.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity example = controller.get();

        beaconInRange = true;
        // Waits until the first distance callback has been printed, which needs the scan to have
        // taken up the injected frames.
        run(() -> example.received.stream().anyMatch(s -> s.startsWith("rangeInMeters")));

        // Fires the proximity alert with request code 0, the first region that KATGeofenceManager
        // registered, as an enter. geofenceAlert uses FLAG_NO_CREATE, so this only works once that
        // alert exists.
        crossGeofence(0, true);
        System.out.println("host: entered the geofence");
        // Waits for startActivity, which fullScreenImageShouldDisplay calls.
        run(() -> shadowOf(example).peekNextStartedActivity() != null);
        Intent screen = shadowOf(example).getNextStartedActivity();
        // Robolectric only records started activities, so the recorded intent is used to build the
        // image screen by hand.
        Activity image = Robolectric.buildActivity(KATAdvertImageActivity.class, screen).setup().get();
        // The screen's first content child is an ImageView whose bitmap is set later, so the loop
        // waits for a BitmapDrawable that has a bitmap.
        run(() -> {
            ImageView view = (ImageView) ((ViewGroup) image.findViewById(android.R.id.content)).getChildAt(0);
            BitmapDrawable drawable = (BitmapDrawable) view.getDrawable();
            return drawable != null && drawable.getBitmap() != null;
        });
        ImageView view = (ImageView) ((ViewGroup) image.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("host: the full-screen advert shows an image of "
                + view.getDrawable().getIntrinsicWidth() + "x" + view.getDrawable().getIntrinsicHeight());
        crossGeofence(0, false);
        System.out.println("host: left the geofence");

        // Pausing runs onPause, which prints insideRegions and stops monitoring; the next line
        // then also removes the beacon from the scans.
        controller.pause();
        beaconInRange = false;
        // Waits for at least two requests with "state":2 in the body, the value the payload uses
        // once monitoring was stopped.
        run(() -> backend.requests().stream().filter(r -> r.body.contains("\"state\":2")).count() >= 2);
        // Runs fifty more steps of 100 ms, five seconds of looper time, so late answers and
        // callbacks finish before the backend stops.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        backend.stop();

        System.out.println("host: the backend saw " + backend.requests().size() + " requests:");
        for (StubBackend.Request request : backend.requests()) {
            System.out.println("  " + request.method + " " + request.host + request.path);
        }
        System.out.println("host: the app got:");
        for (String line : example.received) {
            System.out.println("  " + line);
        }
    }

    /** Runs the main looper, a tenth of a second at a time, until the condition holds. */
    private void run(Callable<Boolean> condition) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // Allows at most 3000 steps of 100 ms, 300 seconds of looper time. The condition is
        // checked before each step, so a condition that already holds runs no step.
        for (int i = 0; i < 3000 && !condition.call(); i++) {
            if (beaconInRange) {
                for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
                    // Each frame comes from one fixed device address at -65 dBm, with major 1 and
                    // minor 2.
                    callback.onLeScan(device, -65, iBeaconFrame(BEACON_UUID, 1, 2));
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives the request threads time to progress between looper steps.
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a timeout fails the test instead of letting it
        // carry on.
        assertTrue("the example did not get there in time", condition.call());
    }
}
