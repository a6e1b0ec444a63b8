package com.ralrolio.sdk.engine;

import com.ralrolio.sdk.advertisement.KATAdvertisement;

import java.util.ArrayList;

/**
 * KAT event listener for all server responses
 *
 */
public interface KATEvent {

	/**
	 * 
	 * @param fullscreenActivity
	 * @param asset
	 */
	public void fullScreenImageShouldDisplay(Class fullscreenActivity, KATAssets asset);

	/**
	 * 
	 * @param asset
	 * @param fullscreenActivity
	 */
	public void notificationShouldDisplay(KATAssets asset, @SuppressWarnings("rawtypes") Class fullscreenActivity);

	/**
	 * 
	 * @param asset
	 */
	public void dataFromBeaconsReceived(KATAssets asset);

	/**
	 * Detailed information of beacons in range
	 */
	public void advertisementUpdated(KATAdvertisement katAdvertisement);

	/**
	 * Distance information
	 */
	public void rangeInMeters(double mDistance);

	/**
	 * available filters from KAT backend
	 */
	public void availableAudienceTagsReceived(ArrayList<String> filters);

}
