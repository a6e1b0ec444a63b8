package com.ralrolio.sdk.beacon;

/**
 * Replacement part of the Bluetooth iBeacon library whose interfaces were copied into this
 * package: a region of beacons. A null UUID, major or minor matches any beacon; UUIDs compare
 * ignoring case.
 */
public class Region {

	private final String uniqueId;
	private final String proximityUuid;
	private final Integer major;
	private final Integer minor;

	public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
		this.uniqueId = uniqueId;
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public String getProximityUuid() {
		return proximityUuid;
	}

	public Integer getMajor() {
		return major;
	}

	public Integer getMinor() {
		return minor;
	}

	public boolean matchesIBeacon(IBeacon iBeacon) {
		return (proximityUuid == null || proximityUuid.equalsIgnoreCase(iBeacon.getProximityUuid()))
				&& (major == null || major == iBeacon.getMajor())
				&& (minor == null || minor == iBeacon.getMinor());
	}
}
