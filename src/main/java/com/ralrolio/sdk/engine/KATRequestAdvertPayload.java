/*
 * Advert request body that adds no fields of its own, with both a context constructor and an empty
 * one.
 */
package com.ralrolio.sdk.engine;

import android.content.Context;

import com.ralrolio.sdk.network.KATRequestPayload;

public class KATRequestAdvertPayload extends KATRequestPayload {
    //main constructor
    public KATRequestAdvertPayload(Context context) {
        super(context);
    }

    //minimal Object constructor
    public KATRequestAdvertPayload() {
    }


}
