package uk.co.quarator.cbeebiesgoexplore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import uk.co.quarator.standin.SignInStandIn;

/**
 * Starts the app outside a test run (tools/run-app.sh): boots Robolectric with MainActivity, reads Capacitor messages
 * (one JSON object a line: callbackId, pluginId, methodName, options) from stdin, and prints every script the bridge
 * evaluates in the WebView: the replies and the events the plugins send to JavaScript (after an addListener).
 */
public class AppMain {
    public static void main(String[] args) {
        Result r = new JUnitCore().run(Session.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            // The sign-in service's stand-in, with the users of its data file; the hosts the code names are pointed at it
            SignInStandIn signIn = SignInStandIn.start(Paths.get(System.getProperty("standin.data", SignInStandIn.DEFAULT_DATA.toString())));
            signIn.pointHosts();
            System.err.println("SIGN-IN STAND-IN " + signIn.url());
            BridgeHarness h = new BridgeHarness();
            System.out.println("READY " + h.controller.get().getClass().getSimpleName());
            int printed = h.evaluated.size();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            ScreenDriver screens = new ScreenDriver(h);
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank()) continue;
                JSONObject message = new JSONObject(line);
                if (message.has("pluginId")) {
                    h.post(line);
                    h.await("\"callbackId\":\"" + message.getString("callbackId") + "\"", printed, 2_000);
                } else {
                    screens.act(message); // a user's action on a screen a plugin opened
                }
                boolean onScreen = screens.top() != h.controller.get() || !message.has("pluginId");
                if (onScreen) h.await("\u0000", printed, 1_000); // what the screen's network calls bring
                String screen = onScreen ? screens.describe() : null;
                while (printed < h.evaluated.size()) System.out.println(h.evaluated.get(printed++));
                if (screen != null) System.out.println(screen);
            }
            h.await("\u0000", printed, 1_000); // events that come late
            while (printed < h.evaluated.size()) System.out.println(h.evaluated.get(printed++));
            h.controller.pause().stop().destroy();
            signIn.stop();
        }
    }
}
