/*
 * Sends real requests through VolleySingleton's queue to a JDK HttpServer started on a free local
 * port for each test. The server's handler records each request's method, selected headers and
 * body under keys built from the path, then answers with a JSON token or a customer object. The
 * test's callbacks put the result into the shared delivered slot, which awaitDelivery polls while
 * idling the main looper.
 */
package com.zendavio.cocosoftrestapi.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.PatchCustomerData;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.requests.PatchCustomer;
import com.zendavio.cocosoftrestapi.requests.TestCaller;
import com.zendavio.cocosoftrestapi.requests.c29_3.GetAuthToken;
import com.zendavio.cocosoftrestapi.session.VolleySingleton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Requests queued like the app does (VolleySingleton with OkHttpStack) against a local HTTP server.
 */
// the REST client needs none of the app's start-up
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OkHttpStackTest {

    private HttpServer server;
    /**
     * Written by the server's handler thread and read by the test thread, hence a concurrent map;
     * keys look like "/api/AuthToken method".
     */
    private final Map<String, String> seen = new ConcurrentHashMap<>();
    /**
     * A single slot for whatever the current request delivers, either its result or its
     * RequestError; null means nothing has arrived yet.
     */
    private final Object[] delivered = new Object[1];

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which the test reads back through
        // server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path under /api/ goes to answer, so any request the client builds there is
        // recorded.
        server.createContext("/api/", this::answer);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        seen.put(path + " method", exchange.getRequestMethod());
        // String.valueOf turns a missing header into the text "null", because ConcurrentHashMap
        // refuses null values.
        seen.put(path + " auth", String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        seen.put(path + " version", String.valueOf(exchange.getRequestHeaders().getFirst("X-App-Version")));
        seen.put(path + " type", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[1024];
            // Copies the body in chunks of up to 1024 bytes until read returns -1 at the end of
            // the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        seen.put(path + " body", body.toString("UTF-8"));
        // Paths ending in AuthToken get a JSON string, which the token request is expected to
        // deliver as tok-123; all other paths get customer 4, named Firma.
        byte[] answer = (path.endsWith("AuthToken") ? "\"tok-123\"" : "{\"id\":4,\"name\":\"Firma\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private Object awaitDelivery() throws InterruptedException {
        // Runs up to 500 rounds of 20 ms, about 10 seconds in total, idling the main looper each
        // round so responses posted there reach the callbacks. Returns null if nothing arrived.
        for (int i = 0; i < 500 && delivered[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return delivered[0];
    }

    @Test
    public void requestsTravelWithCredentialsAndAllMethods() throws Exception {
        TestCaller caller = new TestCaller("http://127.0.0.1:" + server.getAddress().getPort() + "/api/");

        VolleySingleton.getInstance().addRequestToQueue(new GetAuthToken(caller) {
            @Override
            protected void deliverResponse(String token) {
                delivered[0] = token;
            }

            @Override
            public void deliverRequestError(RequestError requestError) {
                delivered[0] = requestError;
            }
        }, RuntimeEnvironment.getApplication());
        assertEquals("tok-123", awaitDelivery());
        assertEquals("GET", seen.get("/api/AuthToken method"));
        // Basic authentication of the caller's login: the base64 of "anna:secret".
        assertEquals("Basic " + Base64.getEncoder().encodeToString("anna:secret".getBytes(StandardCharsets.UTF_8)),
                seen.get("/api/AuthToken auth"));
        assertEquals("A - 1.0 (test)", seen.get("/api/AuthToken version"));

        // PATCH, which HttpURLConnection can't send
        delivered[0] = null;
        // delivered was cleared just before this request, so the wait cannot return the first
        // request's token.
        VolleySingleton.getInstance().addRequestToQueue(new PatchCustomer(caller, 4, new PatchCustomerData()) {
            @Override
            protected void deliverResponse(Customer customer) {
                delivered[0] = customer;
            }

            @Override
            public void deliverRequestError(RequestError requestError) {
                delivered[0] = requestError;
            }
        }, RuntimeEnvironment.getApplication());
        assertEquals(new Customer(4, "Firma"), awaitDelivery());
        assertEquals("PATCH", seen.get("/api/Customers/4 method"));
        // The empty PatchCustomerData is sent as "{}" with a Content-Type of plain
        // application/json, without a charset.
        assertEquals("{}", seen.get("/api/Customers/4 body"));
        assertEquals("application/json", seen.get("/api/Customers/4 type"));
    }
}
