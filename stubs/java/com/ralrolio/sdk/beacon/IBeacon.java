package com.ralrolio.sdk.beacon;

/**
 * Replacement part of the Bluetooth iBeacon library whose interfaces were copied into this
 * package: one beacon read from an iBeacon advertisement.
 */
public class IBeacon {

	public static final int PROXIMITY_UNKNOWN = 0;
	public static final int PROXIMITY_IMMEDIATE = 1;
	public static final int PROXIMITY_NEAR = 2;
	public static final int PROXIMITY_FAR = 3;

	private final String proximityUuid;
	private final int major;
	private final int minor;
	private final int txPower;
	private final int rssi;

	protected IBeacon(String proximityUuid, int major, int minor, int txPower, int rssi) {
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
		this.txPower = txPower;
		this.rssi = rssi;
	}

	/**
	 * Reads the manufacturer data of a scan record: Apple's company id 0x004C, then 0x02 0x15, a
	 * 16-byte UUID, a 2-byte major, a 2-byte minor and the signed power measured at 1 m. Returns
	 * null when the record holds no iBeacon advertisement.
	 */
	public static IBeacon fromScanData(byte[] scanData, int rssi) {
		int i = 0;
		while (scanData != null && i + 1 < scanData.length && scanData[i] != 0) {
			int length = scanData[i] & 0xff;
			int type = scanData[i + 1] & 0xff;
			int data = i + 2;
			if (type == 0xff && length >= 26 && data + 25 <= scanData.length
					&& scanData[data] == 0x4c && scanData[data + 1] == 0x00
					&& scanData[data + 2] == 0x02 && scanData[data + 3] == 0x15) {
				StringBuilder uuid = new StringBuilder();
				for (int b = 0; b < 16; b++) {
					if (b == 4 || b == 6 || b == 8 || b == 10) {
						uuid.append('-');
					}
					uuid.append(String.format("%02x", scanData[data + 4 + b] & 0xff));
				}
				int major = ((scanData[data + 20] & 0xff) << 8) | (scanData[data + 21] & 0xff);
				int minor = ((scanData[data + 22] & 0xff) << 8) | (scanData[data + 23] & 0xff);
				return new IBeacon(uuid.toString(), major, minor, scanData[data + 24], rssi);
			}
			i += length + 1;
		}
		return null;
	}

	public String getProximityUuid() {
		return proximityUuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getRssi() {
		return rssi;
	}

	/**
	 * Metres from the rssi and the measured power by the log-distance path-loss model (free space,
	 * exponent 2); -1 when there is no rssi.
	 */
	public double getAccuracy() {
		if (rssi == 0) {
			return -1.0;
		}
		return Math.pow(10.0, (txPower - rssi) / 20.0);
	}

	public int getProximity() {
		double accuracy = getAccuracy();
		if (accuracy < 0) {
			return PROXIMITY_UNKNOWN;
		}
		if (accuracy < 0.5) {
			return PROXIMITY_IMMEDIATE;
		}
		return accuracy <= 4.0 ? PROXIMITY_NEAR : PROXIMITY_FAR;
	}
}
