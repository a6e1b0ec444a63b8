/*
 * The callback pair a request uses to report a parsed answer or a failure.
 */
package com.ralrolio.sdk;

import com.ralrolio.sdk.engine.KATAdvert;

interface KATRequestDone {
    void KATRequestSuccess(KATAdvert response);
    void KATRequestFailed(int code, String result);
}
