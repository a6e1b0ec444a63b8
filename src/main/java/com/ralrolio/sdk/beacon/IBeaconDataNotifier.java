/*
 * Callback carrying a beacon, its data, and any provider exception from a sync.
 */
package com.ralrolio.sdk.beacon;

import com.ralrolio.sdk.beacon.client.DataProviderException;

public interface IBeaconDataNotifier {
	public  void iBeaconDataUpdate(IBeacon originalBeacon, IBeaconData commlinkData, DataProviderException dataProviderException);
}
