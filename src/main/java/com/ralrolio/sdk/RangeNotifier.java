package com.ralrolio.sdk;

import com.ralrolio.sdk.beacon.IBeacon;
import com.ralrolio.sdk.beacon.Region;

import java.util.Collection;

/**
 * Called after each ranging scan. The collection may be empty when no beacons are seen.
 */
public interface RangeNotifier {

    /**
     * Called with an estimate of the distance to visible beacons
     *
     * @param iBeacons A collection of {@link IBeacon} objects that have been seen in the last scan
     * @param region   The {@link Region} object that defines the criteria
     */
    public abstract void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region);
}
