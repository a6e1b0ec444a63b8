package com.ralrolio.sdk.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.ralrolio.sdk.SdkTest;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

public class KATManagerTest extends SdkTest {

    @Test
    public void aFailedConfigRequestWithNoStoredConfigBindsNothing() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        backend.answer("/config/", 500, "");

        manager().startMonitoring(events);
        requests(1);
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);

        assertEquals(1, backend.requests().size());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }
}
