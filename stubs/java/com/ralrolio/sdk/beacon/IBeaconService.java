package com.ralrolio.sdk.beacon;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Replacement part of the Bluetooth iBeacon library: the service that IBeaconManager binds. The
 * scanning itself runs in IBeaconManager, in the same process.
 */
public class IBeaconService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new Binder();
	}
}
