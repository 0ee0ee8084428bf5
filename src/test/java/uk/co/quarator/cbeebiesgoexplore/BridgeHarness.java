/*
 * Boots MainActivity under Robolectric as a fresh device process would and gives tests the
 * JavaScript side of the Capacitor bridge. post feeds a message into the androidBridge interface,
 * and the ShadowRecordingWebView shadow appends every script the bridge evaluates to evaluated.
 * call builds on send, and send on await: call picks a callback id, send posts the message and
 * waits for a new script naming that id, and result unwraps the reply's JSON. The constructor
 * resets static singletons, registers the verification service and starts the activity, in that
 * order. verifiedLinkHosts is read on every query, so it can be filled at any time before the app
 * checks its links.
 */
package uk.co.quarator.cbeebiesgoexplore;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.verify.domain.DomainVerificationUserState;
import android.content.pm.verify.domain.IDomainVerificationManager;
import android.os.UserHandle;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.robolectric.shadows.ShadowServiceManager;
import android.os.Looper;
import android.webkit.WebView;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.urbanairship.UAirship;
import com.urbanairship.messagecenter.MessageCenter;
import java.io.File;
import java.io.InputStream;
import java.util.Properties;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.robolectric.RuntimeEnvironment;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import uk.co.quarator.authtoolkit.autoSignIn.DeviceKeyStore;
import uk.co.quarator.uap.stats.EchoManager;
import uk.co.quarator.uap.uap_airship_notifications.AirshipConfig;
import uk.co.quarator.uap.uap_airship_notifications.UapAirshipNotifications;

/** Starts MainActivity (a Capacitor BridgeActivity) under Robolectric and talks to it as the page's JavaScript does. */
public final class BridgeHarness {
    /**
     * setup() has already taken the activity through create, start, resume and visible, so the
     * bridge and the WebView exist when the fields below are read.
     */
    public final ActivityController<MainActivity> controller;
    public final Bridge bridge;
    public final WebView webView;
    /** Every script the bridge evaluated in the WebView since the start: replies and events, in order. */
    public final List<String> evaluated;
    /**
     * The object the WebView exposes as androidBridge; posting to it uses the same entry point as
     * the page's JavaScript.
     */
    private final MessageHandler handler;

    /** The app-link hosts the device has verified for the app. */
    public static final Set<String> verifiedLinkHosts = new HashSet<>();

    public BridgeHarness() {
        // Each start is a new process: Robolectric keeps the app's static singletons between tests, so clear them
        FirebaseApp.clearInstancesForTest();
        // Reset before the activity starts, so these classes set themselves up again on first use.
        resetStatics(UAirship.class, MessageCenter.class, UapAirshipNotifications.class, AirshipConfig.class, EchoManager.class);
        // A named WebView package is registered, so code that asks for the current WebView package
        // gets one under Robolectric.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // The device's app-link verification service (Robolectric has none): hosts in verifiedLinkHosts are verified
        ShadowServiceManager.addBinderService("domain_verification", IDomainVerificationManager.class,
            (IDomainVerificationManager) Proxy.newProxyInstance(IDomainVerificationManager.class.getClassLoader(),
                new Class<?>[] {IDomainVerificationManager.class}, (proxy, method, args) -> {
                    // Any other method of the service returns null.
                    if (!method.getName().equals("getDomainVerificationUserState")) return null;
                    Map<String, Integer> states = new HashMap<>();
                    for (String host : verifiedLinkHosts) states.put(host, DomainVerificationUserState.DOMAIN_STATE_VERIFIED);
                    // Built afresh on each call, so hosts added after start still count; args[0]
                    // is the package asked about, the user is 0, and true allows link handling.
                    return new DomainVerificationUserState(UUID.randomUUID(), (String) args[0], UserHandle.of(0), true, states);
                }));
        // Runs before the activity is built, so the activity starts with the updated info.
        applyBackInvokedCallbackOptIns();
        DeviceKeyStore.INSTANCE.install();
        // Android starts the manifest's providers before the app; Robolectric does not, so start Firebase's here
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "uk.co.quarator.cbeebiesgoexplore.firebaseinitprovider");
        // Built only after all of the above, so the app's start sees the reset statics, the
        // service and the provider.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = controller.get().getBridge();
        webView = bridge.getWebView();
        // The WebView's shadow must be ShadowRecordingWebView or the cast fails; its list is the
        // same object this field exposes, so it grows as scripts are evaluated.
        evaluated = ((ShadowRecordingWebView) Shadow.extract(webView)).evaluated;
        handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // A missing interface means the bridge never attached to the WebView, so every later post
        // would fail.
        if (handler == null) throw new IllegalStateException("no androidBridge JavaScript interface on the WebView");
        // Crashlytics opens its session in the background; reports made before that are dropped
        File sessions = new File(controller.get().getFilesDir(), ".crashlytics.v3/" + controller.get().getPackageName() + "/open-sessions");
        // Polls every 20 ms for up to 10 s until the open-sessions folder has an entry (list() is
        // null while the folder is missing); at the deadline the constructor goes on regardless.
        for (long deadline = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < deadline; ) {
            String[] open = sessions.list();
            if (open != null && open.length > 0) break;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
    }

