/*
 * currentFilter starts at 1 even though KATHandlerFilterAll is declared after it, because that
 * field is a compile-time constant. The data, alert and view filters are 2, 4 and 8.
 */
package com.ralrolio.sdk.engine;

public class KATConfiguration {

	/**
	 * Current KAT configuration
	 */
	public static int currentFilter = KATConfiguration.KATHandlerFilterAll;

	/**
	 * Static Handlers
	 */
	public static final int KATHandlerFilterAll = 1;
	public static int KATHandlerFilterData = 1 << 1;
	public static int KATHandlerFilterAlert = 1 << 2;
	public static int KATHandlerFilterView = 1 << 3;
}
