/*
 * Checks MainActivity's start-up and two of its handlers, with a fresh BridgeHarness in each test.
 * The tests cover the plugins on the bridge, the WebView's cache mode and chrome client, the
 * routing of service-worker requests, the crash report when the renderer is gone, and the menu
 * key. The crash test uses the field helper to reach Crashlytics' private workers by reflection,
 * so it can order their background work.
 */
package uk.co.quarator.cbeebiesgoexplore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.crashlytics.internal.concurrency.CrashlyticsWorkers;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsThePluginsAndRoutesServiceWorkerRequestsToTheLocalServer() {
        BridgeHarness h = new BridgeHarness();
        // getPlugin gives null for an id that is not registered, and the id serves as the
        // assertion message.
        for (String id : new String[] {"CrashlyticsLogging", "AirshipNotifications", "FileDownloader", "MobileFullscreen", "Stats"}) {
            assertNotNull(id, h.bridge.getPlugin(id));
        }
        // LOAD_NO_CACHE makes the WebView load without using its HTTP cache.
        assertEquals(WebSettings.LOAD_NO_CACHE, h.webView.getSettings().getCacheMode());
        Bitmap poster = shadowOf(h.webView).getWebChromeClient().getDefaultVideoPoster();
        // The product is 1 only for a 1 by 1 bitmap, so the default video poster must be a single
        // pixel.
        assertEquals(1, poster.getWidth() * poster.getHeight());
        // ShadowServiceWorkerController.client holds the client the app gave to the service-worker
        // controller; a request for the index page on localhost must get a local HTML response and
        // not null.
        WebResourceResponse page = ShadowServiceWorkerController.client.shouldInterceptRequest(new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://localhost/index.html"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        assertNotNull(page);
        assertEquals("text/html", page.getMimeType());
    }

    @Test
    public void rendererGoneIsReportedToCrashLoggingWithTheMemoryStats() throws Exception {
        BridgeHarness h = new BridgeHarness();
        // Crashlytics 19.3.0 sizes its buffer for the log before it reads the log into a non-fatal, and loses the
        // non-fatal if a line lands in between: the lines are written on its disk worker while the non-fatal is read
        // on its common worker. So the disk worker's queue is held until the common worker has read the non-fatal
        // (submit queues on a worker; its execute would bypass the queue).
        CrashlyticsWorkers workers = (CrashlyticsWorkers) field(field(FirebaseCrashlytics.getInstance(), "core"), "crashlyticsWorkers");
        CountDownLatch nonFatalRead = new CountDownLatch(1);
        // This task holds the disk worker for up to 30 s, so the log lines queued behind it wait.
        workers.diskWrite.submit(() -> {
            try { nonFatalRead.await(30, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        });
        // didCrash returns true, which leads to the crash message the report is searched for.
        shadowOf(h.webView).getWebViewClient().onRenderProcessGone(h.webView, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        });
        // Queued behind the non-fatal work that onRenderProcessGone put on the common worker, so
        // the disk worker resumes only after that work has run.
        workers.common.submit(nonFatalRead::countDown);
        String report = h.awaitCrashReport("onRenderProcessGone - webView crashed");
        // The report must hold both the renderer-gone log line and the memory stats the app adds;
        // the whole report is the failure message.
        assertTrue(report, report.contains("The WebView rendering has gone!") && report.contains("UAP:memoryInfo.totalMem"));
    }

    /**
     * Reads a private field declared on the object's own class; inherited fields are not found.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void menuKeyIsSwallowed() {
        MainActivity activity = new BridgeHarness().controller.get();
        // onKeyDown returns true for the menu key, consuming it, and false for other keys such as
        // A.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }
}
