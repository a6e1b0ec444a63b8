/*
 * Callback receiving the beacons ranged in one region per scan.
 */
package com.ralrolio.sdk.beacon;

import java.util.Collection;

public interface RangeNotifier {
	public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region);
}
