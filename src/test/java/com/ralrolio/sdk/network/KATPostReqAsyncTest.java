/*
 * Sends KATRequests through KATPostReqAsync and records what reaches its KATRequestDone. On
 * success that is the parsed response object; on failure it is the error code and message. Each
 * call adds exactly one entry to results, which is what post waits for.
 */
package com.ralrolio.sdk.network;

import static org.junit.Assert.assertEquals;

import com.ralrolio.sdk.SdkTest;
import com.ralrolio.sdk.engine.KATAdvert;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KATPostReqAsyncTest extends SdkTest {

    private final List<Object> results = new ArrayList<>();

    private void post(String url, Class expectedClass) throws Exception {
        // results keeps earlier entries, so the count taken before the call lets post wait for
        // this call's result alone.
        final int before = results.size();
        new KATPostReqAsync("token-1", new KATRequestDone() {
            @Override
            public void KATRequestSuccess(KATResponse response) {
                results.add(response.responseObject);
            }

            @Override
            public void KATRequestFailed(int errorCode, String message) {
                results.add(errorCode + " " + message);
            }
        }).execute(new KATRequest(new KATRequestPayload(), url, expectedClass));
        waitFor(() -> results.size() > before);
    }

    @Test
    public void aSuccessIsParsedIntoTheExpectedClassOrPlainObjects() throws Exception {
        // The string "12" becomes the Integer key 12, the unknown type "view" becomes -1, and
        // visualMode 1 is kept.
        backend.answer("/advert/x", 200, "{\"key\":\"12\",\"type\":\"view\",\"visualMode\":1}");
        post("https://sdk-backend.example/advert/x", KATAdvert.class);
        KATAdvert advert = (KATAdvert) results.get(0);
        assertEquals(Integer.valueOf(12), advert.getKey());
        assertEquals(Integer.valueOf(-1), advert.getType());
        assertEquals(Integer.valueOf(1), advert.getVisualMode());

        backend.answer("/config/", 200, "[{\"type\":0}]");
        // With no expected class the JSON is parsed into plain lists and maps, so type 0 comes
        // back as the double 0.0.
        post("https://sdk-backend.example/config/", null);
        assertEquals(0.0, ((List<Map>) results.get(1)).get(0).get("type"));

        // An empty 200 gives a null result. The first request's body shows that an empty payload
        // is sent as {}.
        post("https://sdk-backend.example/action/", null);
        assertEquals(null, results.get(2));
        assertEquals("{}", backend.requests().get(0).body);
    }

    @Test
    public void otherStatusesAndConnectionErrorsAreFailures() throws Exception {
        backend.answer("/config/", 503, "down");
        post("https://sdk-backend.example/config/", null);
        // A 503 is a failure reported with the status code and its reason phrase.
        assertEquals("503 Service Unavailable", results.get(0));

        // Nothing listens on port 4, so the connection is refused; that is reported with code 1
        // and the exception's message.
        post("https://sdk-backend.example:4/config/", null);
        assertEquals("1 Connection refused", results.get(1));
    }
}
