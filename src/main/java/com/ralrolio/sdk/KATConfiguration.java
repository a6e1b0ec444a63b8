/*
 * Holds the process-wide response filter as a bit mask; the flags are distinct powers of two, so
 * they can be combined with OR.
 */
package com.ralrolio.sdk;

public class KATConfiguration {

    protected static int currentFilter = KATConfiguration.KATHandlerFilterAll;

    public static final int KATHandlerFilterAll = 1; // == 0b00000001
    public static int KATHandlerFilterData = 2; // == 0b00000010
    public static int KATHandlerFilterAlert = 4; // == 0b00000100
    public static int KATHandlerFilterView = 8; // == 0b00001000

}
