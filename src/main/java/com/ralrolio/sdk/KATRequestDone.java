package com.ralrolio.sdk;

/**
 * Completion callbacks for KATPostReqAsync, invoked on the main thread.
 */
interface KATRequestDone {
    void KATRequestSuccess(KATBeaconAdvert response);
    void KATRequestFailed(int code, String result);
}
