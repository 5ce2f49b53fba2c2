/*
 * Checks that MitatoAPI.init sets the base URL and time-out only for requests built after the
 * call. A request built before init keeps failing with the not-initialized exception. A request
 * built after init reaches the echo server at /items and reports the 1234 time-out.
 */
package com.mitato.api;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.EchoServer;

// Runs in a JVM of its own (surefire reuseForks=false), so MitatoAPI starts uninitialized.
@RunWith(RobolectricTestRunner.class)
public class ConfigureTest {
    @Test
    public void initSetsTheDefaultsOfRequestsCreatedAfterIt() throws Exception {
        final MitatoAPI.Request early = new MitatoAPI.Request("items");
        assertEquals("Not initialized!", ((Exception) MitatoAPI.onRequest(early)).getMessage());

        // Port 0 lets the system choose a free port, which is read back through getAddress when
        // building the base URL.
        final HttpServer server = EchoServer.start(0);

        try {
            MitatoAPI.init("http://127.0.0.1:" + server.getAddress().getPort(), 1234, JSONObject.class);

            // A request keeps the base it was created with.
            assertEquals("Not initialized!", ((Exception) MitatoAPI.onRequest(early)).getMessage());

            // Built after init, so it takes the new base and the 1234 time-out even though it
            // never sets a time-out itself.
            final MitatoAPI.Request request = new MitatoAPI.Request("items");
            final MitatoAPI.Response response = (MitatoAPI.Response) MitatoAPI.onRequest(request);

            assertEquals(1234, request.getTimeOut());
            assertEquals("/items", ((JSONObject) response.getData()).getString("path"));
        } finally {
            server.stop(0);
        }
    }
}
