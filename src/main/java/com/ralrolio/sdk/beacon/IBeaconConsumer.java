/*
 * Contract for a component that binds to the beacon service: it receives the connect callback and
 * supplies a context and bind/unbind calls.
 */
package com.ralrolio.sdk.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public interface IBeaconConsumer {
    public void onIBeaconServiceConnect();
    public Context getApplicationContext();
    public void unbindService(ServiceConnection connection);
    public boolean bindService(Intent intent, ServiceConnection connection, int mode);
}
