/*
 * Turns beacon scans into backend requests. One lazily created instance sets the scan timing, then
 * bindBeacons stores the region UUIDs and binds, and once the service connects, monitoring and
 * ranging start for each UUID. Monitor callbacks post region-level enter and exit requests. Each
 * ranging result updates mEnterBeacons and mExitBeacons to post per-beacon enter and exit
 * requests, then passes the first beacon's distance through a Handler to beaconEvent. Every
 * request carries state 0 or 2 from isApplicationOpen, and each reply goes to
 * KATBackendResponseManager.
 */
package com.ralrolio.sdk.beacon;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.ralrolio.sdk.engine.KATActionType;
import com.ralrolio.sdk.engine.KATAdvert;
import com.ralrolio.sdk.engine.KATBackendResponseManager;
import com.ralrolio.sdk.engine.KATConfiguration;
import com.ralrolio.sdk.engine.KATEvent;
import com.ralrolio.sdk.engine.KATRequestAdvertPayload;
import com.ralrolio.sdk.network.KATPostReqAsync;
import com.ralrolio.sdk.network.KATRequest;
import com.ralrolio.sdk.network.KATRequestDone;
import com.ralrolio.sdk.network.KATResponse;
import com.ralrolio.sdk.utils.KATSystemInformation;
import com.ralrolio.sdk.utils.KLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class KATBeaconManager {

	private static final String LOGTAG = KATBeaconManager.class.getSimpleName();
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static KATBeaconManager instance;
	private IBeaconManager iBeaconManager;
	/**
	 * Region UUID strings from bindBeacons, read when the beacon service connects, so they must be
	 * set before the bind.
	 */
	private ArrayList<String> mBeaconTokens;
	private Context context;
	private String apiToken;
	private KATEvent beaconEvent;
	/**
	 * True after bindBeacons and false after unbindBeacons; it becomes payload state 0 or 2 and is
	 * read again when each reply arrives.
	 */
	private boolean isApplicationOpen = false;

	public String getApiToken() {
		return apiToken;
	}

	public void setApiToken(String mApiToken) {
		this.apiToken = mApiToken;
	}

	/**
	 * Upper-cased proximity UUID of the region whose beacon last produced an enter request.
	 */
	private String mLastKnownIdentifier;
	// stores activeBeacons for enter/exit region notification
	private final HashMap<String, IBeacon> mEnterBeacons = new HashMap<String, IBeacon>();
	/**
	 * Keys in keyForBeacon form mapped to an exit count.
	 */
	private final HashMap<String, Integer> mExitBeacons = new HashMap<String, Integer>();

	/**
	 * Only the first call creates the manager from the caller's application context and runs
	 * initSettings; later calls ignore their context argument.
	 */
	public static KATBeaconManager getInstance(Context context) {
		if (instance == null) {
			instance = new KATBeaconManager(context.getApplicationContext());
			KATSystemInformation.initSettings(context);
		}
		return instance;
	}

	protected KATBeaconManager(Context context) {

		this.context = context;

		iBeaconManager = IBeaconManager.getInstanceForApplication(context.getApplicationContext());
		// Foreground and background use the same timing: scan periods of 3 * 1000 with 15 * 1000
		// between them.
		iBeaconManager.setBackgroundScanPeriod(3 * 1000);
		iBeaconManager.setBackgroundBetweenScanPeriod(15 * 1000);

		iBeaconManager.setForegroundScanPeriod(3 * 1000);
		iBeaconManager.setForegroundBetweenScanPeriod(15 * 1000);

	}

	public void bindBeacons(ArrayList<String> beaconIDs, String apiToken, KATEvent beaconEvent) {

		// Below API 18, or without the Bluetooth LE feature, nothing is stored and nothing is
		// bound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
				&& context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			mBeaconTokens = beaconIDs;
			this.apiToken = apiToken;
			KLog.d(LOGTAG, "#Beacon bind");
			this.beaconEvent = beaconEvent;
			isApplicationOpen = true;

			// The isBound check keeps repeated calls from binding the consumer a second time.
			if (!iBeaconManager.isBound(mBeaconConsumer))
				iBeaconManager.bind(mBeaconConsumer);
		}
	}

	public void unbindBeacons() {

		if (context == null)
			return;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
				&& context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			// check for permission
			PackageManager pm = context.getPackageManager();
			// isApplicationOpen is cleared only when both Bluetooth permissions are granted;
			// requests after that report state 2 instead of 0.
			if (pm.checkPermission(Manifest.permission.BLUETOOTH, context.getPackageName()) == PackageManager.PERMISSION_GRANTED
					&& pm.checkPermission(Manifest.permission.BLUETOOTH_ADMIN, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
				KLog.d(LOGTAG, "#Beacon unbind");
				isApplicationOpen = false;

			} else {
				KLog.e(LOGTAG, "YOU NEED TO ADD BLUETOOTH AND BLUETOOTH ADMIN PERMISSION IN THE MANIFEST");
			}
		}

	}

	public String getLastKnownRegion() {
		return mLastKnownIdentifier;
	}

	// Sends enter requests for newly seen beacons and exit requests for beacons
	// missing from the ranging results
	private void beaconSendRequests(Collection<IBeacon> iBeacons, Region region) {

		// enter beacon
		ArrayList<IBeacon> beacons = new ArrayList<IBeacon>(iBeacons);

		// A key not yet in mEnterBeacons triggers one enter request.
		for (IBeacon beacon : beacons) {
			String key = keyForBeacon(beacon);
			KLog.d(LOGTAG, "#Make Key " + key);

			if (!mEnterBeacons.containsKey(key)) {
				sendBeaconRequestToServer(beacon, region, KATActionType.KATActionTypeEnter);
				mEnterBeacons.put(key, beacon);
				// Upper-cased to match the form used for regionId in payloads.
				mLastKnownIdentifier = region.getProximityUuid().toUpperCase();
				KLog.d(LOGTAG, "#Make send " + key);
			}

			// no rssi, outside
			if (beacon.getRssi() == 0) {

			}

			// inside
			else {
				// A beacon seen again with a nonzero rssi drops any pending exit count.
				if (mExitBeacons.containsKey(key)) {
					mExitBeacons.remove(key);
				}
			}
		}

		// exit beacon
		try {
			// Every entered beacon of this region missing from this scan is queued for exit with a
			// count of 2; the other regions' beacons are ranged in their own calls.
			Iterator<?> it = mEnterBeacons.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry) it.next();

				IBeacon enteredBeacon = (IBeacon) pairs.getValue();
				// The UUID comparison ignores case.
				if (!enteredBeacon.getProximityUuid().equalsIgnoreCase(region.getProximityUuid()))
					continue;
				String key = keyForBeacon(enteredBeacon);
				boolean found = false;
				// Linear search of this result, with keys matched ignoring case.
				for (IBeacon beacon : beacons) {
					if (key.equalsIgnoreCase(keyForBeacon(beacon))) {
						found = true;
						break;
					}
				}

				if (!found) {
					if (!mExitBeacons.containsKey(key)) {
						mExitBeacons.put(key, 2);
					}
				}
			}

			it = mExitBeacons.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry) it.next();
				String beaconId =  (String) pairs.getKey();
				// The exit map holds only counts, so the beacon for the request comes from
				// mEnterBeacons.
				IBeacon beacon = mEnterBeacons.get(beaconId);
				int current =  (Integer) pairs.getValue();
				// Counts start at 2, so an exit request goes out on the same scan the
				// beacon went missing.
				if (current >= 2) {
					sendBeaconRequestToServer(beacon, region, KATActionType.KATActionTypeExit);
					it.remove();
					// Dropping the enter entry lets a later sighting send a fresh enter. Example:
					// scan 1 sees A and B and sends two enters; scan 2 sees only A, so B gets
					// count 2, its exit is sent and both of its map entries go; scan 3 sees B
					// again and sends a new enter.
					mEnterBeacons.remove(beaconId);
				} else if (current < 2) {
					mExitBeacons.put(beaconId, current + 1);

				}

			}
		} catch (ConcurrentModificationException e) {
		}
	}

	/**
	 * Identity of one beacon, for example UUID abc with major 1 and minor 2 gives "abc-1-2"; both
	 * beacon maps are keyed by it.
	 */
	private String keyForBeacon(IBeacon beacon) {
		return beacon.getProximityUuid() + "-" + beacon.getMajor() + "-" + beacon.getMinor();
	}

	/**
	 * Sends range values through a Handler so beaconEvent, when there is one, is called on the
	 * handler's thread, not the scan callback thread.
	 */
	Handler handler = new Handler() {

		// Runs on the Looper of the thread that built this Handler, which is the thread that first
		// called getInstance, so that thread needs a Looper.
		@Override
		public void handleMessage(Message msg) {

			if (msg.getData() != null && beaconEvent != null) {
				Bundle bundle = msg.getData();
				// This key must match the one sendRangeEvent writes.
				double rangeInMeter = bundle.getDouble("rangeInMeter");
				beaconEvent.rangeInMeters(rangeInMeter);
			}

		};
	};

	// Reports the range of the first ranged beacon, if any
	private void rangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region) {

		KLog.d(LOGTAG, "#Beacon size: " + iBeacons.size());

		// An empty result sends no range event, which also keeps sendRangeEvent from calling next
		// on an empty iterator.
		if (iBeacons.size() > 0) {
			sendRangeEvent(iBeacons);
		}
	}

	private void sendRangeEvent(Collection<IBeacon> iBeacons) {
		KLog.d(LOGTAG,
				"#Beacon The first iBeacon I see is about " + iBeacons.iterator().next().getAccuracy() + " meters away.");

		// Takes whichever element the collection yields first; no sorting by distance happens
		// here.
		double rangeInMeter = iBeacons.iterator().next().getAccuracy();

		// The range travels in a Bundle so the Handler can deliver it on its own thread.
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putDouble("rangeInMeter", rangeInMeter);
		message.setData(bundle);
		handler.sendMessage(message);

	}

	private void sendBeaconRequestToServer(IBeacon iBeacon, Region region, final int action) {

		KATRequestAdvertPayload requestBeaconRegion = new KATRequestAdvertPayload(context);
		// Accuracy is narrowed from double to float for the payload.
		requestBeaconRegion.setAccuracy((float) iBeacon.getAccuracy());
		requestBeaconRegion.setActionType(action);
		requestBeaconRegion.setMajor(iBeacon.getMajor());
		requestBeaconRegion.setMinor(iBeacon.getMinor());
		requestBeaconRegion.setProximity(iBeacon.getProximity());
		// The upper-cased region UUID also becomes the URL path in sendRequest.
		requestBeaconRegion.setRegionId(region.getProximityUuid().toUpperCase());
		requestBeaconRegion.setRssi(iBeacon.getRssi());
		// State is 0 while the app is bound and open, and 2 after unbindBeacons.
		requestBeaconRegion.setState(isApplicationOpen ? 0 : 2);

		sendRequest(requestBeaconRegion, action);
	}

	private void sendRegionRequestToServer(Region region, final int action) {

		KATRequestAdvertPayload requestBeaconRegion = new KATRequestAdvertPayload(context);
		requestBeaconRegion.setActionType(action);

		// A null major or minor on the region is sent as 0.
		requestBeaconRegion.setMajor(region.getMajor() != null ? region.getMajor() : 0);
		requestBeaconRegion.setMinor(region.getMinor() != null ? region.getMinor() : 0);
		requestBeaconRegion.setRegionId(region.getProximityUuid().toUpperCase());

		requestBeaconRegion.setState(isApplicationOpen ? 0 : 2);

		sendRequest(requestBeaconRegion, action);
	}

	private void sendRequest(KATRequestAdvertPayload payload, final int action) {

		// Both callers set regionId, so from them the URL ends in the upper-cased region UUID; the
		// beacon id is only a fallback.
		String url = String.format("https://ads-backend.example/advert/%s",
				payload.getRegionId() != null ? payload.getRegionId() : payload.getBeaconId());

		KATRequest requestObject = new KATRequest(payload, url, KATAdvert.class);

		KATPostReqAsync request = new KATPostReqAsync(apiToken, new KATRequestDone() {

			@Override
			public void KATRequestSuccess(KATResponse response) {

				// The advert cast from responseObject goes, with the original action, to
				// KATBackendResponseManager.
				KATAdvert advert = (KATAdvert) response.responseObject;

				KATBackendResponseManager responseManager = new KATBackendResponseManager(getApplicationContext());
				// isApplicationOpen is read when the reply arrives, so an unbind between the send
				// and the reply changes what is passed.
				responseManager.checkBackEndResponse(action, isApplicationOpen, advert, beaconEvent);
			}

			@Override
			public void KATRequestFailed(int responseCode, String errorMessage) {}
		});

		request.execute(requestObject);
	}

	public ArrayList<String> getInsideRegions() {
		// Adds one UUID per entered beacon, so a region with several entered beacons appears
		// several times, in HashMap iteration order.
		ArrayList<String> regions = new ArrayList<String>();

		Iterator<?> it = mEnterBeacons.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry) it.next();
			IBeacon beacon = (IBeacon) pairs.getValue();
			regions.add(beacon.getProximityUuid());
		}
		return regions;
	}

	private Context getApplicationContext() {
		return context.getApplicationContext();
	}

	/**
	 * Sets the current filter
	 * 
	 * @param katFilter
	 *            the filter to use
	 */
	public void setFilter(int katFilter) {
		// Writes a static field of KATConfiguration, so the filter is shared rather than held per
		// manager.
		KATConfiguration.currentFilter = katFilter;
	}

	// Beacon listener
	private IBeaconConsumer mBeaconConsumer = new IBeaconConsumer() {

		@Override
		public void onIBeaconServiceConnect() {
			KLog.d(LOGTAG, "#Beacon serviceConnect");
			// Notifiers are set before any region starts, so the first callbacks have a target.
			iBeaconManager.setMonitorNotifier(mMonitorNotifier);
			iBeaconManager.setRangeNotifier(mRangeNotifier);

			// mBeaconTokens must already be set by bindBeacons. Each token is passed as the first
			// two Region arguments, with null for the other two.
			for (String token : mBeaconTokens) {
				try {
					iBeaconManager.startMonitoringBeaconsInRegion(new Region(token, token, null, null));

				} catch (RemoteException e) {
					KLog.d(LOGTAG, "#Beacon beaconError: " + e.getMessage());

				}
				// Separate try blocks, so a failure to start monitoring still lets ranging start,
				// and one token's error does not stop the others.
				try {
					iBeaconManager.startRangingBeaconsInRegion(new Region(token, token, null, null));
				} catch (RemoteException e) {
					KLog.d(LOGTAG, "#Beacon beaconError: " + e.getMessage());

				}
			}

		}

		@Override
		public Context getApplicationContext() {
			return context.getApplicationContext();
		}

		// Left empty; binding goes through the application context below.
		@Override
		public void unbindService(ServiceConnection connection) {
			// no def
		}

		@Override
		public boolean bindService(Intent intent, ServiceConnection connection, int mode) {
			// Binds through the application context of the stored context.
			return getApplicationContext().bindService(intent, connection, mode);
		}
	};

	// enter/exit notification listener
	private MonitorNotifier mMonitorNotifier = new MonitorNotifier() {

		@Override
		public void didEnterRegion(Region region) {
			KLog.d(LOGTAG, "#Beacon enterRegion: " + region.getProximityUuid());
			// A region-level enter, separate from the per-beacon enters that ranging sends.
			sendRegionRequestToServer(region, KATActionType.KATActionTypeEnter);
		}

		@Override
		public void didExitRegion(Region region) {
			KLog.d(LOGTAG, "#Beacon exit region: " + region.getUniqueId());
			sendRegionRequestToServer(region, KATActionType.KATActionTypeExit);
		}

		@Override
		public void didDetermineStateForRegion(int state, Region region) {
			// State changes are only logged.
			KLog.d(LOGTAG, "#Beacon state for region: " + region.getUniqueId());
		}
	};

	// ranging listener
	private RangeNotifier mRangeNotifier = new RangeNotifier() {

		@Override
		public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region) {
			// Enter and exit bookkeeping runs before the range event for the same result.
			beaconSendRequests(iBeacons, region);
			rangeBeaconsInRegion(iBeacons, region);

		}
	};
}
