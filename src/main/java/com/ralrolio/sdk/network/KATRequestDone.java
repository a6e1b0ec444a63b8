/*
 * Callback pair: one reports success with a KATResponse, the other failure with a code and
 * message.
 */
package com.ralrolio.sdk.network;

public interface KATRequestDone {
    void KATRequestSuccess(KATResponse katResponse);

    void KATRequestFailed(int errorCode, String message);
}
