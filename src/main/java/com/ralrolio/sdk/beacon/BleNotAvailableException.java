/*
 * Unchecked exception that only carries a message passed to RuntimeException.
 */
package com.ralrolio.sdk.beacon;

public class BleNotAvailableException extends RuntimeException {

	private static final long serialVersionUID = 2242747823097637729l;

	public BleNotAvailableException(String string) {
		super(string);
	}
}
