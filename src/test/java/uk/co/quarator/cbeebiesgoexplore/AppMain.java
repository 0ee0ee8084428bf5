/*
 * Runs one Robolectric session as a JUnit test, so that an outside script can drive the app
 * through stdin and read the results on stdout. Session.run builds BridgeHarness, Screens and
 * ScreenDriver in that order. For each input line it either posts a bridge message or runs a
 * screen command, then lets the app settle and prints what changed. run, act and print share two
 * fields: printed is the index of the next script to print, and shown is the last screen
 * description printed.
 */
package uk.co.quarator.cbeebiesgoexplore;

import android.content.Intent;
import android.net.Uri;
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
 *
 * The activities the app starts are started as Android would; other lines act on the screen on top:
 * "wait ActivityName", "type Label=text", "press Label", "screen" (print it), "open URL" (a link the browser
 * hands back to the app, e.g. the sign-in redirect), "date yyyy-MM-dd" (in the open date picker) and "back" (the device's
 * back key, through the top window). A label is a text on the screen or a view's id name; the open dialog (a Compose one
 * too) comes first. Each new screen is printed as "SCREEN Name: its texts".
 */
public class AppMain {
    public static void main(String[] args) {
        // Run through JUnitCore so that RobolectricTestRunner sets up the Android environment,
        // which a plain main cannot do.
        Result r = new JUnitCore().run(Session.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // Exits with 0 only when the session passed, so the calling script can check the result;
        // traces go to stderr and leave stdout for the protocol.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /**
     * Must be public and static so JUnit can build it as a test class.
     */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        private BridgeHarness h;
        private Screens screens;
        private ScreenDriver driver;
        /**
         * Index in h.evaluated of the next script to print.
         */
        private int printed;
        /**
         * The last screen description printed; an empty value makes the next print show the screen
         * again.
         */
        private String shown = "";

        @Test
        public void run() throws Exception {
            // The sign-in service's stand-in, with the users of its data file; the hosts the code names are pointed at it
            SignInStandIn signIn = SignInStandIn.start(Paths.get(System.getProperty("standin.data", SignInStandIn.DEFAULT_DATA.toString())));
            // Called before BridgeHarness starts MainActivity, so the app's first requests already
            // use the redirected hosts.
            signIn.pointHosts();
            // Diagnostics go to stderr; stdout carries only the READY line, the scripts and the
            // SCREEN lines.
            System.err.println("SIGN-IN STAND-IN " + signIn.url());
            h = new BridgeHarness();
            screens = new Screens(h);
            driver = new ScreenDriver(h, screens);
            System.out.println("READY " + h.controller.get().getClass().getSimpleName());
            // Scripts evaluated during start-up are skipped, so output begins with the replies to
            // the reader's own messages.
            printed = h.evaluated.size();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) continue;
                if (line.startsWith("{")) {
                    h.post(line);
                    // Waits up to 2 s for a script that names this message's callbackId, looking
                    // only from printed on; the reply is printed by print() below, and a timeout
                    // just moves on. A line that is not valid JSON throws out of run and fails the
                    // session.
                    h.await("\"callbackId\":\"" + new JSONObject(line).getString("callbackId") + "\"", printed, 2_000);
                } else {
                    act(line);
                }
                // Gives follow-up events and screen changes a second to arrive before printing.
                screens.settle(1_000);
                print();
            }
            screens.settle(1_000); // events that come late
            print();
            // The activity is run down through pause, stop and destroy before the sign-in service
            // is stopped.
            h.controller.pause().stop().destroy();
            signIn.stop();
        }

        private void act(String line) {
            // The first word is the command and rest is what follows it, trimmed: "type Name=Sam
            // Smith" gives type and "Name=Sam Smith".
            String command = line.split(" ", 2)[0];
            String rest = line.substring(command.length()).trim();
            switch (command) {
                case "wait":
                    // Polls for up to 60 s for an exact match of the top activity's simple class
                    // name, printing as it goes so nothing shown meanwhile is held back; at the
                    // deadline it falls through without an error.
                    for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; ) {
                        if (screens.top() != null && screens.top().getClass().getSimpleName().equals(rest)) break;
                        screens.settle(200);
                        print();
                    }
                    break;
                case "type":
                    // Splits at the first '=', so "PIN=1=2" types "1=2" into PIN; a rest with no
                    // '=' makes substring throw.
                    driver.type(rest.substring(0, rest.indexOf('=')), rest.substring(rest.indexOf('=') + 1));
                    break;
                case "press":
                    driver.press(rest);
                    break;
                case "date":
                    driver.date(rest);
                    break;
                case "back":
                    driver.back();
                    break;
                case "open":
                    // The BROWSABLE category is what a browser adds to a link's VIEW intent, so
                    // the app sees the link as it would from a browser.
                    screens.start(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)).addCategory(Intent.CATEGORY_BROWSABLE));
                    break;
                case "screen":
                    // Clearing shown makes print() show the current screen even if it has not
                    // changed.
                    shown = "";
                    break;
                default:
                    System.err.println("unknown command: " + line);
            }
        }

        private void print() {
            while (printed < h.evaluated.size()) System.out.println(h.evaluated.get(printed++));
            String now = driver.describe();
            // The screen is printed only when its description differs from the last one printed.
            if (!now.equals(shown)) System.out.println("SCREEN " + now);
            shown = now;
        }
    }
}