    /**
     * Android 13 and later honour an activity's android:enableOnBackInvokedCallback in the manifest; Robolectric's
     * package parser predates it (and aapt's framework leaves it out of the compiled manifest), so the device's part
     * applies it to the activities that declare it.
     */
    private static void applyBackInvokedCallbackOptIns() {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // The test config resource's android_merged_manifest property gives the path of the
        // manifest that is parsed below.
        try (InputStream in = BridgeHarness.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            Properties config = new Properties();
            config.load(in);
            NodeList activities = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(config.getProperty("android_merged_manifest"))).getElementsByTagName("activity");
            for (int i = 0; i < activities.getLength(); i++) {
                Element activity = (Element) activities.item(i);
                // Only activities whose attribute is exactly "true" are changed; the others keep
                // their info.
                if (!"true".equals(activity.getAttribute("android:enableOnBackInvokedCallback"))) continue;
                ActivityInfo info = packageManager.getActivityInfo(
                    new ComponentName(RuntimeEnvironment.getApplication(), activity.getAttribute("android:name")), 0);
                // OR keeps the flags that were already set; addOrUpdateActivity stores the changed
                // info so later lookups see it.
                info.privateFlags |= ActivityInfo.PRIVATE_FLAG_ENABLE_ON_BACK_INVOKED_CALLBACK;
                shadowOf(packageManager).addOrUpdateActivity(info);
            }
        } catch (Exception e) {
            // Any failure, such as a missing resource or an unknown activity, stops the harness
            // from being built.
            throw new IllegalStateException(e);
        }
    }

    /** Clears the static fields of the classes, as a new process has them. */
    public static void resetStatics(Class<?>... classes) {
        try {
            for (Class<?> c : classes) {
                for (Field f : c.getDeclaredFields()) {
                    // Final fields are left alone: constants keep the values their class gave
                    // them.
                    if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
                    f.setAccessible(true);
                    // A one-element array of a primitive type holds that type's default, so the
                    // field gets 0, false or '\0'; object fields get null.
                    f.set(null, f.getType().isPrimitive() ? Array.get(Array.newInstance(f.getType(), 1), 0) : null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main thread's due tasks. */
    public void pump() {
        // Only tasks already due run; tasks posted with a delay wait until the clock reaches them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts one message as window.androidBridge.postMessage(json) would. */
    public void post(String json) {
        handler.postMessage(json);
    }

    /** Pumps until a script from index 'from' on contains text; returns it, or null after timeoutMs. */
    public String await(String text, int from, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        do {
            // At least one round runs even with a zero timeout; the 5 ms sleep gives background
            // threads time to post to the main looper.
            pump();
            // Each round scans from 'from', so scripts evaluated before the wait never count.
            for (int i = from; i < evaluated.size(); i++) {
                if (evaluated.get(i).contains(text)) return evaluated.get(i);
            }
            Thread.sleep(5);
        } while (System.currentTimeMillis() < deadline);
        return null;
    }

    /** Sends one message and returns the JavaScript the bridge evaluates in reply. */
    public String send(String json, String callbackId) throws InterruptedException {
        // Taken before posting, so only scripts evaluated after this message can count as its
        // reply.
        int from = evaluated.size();
        post(json);
        String js = await("\"callbackId\":\"" + callbackId + "\"", from, 10_000);
        // The last evaluated script is included to show what the bridge did instead.
        if (js == null) throw new AssertionError("no reply for callback " + callbackId + "; last JS: " + (evaluated.isEmpty() ? null : evaluated.get(evaluated.size() - 1)));
        return js;
    }

    /** The object a reply script hands to window.Capacitor.fromNative. */
    public static JSONObject result(String js) throws Exception {
        // Takes the text between the first '(' and the last ')', so fromNative({...}) gives the
        // {...} object; a script with no parentheses throws.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** Waits until Crashlytics' files (its reports and its log) under files/.crashlytics.v3 contain text; returns them all. */
    public String awaitCrashReport(String text) throws Exception {
        File root = new File(controller.get().getFilesDir(), ".crashlytics.v3");
        long deadline = System.currentTimeMillis() + 30_000;
        StringBuilder all = new StringBuilder();
        while (System.currentTimeMillis() < deadline && all.indexOf(text) < 0) {
            pump(); // some of Crashlytics' steps run on the main thread
            Thread.sleep(20);
            // The whole folder is read again each round, so a file that has grown is seen in full.
            all.setLength(0);
            // Until Crashlytics creates the folder there is nothing to read, and the loop goes on
            // until the deadline.
            if (!root.exists()) continue;
            try (Stream<Path> files = Files.walk(root.toPath())) {
                for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    // ISO-8859-1 maps every byte to one char, so binary report files read without
                    // decoding errors.
                    all.append(new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1));
                }
            }
        }
        if (all.indexOf(text) < 0) throw new AssertionError("no crash report with " + text + " in " + all);
        return all.toString();
    }

    /** A Capacitor message, as the page's JavaScript sends it. */
    public static String message(String callbackId, String pluginId, String methodName, String options) {
        // options is inserted as raw JSON and must already be a JSON value such as {}; the ids are
        // put in without escaping.
        return "{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + pluginId + "\",\"methodName\":\"" + methodName
            + "\",\"options\":" + options + "}";
    }

    public String call(String pluginId, String methodName, String options) throws InterruptedException {
        // Built from plugin, method and the current script count, e.g. Stats.m.12 for method m
        // after 12 scripts; two calls with no script between them share an id, but send only
        // searches scripts after its own post.
        String id = pluginId + "." + methodName + "." + evaluated.size();
        return send(message(id, pluginId, methodName, options), id);
    }
}
