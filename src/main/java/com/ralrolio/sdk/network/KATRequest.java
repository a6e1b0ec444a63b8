/*
 * Immutable bundle of a request payload, its target URL and a Class value, all final and set only
 * by the constructor.
 */
package com.ralrolio.sdk.network;

public class KATRequest {
    private static final String LOGTAG = KATPostReqAsync.class.getSimpleName();

    public final Object payloadObject;
    public final String url;
    public final Class expectedClass;

    public KATRequest(Object payloadObject, String url, Class expectedClass) {
        this.payloadObject = payloadObject;
        this.url = url;
        this.expectedClass = expectedClass;
    }
}
