package com.ralrolio.sdk.beacon.client;

/**
 * Stand-in part of the Bluetooth iBeacon library whose interfaces were copied into
 * com.ralrolio.sdk.beacon: the error a beacon data provider reports.
 */
public class DataProviderException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataProviderException(String message) {
		super(message);
	}
}
