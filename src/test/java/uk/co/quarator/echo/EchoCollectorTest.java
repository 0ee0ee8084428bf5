/*
 * Runs a MockWebServer on the loopback interface as the collector for every request the echo code
 * makes, and points the echo code at it through two system properties before each test. Every
 * reply has an empty body, except that paths under /config/ get an empty JSON object. Subclass
 * tests call await or anyTo, which pull recorded requests off the server into the shared seen
 * list. await consumes the match it returns, so two awaits need two matching requests, while anyTo
 * only looks. A bare Activity, built fresh for each test, serves as the context.
 */
package uk.co.quarator.echo;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A local collector for every echo vendor and the remote config, set as the run's settings.
 */
abstract class EchoCollectorTest {

    final MockWebServer server = new MockWebServer();
    /**
     * Requests taken from the server but not yet matched. await and anyTo share it, so a request
     * read while waiting for a different one is kept for later.
     */
    private final List<HttpUrl> seen = new ArrayList<>();
    String collectorUrl;
    ActivityController<Activity> controller;
    Activity activity;

    @Before
    public void startCollector() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // A path starting with /config/ gets "{}", so the remote config reads as an empty
                // object; any other path gets an empty body with MockResponse's default status
                // 200.
                return new MockResponse().setBody(request.getPath().startsWith("/config/") ? "{}" : "");
            }
        });
        // Port 0 lets the system pick a free port, which is read back just after.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        collectorUrl = "http://127.0.0.1:" + server.getPort();
        // Both properties are set before the activity or any client exists, and stopCollector
        // clears them, so they last exactly one test.
        System.setProperty("echo.ati.domain", collectorUrl);
        System.setProperty("echo.remote_config_url", collectorUrl + "/config/");
        // setup brings the activity to resumed, so a test can later stop it to put the app in the
        // background.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopCollector() throws Exception {
        System.clearProperty("echo.ati.domain");
        System.clearProperty("echo.remote_config_url");
        server.shutdown();
    }

    /**
     * Arguments alternate key and value: map("a","1","b","2") gives {a=1, b=2}. An odd count
     * throws ArrayIndexOutOfBoundsException at the last key, and a repeated key keeps its last
     * value.
     */
    static HashMap<String, String> map(String... keyValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * The first request to the path whose query has key=value (any value if null), waiting for it.
     */
    HttpUrl await(String path, String key, String value) throws InterruptedException {
        // One fifteen-second deadline covers the whole wait, not each takeRequest.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            for (Iterator<HttpUrl> it = seen.iterator(); it.hasNext(); ) {
                HttpUrl url = it.next();
                String actual = url.queryParameter(key);
                // The path matches as a prefix of the encoded path, and the key must be present; a
                // null value accepts any value.
                if (url.encodedPath().startsWith(path) && actual != null && (value == null || value.equals(actual))) {
                    // The match is removed, so a later await for the same pattern needs a second
                    // request.
                    it.remove();
                    return url;
                }
            }
            // Waits for whatever time is left, at least 1 ms. A null after the deadline fails the
            // assertion, whose message lists every unmatched URL seen so far.
            RecordedRequest request = server.takeRequest(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            assertNotNull("no request to " + path + " with " + key + "=" + value + " in " + seen, request);
            seen.add(request.getRequestUrl());
        }
    }

    /** Whether any request to the path arrives, waiting a second for more. */
    boolean anyTo(String path) throws InterruptedException {
        RecordedRequest request;
        // Keeps reading until a full second passes with no request, so it returns only once the
        // traffic has gone quiet.
        while ((request = server.takeRequest(1, TimeUnit.SECONDS)) != null) {
            seen.add(request.getRequestUrl());
        }
        // Unlike await, this leaves matching requests in seen.
        for (HttpUrl url : seen) {
            if (url.encodedPath().startsWith(path)) {
                return true;
            }
        }
        return false;
    }
}
