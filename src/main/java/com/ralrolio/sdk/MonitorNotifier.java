package com.ralrolio.sdk;

import com.ralrolio.sdk.beacon.Region;

/**
 * Callbacks for region monitoring. The state argument is OUTSIDE or INSIDE.
 */
public interface MonitorNotifier {

    /*
     * Region states
     */
    public static final int OUTSIDE = 0;
    public static final int INSIDE = 1;

    /**
     * Called when one or more beacons of the region have come into view.
     *
     * @param region A {@link Region} object that contains the beacons
     *               detected
     */
    public abstract void didEnterRegion(Region region);

    /**
     * Called when no beacons of the region are in view anymore.
     */
    public abstract void didExitRegion(Region region);

    public abstract void didDetermineStateForRegion(int state, Region region);
}
