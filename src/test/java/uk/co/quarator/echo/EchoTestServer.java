package uk.co.quarator.echo;

import static org.junit.Assert.assertNotNull;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The local collector for every echo vendor (and the remote config), set as the run's settings.
 */
class EchoTestServer {

    final MockWebServer server = new MockWebServer();
    private final List<HttpUrl> seen = new ArrayList<>();

    String start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(request.getPath().startsWith("/config/") ? "{}" : "");
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        String base = "http://127.0.0.1:" + server.getPort();
        System.setProperty("echo.ati.domain", base);
        System.setProperty("echo.remote_config_url", base + "/config/");
        return base;
    }

    void stop() throws IOException {
        System.clearProperty("echo.ati.domain");
        System.clearProperty("echo.remote_config_url");
        server.shutdown();
    }

    /**
     * The first request to the path whose query has key=value (any value if null), waiting for it.
     */
    HttpUrl await(String path, String key, String value) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            for (Iterator<HttpUrl> it = seen.iterator(); it.hasNext(); ) {
                HttpUrl url = it.next();
                String actual = key == null ? null : url.queryParameter(key);
                if (url.encodedPath().startsWith(path) && (key == null || (value == null ? actual != null : value.equals(actual)))) {
                    it.remove();
                    return url;
                }
            }
            RecordedRequest request = server.takeRequest(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            assertNotNull("no request to " + path + " with " + key + "=" + value + " in " + seen, request);
            seen.add(request.getRequestUrl());
        }
    }

    /** Every request received so far or within the wait, to show what did not arrive. */
    List<HttpUrl> drain(long waitMs) throws InterruptedException {
        RecordedRequest request;
        while ((request = server.takeRequest(waitMs, TimeUnit.MILLISECONDS)) != null) {
            seen.add(request.getRequestUrl());
        }
        return seen;
    }
}
