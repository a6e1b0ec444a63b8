/*
 * Request body for tracked actions. It extends the base payload with a free-form payload map and
 * an eventType code, which Gson serializes under the names "payload" and "eventType".
 * KATManager.trackAction fills both, setting eventType to KATTrackingEvent.ACTION.
 */
package com.ralrolio.sdk.engine;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.ralrolio.sdk.network.KATRequestPayload;

import java.util.HashMap;

public class KATRequestActionPayload extends KATRequestPayload {

    public KATRequestActionPayload(Context context) {
        super(context);
    }

    @SerializedName("payload")
    private HashMap<Object, Object> payload;

    public HashMap<Object, Object> getPayload() {
        return payload;
    }

    public void setPayload(HashMap<Object, Object> payload) {
        this.payload = payload;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    @SerializedName("eventType")
    private int eventType;
}
