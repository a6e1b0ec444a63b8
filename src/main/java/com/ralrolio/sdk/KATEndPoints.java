/*
 * Holds the advert endpoint address and the beacon id field name.
 */
package com.ralrolio.sdk;

public class KATEndPoints {

    protected static final String ADVERT_URL = "https://adserver.example/advert/";

    protected static final String ADVERT_BEACON_ID = "beaconId";
}
