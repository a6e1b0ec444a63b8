package com.ralrolio.sdk.advertisement;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * KATAdvertisement POJO: the ad that loadAd reads from the backend.
 */
@SuppressWarnings("serial")
public class KATAdvertisement implements Serializable {

	/**
	 * Names the ad in the path of the ad action request.
	 */
	@SerializedName("key")
	@Expose
	protected Integer key;
}
