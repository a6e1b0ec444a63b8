package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising id client (an ad service, not served to Maven):
 * it gives one random id per process, with ad tracking not limited. Only the members that the SDK
 * calls.
 */
public class AdvertisingIdClient {

    private static final String ID = UUID.randomUUID().toString();

    /**
     * Stub never throws; Play services throws on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        return new Info(ID, false);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
