/*
 * Beacon data contract: coordinates, a string key-value store, a sync reported through a notifier,
 * and a dirty flag.
 */
package com.ralrolio.sdk.beacon;

public interface IBeaconData {
	public Double getLatitude();

	public void setLatitude(Double latitude);

	public void setLongitude(Double longitude);

	public Double getLongitude();

	public String get(String query);

	public void set(String key, String value);

	public void sync(IBeaconDataNotifier notifier);

	public boolean isDirty();

}
