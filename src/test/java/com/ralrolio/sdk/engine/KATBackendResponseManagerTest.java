package com.ralrolio.sdk.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.ralrolio.sdk.SdkTest;
import com.ralrolio.sdk.utils.KATSharedPreferences;

import org.junit.Test;

import java.util.Arrays;

public class KATBackendResponseManagerTest extends SdkTest {

    private static final String ASSET = "\"assets\":[{\"title\":\"A\"}]";

    private void check(int action, boolean active, String json) {
        new KATBackendResponseManager(app).checkBackEndResponse(action, active,
                new Gson().fromJson(json, KATAdvert.class), events);
    }

    @Test
    public void advertsWithoutTheOptionalFlagsAreShownNotThrown() {
        check(KATActionType.KATActionTypeEnter, true, "{\"type\":0," + ASSET + "}");
        check(KATActionType.KATActionTypeEnter, false, "{\"type\":2," + ASSET + "}");
        check(KATActionType.KATActionTypeEnter, false, "{\"type\":0,\"shouldTriggerBackground\":false," + ASSET + "}");
        assertEquals(Arrays.asList("dataFromBeaconsReceived:A"), events.calls);
        assertNull(KATSharedPreferences.getAdvertResponse(app));
    }
}
