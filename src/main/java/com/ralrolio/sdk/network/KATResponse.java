/*
 * Immutable wrapper around one response object; the final field is set only by the constructor.
 */
package com.ralrolio.sdk.network;

public class KATResponse {
    private static final String LOGTAG = KATPostReqAsync.class.getSimpleName();

    public final Object responseObject;

    public KATResponse(Object responseObject) {
        this.responseObject = responseObject;
    }
}
