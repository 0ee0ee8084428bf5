/*
 * Runs every plugin method in CASES through one bridge harness and checks the error message each
 * returns when an option it needs is missing or Stats is not yet set up. Each row holds a plugin
 * name, a method, the JSON options and the expected message. The rows share one harness and run in
 * order, so Stats stays uninitialised for the later rows because both Stats init rows fail.
 */
package uk.co.quarator.uap;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import uk.co.quarator.cbeebiesgoexplore.BridgeHarness;

/** Each plugin method rejects a call that lacks an option it needs (or Stats that is not initialised), with its own message. */
@RunWith(RobolectricTestRunner.class)
public class MissingOptionsTest {
    /**
     * Rows run in order against one harness. One Stats init row lacks echoKey and the other has an
     * unusable destination, so neither sets Stats up. setCounterName without labels fails on its
     * parameters, which shows that check runs before the check that Stats is initialised.
     */
    private static final String[][] CASES = {
        {"FileDownloader", "hasDirectory", "{}", "Must provide directoryName to find"},
        {"FileDownloader", "deleteDirectory", "{}", "Must provide directoryName to find"},
        {"FileDownloader", "copyFile", "{\"to\":\"b\"}", "Must provide 'from' argument"},
        {"FileDownloader", "copyFile", "{\"from\":\"a\"}", "Must provide 'to' argument"},
        {"FileDownloader", "download", "{\"from\":\"http://127.0.0.1:9/x\"}", "Must provide a valid remote URL for 'from', and a file path to download 'to'"},
        {"CrashlyticsLogging", "log", "{}", "Must provide message"},
        {"CrashlyticsLogging", "recordException", "{}", "Must provide message"},
        {"AirshipNotifications", "toggle", "{}", "Must pass in a value for 'enabled' when toggling push notifications"},
        {"Stats", "init", "{\"appName\":\"a\",\"destination\":\"1\",\"debug\":false}", "Must provide all Stats options"},
        {"Stats", "init", "{\"appName\":\"a\",\"destination\":\"nowhere\",\"debug\":false,\"echoKey\":\"\"}", "Invalid Stats options provided"},
        {"Stats", "getDeviceId", "{}", "Echo not initialized"},
        {"Stats", "setCounterName", "{\"counterName\":\"games\"}", "Required parameters were not supplied"},
        {"Stats", "setCounterName", "{\"counterName\":\"games\",\"labels\":{}}", "You must initialise Stats before using it"},
        {"Stats", "setReferrerUrl", "{}", "Must provide referrerUrl"},
    };

    @Test
    public void callsLackingAnOptionAreRejected() throws Exception {
        BridgeHarness h = new BridgeHarness();
        for (String[] c : CASES) {
            JSONObject reply = BridgeHarness.result(h.call(c[0], c[1], c[2]));
            // The assertion message names the plugin, the method and the options, so a failure
            // shows which row broke. The reply carries the text under error.message.
            assertEquals(c[0] + "." + c[1] + " " + c[2], c[3], reply.getJSONObject("error").getString("message"));
        }
    }
}
