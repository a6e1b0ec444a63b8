/*
 * Sends the audience requests for one device through KATPostReqAsync, each with apiToken and a
 * payload built from context. audienceTags and enrichProfileWithData put deviceKey into the URL.
 * concludeConfig is a two-step exchange: its answer, a list of package names, is checked against
 * the PackageManager and posted back by submitConcludes. Only the two requests that expect a list
 * have a callback. That callback does nothing on failure or on a null list.
 */
package com.ralrolio.sdk.audience;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ralrolio.sdk.engine.KATEvent;
import com.ralrolio.sdk.engine.KATRequestActionPayload;
import com.ralrolio.sdk.network.KATEndPoints;
import com.ralrolio.sdk.network.KATPostReqAsync;
import com.ralrolio.sdk.network.KATRequest;
import com.ralrolio.sdk.network.KATRequestDone;
import com.ralrolio.sdk.network.KATRequestPayload;
import com.ralrolio.sdk.network.KATResponse;
import com.ralrolio.sdk.utils.KATSystemInformation;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Audience requests for this device: the available tags, profile data, and which of the packages
 * named by the backend are installed. Failures are dropped silently.
 */
public class KATAudienceManager {

	private Context context;
	private KATEvent callbackContext;
	private String apiToken;

	public KATAudienceManager(Context context, KATEvent callbackContext, String apiToken) {
		this.context = context;
		this.callbackContext = callbackContext;
		this.apiToken = apiToken;
	}

	// The advertising id when one is known, else the device id.
	private String deviceKey() {
		// Makes the same choice KATRequestPayload makes for deviceId and advertId, so the URL key
		// and the body agree. With advert-1 stored, the audience URL ends in
		// /ad/audience/advert-1.
		return KATSystemInformation.advertId != null ? KATSystemInformation.advertId : KATSystemInformation.getDeviceId();
	}

	public void audienceTags() {
		// The last argument names the type expected back: here a list of tag strings such as
		// [sports, travel].
		KATRequest requestObject = new KATRequest(new KATRequestPayload(context), String.format(KATEndPoints.AD_AUDIENCE_URL, deviceKey()), ArrayList.class);

		KATPostReqAsync request = new KATPostReqAsync(apiToken, new KATRequestDone() {

			@Override
			public void KATRequestSuccess(KATResponse response) {
				if (response.responseObject != null) {
					callbackContext.availableAudienceTagsReceived((ArrayList<String>) response.responseObject);
				}
			}

			@Override
			public void KATRequestFailed(int responseCode, String errorMessage) {
			}
		});

		request.execute(requestObject);
	}

	public void enrichProfileWithData(HashMap keyValue) {
		KATRequestActionPayload payload = new KATRequestActionPayload(context);
		// The caller's map goes under the payload key, so {age=34} is posted as a body starting
		// {"payload":{"age":34}, followed by the device fields.
		payload.setPayload(keyValue);

		KATRequest requestObject = new KATRequest(payload, String.format(KATEndPoints.AD_PROFILE_URL, deviceKey()), null);
		// Has no callback, so the answer and any failure are ignored.
		new KATPostReqAsync(apiToken, null).execute(requestObject);
	}

	/**
	 * Asks for the package names to check, then submits for each whether it is installed.
	 */
	public void concludeConfig() {
		// Sent to a fixed URL that carries no device key.
		KATRequest requestObject = new KATRequest(new KATRequestPayload(context), KATEndPoints.CONCLUDE_CONFIG_URL, ArrayList.class);

		KATPostReqAsync request = new KATPostReqAsync(apiToken, new KATRequestDone() {

			@Override
			public void KATRequestSuccess(KATResponse response) {
				if (response.responseObject != null) {
					submitConcludes((ArrayList<String>) response.responseObject);
				}
			}

			@Override
			public void KATRequestFailed(int responseCode, String errorMessage) {
			}
		});

		request.execute(requestObject);
	}

	private void submitConcludes(ArrayList<String> packageNames) {
		HashMap<String, Boolean> concludes = new HashMap<String, Boolean>();
		PackageManager pm = context.getPackageManager();
		// Each name gets one map entry. A duplicate name only overwrites its entry with the same
		// result.
		for (String packageName : packageNames) {
			boolean installed;
			try {
				// getPackageInfo throws NameNotFoundException for a package that is not installed;
				// catching it is how the loop records false.
				pm.getPackageInfo(packageName, 0);
				installed = true;
			} catch (PackageManager.NameNotFoundException e) {
				installed = false;
			}
			concludes.put(packageName, installed);
		}

		// Example: for the names com.example.music and com.example.maps with only maps installed,
		// the submitted map is {com.example.music:false, com.example.maps:true}.
		KATRequestConcludePayload payload = new KATRequestConcludePayload(context);
		payload.setConcludes(concludes);
		new KATPostReqAsync(apiToken, null).execute(new KATRequest(payload, KATEndPoints.CONCLUDE_SUBMIT_URL, null));
	}
}
