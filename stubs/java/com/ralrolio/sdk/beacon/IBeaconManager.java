/*
 * The scans run in this class on the main looper rather than in the bound service. scanCycle
 * starts a Bluetooth LE scan and posts endOfScan after the foreground scan period. endOfScan stops
 * the scan, reports the beacons and posts the next scanCycle after the between-scan period.
 */
package com.ralrolio.sdk.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Replacement part of the Bluetooth iBeacon library whose interfaces were copied into this
 * package, written from its callers: one per process. Consumers bind through IBeaconService;
 * monitored and ranged regions are served by Bluetooth LE scans in cycles (scan period, then
 * between-scan period). At the end of each scan every ranged region gets the beacons of that scan
 * that match it, and every monitored region whose state changed gets an enter or exit callback.
 */
public class IBeaconManager {

	private static IBeaconManager client;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<IBeaconConsumer, ServiceConnection> consumers = new HashMap<IBeaconConsumer, ServiceConnection>();
	private final Map<String, Region> rangedRegions = new LinkedHashMap<String, Region>();
	// monitored regions by unique id, with whether the device is inside
	private final Map<String, Region> monitoredRegions = new LinkedHashMap<String, Region>();
	private final Map<String, Boolean> insideRegions = new HashMap<String, Boolean>();
	// beacons seen in the current scan, by uuid-major-minor
	private final Map<String, IBeacon> scanned = new LinkedHashMap<String, IBeacon>();
	private MonitorNotifier monitorNotifier;
	private RangeNotifier rangeNotifier;
	private boolean scanning;

	private long foregroundScanPeriod = 1100;
	private long foregroundBetweenScanPeriod = 0;
	private long backgroundScanPeriod = 10000;
	private long backgroundBetweenScanPeriod = 5 * 60 * 1000;

	public static IBeaconManager getInstanceForApplication(Context context) {
		if (client == null) {
			client = new IBeaconManager(context);
		}
		return client;
	}

	protected IBeaconManager(Context context) {
		this.context = context;
	}

	public void setForegroundScanPeriod(long p) {
		foregroundScanPeriod = p;
	}

	public void setForegroundBetweenScanPeriod(long p) {
		foregroundBetweenScanPeriod = p;
	}

	/**
	 * Kept for the background mode, which nothing here switches on: scans use the foreground
	 * periods.
	 */
	public void setBackgroundScanPeriod(long p) {
		backgroundScanPeriod = p;
	}

	public void setBackgroundBetweenScanPeriod(long p) {
		backgroundBetweenScanPeriod = p;
	}

	public void bind(final IBeaconConsumer consumer) {
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				consumer.onIBeaconServiceConnect();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		consumers.put(consumer, connection);
		Intent intent = new Intent(consumer.getApplicationContext(), IBeaconService.class);
		consumer.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	public boolean isBound(IBeaconConsumer consumer) {
		return consumers.containsKey(consumer);
	}

	public void setMonitorNotifier(MonitorNotifier notifier) {
		monitorNotifier = notifier;
	}

	public void setRangeNotifier(RangeNotifier notifier) {
		rangeNotifier = notifier;
	}

	/**
	 * Unlike the library, which throws RemoteException here when the manager is not bound to its
	 * service, this stub never throws and starts scanning even without bind.
	 */
	public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
		monitoredRegions.put(region.getUniqueId(), region);
		startScanning();
	}

	public void startRangingBeaconsInRegion(Region region) throws RemoteException {
		rangedRegions.put(region.getUniqueId(), region);
		startScanning();
	}

	private void startScanning() {
		if (!scanning) {
			scanning = true;
			scanCycle.run();
		}
	}

	private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			IBeacon iBeacon = IBeacon.fromScanData(scanRecord, rssi);
			if (iBeacon != null) {
				synchronized (scanned) {
					scanned.put(iBeacon.getProximityUuid() + "-" + iBeacon.getMajor() + "-" + iBeacon.getMinor(), iBeacon);
				}
			}
		}
	};

	private final Runnable scanCycle = new Runnable() {
		@Override
		public void run() {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null) {
				adapter.startLeScan(leScanCallback);
			}
			handler.postDelayed(endOfScan, foregroundScanPeriod);
		}
	};

	private final Runnable endOfScan = new Runnable() {
		@Override
		public void run() {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null) {
				adapter.stopLeScan(leScanCallback);
			}
			ArrayList<IBeacon> beacons;
			synchronized (scanned) {
				beacons = new ArrayList<IBeacon>(scanned.values());
				scanned.clear();
			}
			for (Region region : new ArrayList<Region>(rangedRegions.values())) {
				if (rangeNotifier != null) {
					rangeNotifier.didRangeBeaconsInRegion(matching(beacons, region), region);
				}
			}
			for (Region region : new ArrayList<Region>(monitoredRegions.values())) {
				boolean inside = !matching(beacons, region).isEmpty();
				Boolean wasInside = insideRegions.put(region.getUniqueId(), inside);
				if (monitorNotifier != null && inside != Boolean.TRUE.equals(wasInside)) {
					if (inside) {
						monitorNotifier.didEnterRegion(region);
					} else {
						monitorNotifier.didExitRegion(region);
					}
					monitorNotifier.didDetermineStateForRegion(inside ? MonitorNotifier.INSIDE : MonitorNotifier.OUTSIDE, region);
				}
			}
			handler.postDelayed(scanCycle, foregroundBetweenScanPeriod);
		}
	};

	private static ArrayList<IBeacon> matching(ArrayList<IBeacon> beacons, Region region) {
		ArrayList<IBeacon> result = new ArrayList<IBeacon>();
		for (IBeacon iBeacon : beacons) {
			if (region.matchesIBeacon(iBeacon)) {
				result.add(iBeacon);
			}
		}
		return result;
	}
}
