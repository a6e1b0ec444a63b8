/*
 * Parses adverts from JSON and feeds each to KATBackendResponseManager.checkBackEndResponse, with
 * an action type and a foreground flag. The tests then read which KATEvent callbacks were recorded
 * in events.calls, and whether an advert was stored for the next launch. The cases are adverts
 * with absent flags, the gates that drop an advert, the callback reached by each type, a system
 * notification when no listener is given, and the one-time replay of a showOnLaunch advert.
 */
package com.ralrolio.sdk.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.ralrolio.katalysatorandroidskdk.R;
import com.ralrolio.sdk.SdkTest;
import com.ralrolio.sdk.utils.KATSharedPreferences;

import org.junit.Test;

import java.util.Arrays;

public class KATBackendResponseManagerTest extends SdkTest {

    /**
     * Every advert carries one asset titled A, so each recorded call ends in ":A".
     */
    private static final String ASSET = "\"assets\":[{\"title\":\"A\"}]";
    /**
     * A type 2 advert with both triggers and showNotification on, left open. Tests close it with a
     * brace, sometimes after repeating a key. They expect the later value of a repeated key to
     * take effect, as in the shouldTriggerBackground false case.
     */
    private static final String VIEW = "{\"type\":2,\"shouldTriggerForeground\":true,\"shouldTriggerBackground\":true,"
            + "\"showNotification\":true," + ASSET;

    /**
     * Uses the shared events recorder whose calls list the assertions read.
     */
    private void check(int action, boolean active, String json) {
        check(action, active, json, events);
    }

    /**
     * Builds a new manager for each call and passes it the advert that Gson parsed from json.
     */
    private void check(int action, boolean active, String json, KATEvent event) {
        new KATBackendResponseManager(app).checkBackEndResponse(action, active,
                new Gson().fromJson(json, KATAdvert.class), event);
    }

    @Test
    public void advertsWithoutTheOptionalFlagsAreShownNotThrown() {
        // Flags absent from the JSON must not make the manager throw. Only the foreground type 0
        // advert reaches a callback; the two background ones produce none.
        check(KATActionType.KATActionTypeEnter, true, "{\"type\":0," + ASSET + "}");
        check(KATActionType.KATActionTypeEnter, false, "{\"type\":2," + ASSET + "}");
        check(KATActionType.KATActionTypeEnter, false, "{\"type\":0,\"shouldTriggerBackground\":false," + ASSET + "}");
        assertEquals(Arrays.asList("dataFromBeaconsReceived:A"), events.calls);
        assertNull(KATSharedPreferences.getAdvertResponse(app));
    }

    @Test
    public void gatesDropTheAdvert() {
        // Each advert here is dropped by a single gate. The gates are notifyOnEntry false on
        // enter, notifyOnExit false on exit, visualMode 2 in the foreground and visualMode 1 in
        // the background. For the type 2 advert, it is the trigger flag turned off for the state
        // it arrives in.
        check(KATActionType.KATActionTypeEnter, true, "{\"type\":0,\"notifyOnEntry\":false," + ASSET + "}");
        check(KATActionType.KATActionTypeExit, true, "{\"type\":0,\"notifyOnExit\":false," + ASSET + "}");
        check(KATActionType.KATActionTypeEnter, true, "{\"type\":0,\"visualMode\":2," + ASSET + "}");
        check(KATActionType.KATActionTypeEnter, false, "{\"type\":0,\"visualMode\":1," + ASSET + "}");
        check(KATActionType.KATActionTypeEnter, false, VIEW + ",\"shouldTriggerBackground\":false}");
        check(KATActionType.KATActionTypeEnter, true, VIEW + ",\"shouldTriggerForeground\":false}");
        assertTrue(events.calls.isEmpty());
        assertNull(KATSharedPreferences.getAdvertResponse(app));
        // notifyOnEntry gates only enter actions, so the same advert on exit gets through.
        check(KATActionType.KATActionTypeExit, true, "{\"type\":0,\"notifyOnEntry\":false," + ASSET + "}");
        assertEquals(Arrays.asList("dataFromBeaconsReceived:A"), events.calls);
    }

    @Test
    public void eachTypeReachesItsCallback() {
        // Four adverts yield three calls, in this order: a full-screen image, a notification that
        // opens KATAdvertImageActivity, and a notification with no activity class.
        check(KATActionType.KATActionTypeEnter, true, "{\"type\":1," + ASSET + "}");
        check(KATActionType.KATActionTypeEnter, true, VIEW + "}");
        check(KATActionType.KATActionTypeEnter, false, VIEW + "}");
        check(KATActionType.KATActionTypeEnter, false, "{\"type\":1,\"shouldTriggerBackground\":true,\"showNotification\":true," + ASSET + "}");
        assertEquals(Arrays.asList("fullScreenImageShouldDisplay:A",
                "notificationShouldDisplay:A:class com.ralrolio.sdk.engine.KATAdvertImageActivity",
                "notificationShouldDisplay:A:null"), events.calls);
    }

    @Test
    public void withoutAnEventABackgroundAdvertPostsASystemNotification() throws Exception {
        // Marks the device as having Bluetooth LE so the beacon scans below can run.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        KATManager sdk = KATManager.getInstance(app, "token-1", null);
        sdk.setBeaconToken("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6");
        // A null listener is the case under test: with no KATEvent the advert ends as a system
        // notification.
        sdk.startMonitoring(null);
        scan(iBeaconFrame("2f234454cf6d4a0fadf2f4911ba9ffa6", 1, 2));
        requests(2);
        sdk.stopMonitoring();
        // The advert path is the UUID given to setBeaconToken, in upper case.
        backend.answer("/advert/2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6", 200, VIEW + "}");
        scan();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("A", shadowOf(notification).getContentTitle());
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals("com.ralrolio.sdk.START_FROM_NOTIFICATION", shadowOf(notification.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void aShowOnLaunchAdvertIsStoredAndReplayedOnceAtTheNextStart() throws Exception {
        // In the foreground a showOnLaunch advert is shown at once and not stored. In the
        // background it is stored for the next start.
        check(KATActionType.KATActionTypeEnter, true, VIEW + ",\"showOnLaunch\":true}");
        assertNull(KATSharedPreferences.getAdvertResponse(app));
        check(KATActionType.KATActionTypeEnter, false, VIEW + ",\"showOnLaunch\":true}");
        assertNotNull(KATSharedPreferences.getAdvertResponse(app));

        // Across two starts the stored advert is shown only once, as a full-screen image, and is
        // then cleared from storage.
        manager().startMonitoring(events);
        requests(1);
        manager().startMonitoring(events);
        requests(2);
        assertEquals(Arrays.asList("fullScreenImageShouldDisplay:A",
                "notificationShouldDisplay:A:class com.ralrolio.sdk.engine.KATAdvertImageActivity",
                "fullScreenImageShouldDisplay:A"), events.calls);
        assertNull(KATSharedPreferences.getAdvertResponse(app));
    }
}
