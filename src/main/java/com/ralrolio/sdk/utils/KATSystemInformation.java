package com.ralrolio.sdk.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

/**
 * Device identity shared by all requests: the advertising id, loaded from storage or fetched once
 * from Google Play services, the device id and a session id made once per process.
 */
public class KATSystemInformation {

    private static final String LOGTAG = KATSystemInformation.class.getSimpleName();

    /**
     * Null until it is loaded or fetched; requests then use the device id.
     */
    public static volatile String advertId;
    /**
     * Written by the fetch thread and read from others, hence volatile.
     */
    public static volatile Boolean advertIdEnabled;
    /**
     * Made once per process, so all requests in one run share it.
     */
    public static final UUID sessionId = UUID.randomUUID();

    /**
     * Time that deferred calls wait for the advertising id when it is not known yet.
     */
    private static final long ADVERT_ID_FETCH_DELAY = 2000;

    private static Context context;

    public static void initSettings(Context context) {
        final Context appContext = context.getApplicationContext();
        KATSystemInformation.context = appContext;
        // A stored id ends setup here with no fetch, which the tests rely on.
        advertId = KATSharedPreferences.getAdvertId(appContext);
        advertIdEnabled = KATSharedPreferences.getAdvertIdEnabled(appContext);
        if (advertId != null) {
            return;
        }
        // The advertising id must not be fetched on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                    advertIdEnabled = !info.isLimitAdTrackingEnabled();
                    // The id is saved only after a successful fetch. On failure it stays null,
                    // requests use the device id, and the next initSettings tries again.
                    advertId = info.getId();
                    KATSharedPreferences.saveAdvertId(appContext, advertId);
                    KATSharedPreferences.saveAdvertIdEnabled(appContext, advertIdEnabled);
                } catch (Exception e) {
                    KLog.d(LOGTAG, "#AdvertId not available: " + e.getMessage());
                }
            }
        }).start();
    }

    public static String getDeviceId() {
        // initSettings must run first; until then context is null.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static long advertIdDelay() {
        // 0 once the id is known, else 2000 ms.
        return advertId != null ? 0 : ADVERT_ID_FETCH_DELAY;
    }
}
