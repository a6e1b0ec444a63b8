/*
 * Fetches an advertisement from the backend and reports user actions on it. loadAd posts a request
 * keyed by the advertising id, or by the device id when that is null, and hands any returned
 * KATAdvertisement to callbackContext.advertisementUpdated. adAction posts to an action endpoint
 * keyed by the advertisement's key and does not read the reply. Both posts go through
 * KATPostReqAsync with the stored apiToken and a KATRequestPayload built from the stored context.
 */
package com.ralrolio.sdk.advertisement;

import android.content.Context;

import com.ralrolio.sdk.engine.KATEvent;
import com.ralrolio.sdk.network.KATPostReqAsync;
import com.ralrolio.sdk.network.KATRequest;
import com.ralrolio.sdk.network.KATRequestDone;
import com.ralrolio.sdk.network.KATRequestPayload;
import com.ralrolio.sdk.network.KATResponse;
import com.ralrolio.sdk.utils.KATSystemInformation;

public class KATAdvertisementManager {

	private Context context;
	private KATEvent callbackContext;
	private String apiToken;

	public KATAdvertisementManager(Context context, KATEvent callbackContext, String apiToken) {
		this.context = context;
		this.callbackContext = callbackContext;
		this.apiToken = apiToken;
	}

	public void loadAd() {

		// The advertising id is preferred; the device id from KATSystemInformation is used only
		// when advertId is null.
		KATRequest requestObject = new KATRequest(new KATRequestPayload(context), String.format("https://ads-backend.example/ad/%s",
				KATSystemInformation.advertId != null ? KATSystemInformation.advertId : KATSystemInformation.getDeviceId()), KATAdvertisement.class);

		KATPostReqAsync request = new KATPostReqAsync(apiToken, new KATRequestDone() {

			@Override
			public void KATRequestSuccess(KATResponse response) {
				// A reply without a response object, or a failed request, leaves callbackContext
				// untouched.
				if (response.responseObject != null) {

					KATAdvertisement advertisement = (KATAdvertisement) response.responseObject;
					callbackContext.advertisementUpdated(advertisement);
				}
			}

			@Override
			public void KATRequestFailed(int responseCode, String errorMessage) {
			}
		});

		request.execute(requestObject);
	}

	public void adAction(KATAdvertisement advertisement) {

		// advertisement must be non-null, because its key is placed in the URL path.
		KATRequest requestObject = new KATRequest(new KATRequestPayload(context), String.format("https://ads-backend.example/ad/action/%s", advertisement.key), KATAdvertisement.class);

		// No completion listener is passed, so the reply to the action post is not read anywhere.
		KATPostReqAsync request = new KATPostReqAsync(apiToken, null);

		request.execute(requestObject);
	}
}
