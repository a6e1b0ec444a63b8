/*
 * Callbacks for region enter, exit and state changes, with OUTSIDE and INSIDE state values.
 */
package com.ralrolio.sdk.beacon;

public interface MonitorNotifier {
	public static final int OUTSIDE = 0;
	public static final int INSIDE = 1;

	public void didEnterRegion(Region region);

	public void didExitRegion(Region region);

	public void didDetermineStateForRegion(int state, Region region);

}
