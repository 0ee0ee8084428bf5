/*
 * Runs the HTTP client against a local MockWebServer and checks both what the client hands back
 * and what the server recorded. The first test covers the asynchronous sendRequest, whose
 * callbacks must arrive on the main looper, and then the blocking makeRequest, which returns a
 * result object. The second covers the error codes for an HTTP failure and for requests refused
 * before sending, and the third checks that cancelling a task stops its callback. Responses are
 * queued in the order the requests will arrive. A map-backed cookie store wired in setUp lets a
 * Set-Cookie from one response be checked on a later request.
 */
package uk.co.quarator.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.quarator.httpclient.bbchttpclient.okclient.OkHttpClientBuilder;
import uk.co.quarator.httpclient.cookies.CookieStorage;
import uk.co.quarator.httpclient.request.BBCHttpRequestBuilder;

@RunWith(RobolectricTestRunner.class)
public class BBCHttpClientTest {

    /**
     * JUnit 4 makes a new instance for each test method, so every test gets its own server and
     * queue and no queued response carries over.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Keyed by the URL the client passes in, and holding only the name=value part of each
     * Set-Cookie header.
     */
    private final Map<String, String> cookies = new HashMap<>();
    private BBCHttpClient client;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS choose a free port, so the URL can only be read after start().
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // All requests go to the same path, and MockWebServer answers them strictly in enqueue
        // order whatever the path.
        url = server.url("/a").toString();
        // Built with the application context; the User-Agent asserted later is that context's
        // package name followed by a fixed suffix.
        client = new OkHttpClientBuilder(RuntimeEnvironment.getApplication()).withCookieStorage(new CookieStorage() {
            @Override
            public void setCookie(String url, String setCookieValue) {
                // Keeps the text before the first ';', so "s=42; Path=/" is stored as "s=42", the
                // exact value the second request must carry.
                cookies.put(url, setCookieValue.split(";")[0]);
            }

            @Override
            public String getCookie(String url) {
                // A URL never set gives null from the map.
                return cookies.get(url);
            }
        }).build();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void sendsAndMakesRequests() throws Exception {
        // Two responses are queued up front: the first answers the async POST and the second the
        // blocking GET that follows. Swapping the order of the two calls would swap the bodies
        // they see.
        server.enqueue(new MockResponse().setBody("hello").setHeader("X-Reply", "1").setHeader("Set-Cookie", "s=42; Path=/"));
        server.enqueue(new MockResponse().setResponseCode(201).setBody("again"));
        // AtomicReference carries values out of the lambdas, which cannot assign locals, and makes
        // the callback's write visible to the test thread.
        AtomicReference<BBCHttpResponse<byte[]>> received = new AtomicReference<>();
        AtomicReference<Looper> callbackLooper = new AtomicReference<>();

        client.sendRequest(BBCHttpRequestBuilder.to(url).withMethod("POST").withHeader("X-Req", "r").withPostBody("ping").build(),
                response -> {
                    callbackLooper.set(Looper.myLooper());
                    received.set(response);
                }, error -> { });
        // The callback is posted to the main looper, which Robolectric runs only when idled, so
        // the test keeps idling and sleeping briefly until the network thread's result has been
        // posted and delivered.
        while (received.get() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }

        assertEquals("hello", new String(received.get().responseData));
        assertEquals(200, received.get().responseCode);
        assertEquals("1", received.get().responseHeaders.get("X-Reply"));
        // Shows delivery happened on the main looper rather than on the thread that did the
        // network call.
        assertSame(Looper.getMainLooper(), callbackLooper.get());
        // takeRequest returns recorded requests in arrival order, so this one is the POST.
        RecordedRequest sent = server.takeRequest();
        assertEquals("POST", sent.getMethod());
        assertEquals("ping", sent.getBody().readUtf8());
        assertEquals("r", sent.getHeader("X-Req"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName() + "/1.0.0", sent.getHeader("User-Agent"));

        // makeRequest returns a result instead of calling back, so no looper idling is needed
        // here.
        BBCHttpClientResult<byte[]> result = client.makeRequest(BBCHttpRequestBuilder.to(url).build());
        assertEquals(BBCHttpClientResult.Type.SUCCESS, result.getType());
        assertEquals("again", new String(result.getResponse().responseData));
        assertEquals(201, result.getResponse().responseCode);
        // The cookie saved from the first response comes back on this second request to the same
        // URL.
        assertEquals("s=42", server.takeRequest().getHeader("Cookie"));
    }

    @Test
    public void errorPaths() throws Exception {
        // A 404 does not throw; it comes back as an error result that still carries the status and
        // body.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        BBCHttpClientError notFound = client.makeRequest(BBCHttpRequestBuilder.to(url).build()).getError();
        assertEquals(1070, notFound.getCode());
        assertEquals(404, notFound.getResponse().responseCode);
        assertEquals("missing", new String(notFound.getResponse().responseData));

        // A string that is not a URL gives code 1050, with a message made of the URL followed by "
        // is not valid".
        BBCHttpClientError badUrl = client.makeRequest(BBCHttpRequestBuilder.to("not a url").build()).getError();
        assertEquals(1050, badUrl.getCode());
        assertEquals("not a url is not valid", badUrl.getMessage());

        // A PUT built with no body fails with 1051 without reaching the server: the request count
        // stays at 1, which is the 404 request.
        assertEquals(1051, client.makeRequest(BBCHttpRequestBuilder.to(url).withMethod("PUT").build()).getError().getCode());
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void cancelledTaskGetsNoCallback() throws Exception {
        // The body is held back 300 ms so the task is still in flight when cancel() runs.
        server.enqueue(new MockResponse().setBody("late").setBodyDelay(300, TimeUnit.MILLISECONDS));
        AtomicReference<Object> callback = new AtomicReference<>();

        // Success and error both write into the same reference, so any callback at all would make
        // it non-null.
        BBCHttpTask task = client.sendRequest(BBCHttpRequestBuilder.to(url).build(), callback::set, callback::set);
        // Waiting until the server has the request ensures cancel() hits a task already in flight.
        server.takeRequest();
        task.cancel();
        // About a second of idling, well past the 300 ms delay, gives any posted callback the
        // chance to run before the test asserts that none did.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertNull(callback.get());
    }
}
