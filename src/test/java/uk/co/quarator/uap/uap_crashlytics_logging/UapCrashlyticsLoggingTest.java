/*
 * Sends a log line and then an exception through the page's CrashlyticsLogging bridge calls and
 * checks that each reply reports success and that each message reaches a crash report.
 */
package uk.co.quarator.uap.uap_crashlytics_logging;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import uk.co.quarator.cbeebiesgoexplore.BridgeHarness;

@RunWith(RobolectricTestRunner.class)
public class UapCrashlyticsLoggingTest {
    @Test
    public void pageLogLinesAndErrorsReachCrashLogging() throws Exception {
        BridgeHarness h = new BridgeHarness();
        // The reply is checked as raw text, so it must hold "success":true with no space after the
        // colon.
        assertTrue(h.call("CrashlyticsLogging", "log", "{\"message\":\"UAP:page opened games\"}").contains("\"success\":true"));
        // the line is on disk before the error (Crashlytics 19.3.0 can fail a non-fatal that reads its log while its
        // first line is still being written)
        h.awaitCrashReport("UAP:page opened games");
        assertTrue(h.call("CrashlyticsLogging", "recordException", "{\"message\":\"page failed to load level\"}").contains("\"success\":true"));
        h.awaitCrashReport("page failed to load level");
    }
}
