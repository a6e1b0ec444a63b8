/*
 * Turns the config's geofence regions into LocationManager proximity alerts. Their PendingIntents
 * broadcast a private action back to a receiver that the constructor registers. When Android fires
 * an alert, the receiver reads the region identifier and the entering flag and posts an enter or
 * exit advert request for that region. The answer goes to KATBackendResponseManager together with
 * the shared KATEvent. mAlerts keeps the alerts currently registered, so updateGeofences can
 * remove them before adding the new list.
 */
package com.ralrolio.sdk.geofence;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import com.google.gson.internal.LinkedTreeMap;
import com.ralrolio.sdk.engine.KATActionType;
import com.ralrolio.sdk.engine.KATAdvert;
import com.ralrolio.sdk.engine.KATBackendResponseManager;
import com.ralrolio.sdk.engine.KATEvent;
import com.ralrolio.sdk.engine.KATRequestAdvertPayload;
import com.ralrolio.sdk.network.KATEndPoints;
import com.ralrolio.sdk.network.KATPostReqAsync;
import com.ralrolio.sdk.network.KATRequest;
import com.ralrolio.sdk.network.KATRequestDone;
import com.ralrolio.sdk.network.KATResponse;
import com.ralrolio.sdk.utils.KLog;

import java.util.ArrayList;

/**
 * Watches the geofence regions of the config with proximity alerts and sends an enter or exit
 * region request when the device crosses one; the answer goes to KATBackendResponseManager.
 */
public class KATGeofenceManager {

	private static final String LOGTAG = KATGeofenceManager.class.getSimpleName();
	/**
	 * Used as the action of every alert intent and of the receiver's filter; the two must match
	 * for crossings to arrive.
	 */
	private static final String ACTION_PROXIMITY = "com.ralrolio.sdk.GEOFENCE_PROXIMITY";
	private static final String EXTRA_IDENTIFIER = "identifier";

	private Context context;
	private KATEvent callbackContext;
	private String apiToken;
	/**
	 * Kept in registration order. A region's position in this list is also its PendingIntent
	 * request code.
	 */
	private final ArrayList<PendingIntent> mAlerts = new ArrayList<PendingIntent>();

	public KATGeofenceManager(Context context, KATEvent callbackContext, String apiToken) {
		// The receiver is registered on the application context, not on the activity passed in.
		this.context = context.getApplicationContext();
		this.callbackContext = callbackContext;
		this.apiToken = apiToken;
		this.context.registerReceiver(mProximityReceiver, new IntentFilter(ACTION_PROXIMITY));
	}

	/**
	 * Replaces the watched regions, so an empty list clears them. Each region map has the keys
	 * identifier, latitude, longitude and radius.
	 */
	public void updateGeofences(ArrayList<LinkedTreeMap> geofences) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// Old alerts are removed and cancelled first, so none can fire for a region that is no
		// longer in the list.
		for (PendingIntent alert : mAlerts) {
			locationManager.removeProximityAlert(alert);
			alert.cancel();
		}
		mAlerts.clear();

		for (LinkedTreeMap region : geofences) {
			Intent intent = new Intent(ACTION_PROXIMITY);
			intent.putExtra(EXTRA_IDENTIFIER, (String) region.get("identifier"));
			// The request code is the region's index, 0 for the first. Distinct codes keep the
			// PendingIntents apart, because the intents differ only in extras, which PendingIntent
			// matching ignores. FLAG_UPDATE_CURRENT puts the new identifier into any reused
			// PendingIntent.
			PendingIntent alert = PendingIntent.getBroadcast(context, mAlerts.size(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			// Values go through Number so any numeric type parsed from JSON works; a missing key
			// throws NullPointerException. An expiration of -1 keeps the alert until it is
			// removed.
			locationManager.addProximityAlert(((Number) region.get("latitude")).doubleValue(),
					((Number) region.get("longitude")).doubleValue(),
					((Number) region.get("radius")).floatValue(), -1, alert);
			mAlerts.add(alert);
		}
	}

	private void sendRegionRequestToServer(String identifier, final int action) {
		KATRequestAdvertPayload payload = new KATRequestAdvertPayload(context);
		payload.setActionType(action);
		payload.setRegionId(identifier);
		// State 0 is the value KATRequestPayload documents for an open app.
		payload.setState(0);

		KATRequest requestObject = new KATRequest(payload, String.format(KATEndPoints.ADVERT_URL, identifier), KATAdvert.class);

		KATPostReqAsync request = new KATPostReqAsync(apiToken, new KATRequestDone() {

			@Override
			public void KATRequestSuccess(KATResponse response) {
				KATBackendResponseManager responseManager = new KATBackendResponseManager(context);
				// Uses a fresh KATBackendResponseManager for each answer and passes the action
				// that was sent, so handling matches the crossing.
				responseManager.checkBackEndResponse(action, true, (KATAdvert) response.responseObject, callbackContext);
			}

			@Override
			public void KATRequestFailed(int responseCode, String errorMessage) {
			}
		});

		request.execute(requestObject);
	}

	// proximity alert listener
	private BroadcastReceiver mProximityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String identifier = intent.getStringExtra(EXTRA_IDENTIFIER);
			// LocationManager puts this extra on the fired broadcast, and crossGeofence does the
			// same in tests. A missing extra is treated as an exit.
			boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
			KLog.d(LOGTAG, "#Geofence " + (entering ? "enter: " : "exit: ") + identifier);
			sendRegionRequestToServer(identifier, entering ? KATActionType.KATActionTypeEnter : KATActionType.KATActionTypeExit);
		}
	};
}
