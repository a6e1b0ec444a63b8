/*
 * Declares one operation that requests data for a given beacon and hands it a notifier along with
 * it.
 */
package com.ralrolio.sdk.beacon.client;

import com.ralrolio.sdk.beacon.IBeacon;
import com.ralrolio.sdk.beacon.IBeaconDataNotifier;

public interface IBeaconDataFactory 
{
	public void requestIBeaconData(IBeacon iBeacon, IBeaconDataNotifier iBeaconDataNotifier);
}
