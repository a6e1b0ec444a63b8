/*
 * Integer codes for a request's eventType; trackAction sends ACTION.
 */
package com.ralrolio.sdk.engine;

public class KATTrackingEvent {

    public static final int PRESENT = 0;
    public static final int ACTION = 1;
    public static final int ERROR = 2;

}
