/*
 * Checks that ApiClient.postWithCodeListener, run against the stub server, delivers either the
 * response or the Volley error to the right callback. The listener stores the reply, prefixed with
 * the request code, or the error in atomic references. The answered poll waits until either one is
 * set, and the tests then read the listener's results and the request the stub recorded.
 */
package com.lanvilix.beingintouch.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.VolleyError;
import com.lanvilix.beingintouch.SKApp;
import com.lanvilix.beingintouch.StubServer;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Rule
    public StubServer server = new StubServer();

    /**
     * Written by the listener callbacks and read by the answered poll and the asserts; exactly one
     * of the two is expected to be set.
     */
    private final AtomicReference<String> reply = new AtomicReference<>();
    private final AtomicReference<VolleyError> error = new AtomicReference<>();
    private final ApiCodeResponseListener listener = new ApiCodeResponseListener() {
        @Override
        public void onResponse(String response, int code) {
            // Joining the code and the body into one string lets a single assert check both, e.g.
            // "57:{...}".
            reply.set(code + ":" + response);
        }

        @Override
        public void onError(VolleyError e) {
            error.set(e);
        }
    };

    private final Callable<Boolean> answered = new Callable<Boolean>() {
        public Boolean call() {
            return reply.get() != null || error.get() != null;
        }
    };

    @Test
    public void replyReachesTheListenerWithTheRequestCode() throws Exception {
        // The stored token is what the request sends in its auth-token header, as the last assert
        // checks.
        PrefsUtils.saveString(SKApp.getInstance().getString(com.lanvilix.beingintouch.R.string.pref_auth_token), "token-1");
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", "1");

        // The request code 57 is not sent to the server; it comes back only through the listener.
        ApiClient.create().postWithCodeListener(SKApp.getInstance(), "GetNotificationStatus", params, 57, listener);
        StubServer.await(answered);

        assertNull(error.get());
        // The reply is the failure message, so a mismatch prints what actually came back.
        assertTrue(reply.get(), reply.get().startsWith("57:") && reply.get().contains("\"notification_on\":0"));
        assertEquals("1", server.stub.last("GetNotificationStatus").params.get("user_id"));
        assertEquals("token-1", server.stub.last("GetNotificationStatus").headers.get("auth-token"));
    }

    @Test
    public void errorStatusReachesOnError() throws Exception {
        // The stub has no handler for this endpoint, and the test expects it to answer with HTTP
        // 404, which must arrive through onError.
        ApiClient.create().postWithCodeListener(SKApp.getInstance(), "NoSuchEndpoint", new HashMap<String, String>(), 1, listener);
        StubServer.await(answered);

        assertNull(reply.get());
        assertEquals(404, error.get().networkResponse.statusCode);
    }
}
