/*
 * Tests the AirshipNotifications plugin through the bridge once the app has started Airship. start
 * subscribes to the inbox event as the page does and waits for its first delivery, which both
 * signals readiness and fills inbox for the first test. Listeners are added with h.post under a
 * callback id. Results are found by awaiting that id in the harness's evaluated entries after an
 * index taken before the action, so earlier deliveries are not mistaken for new ones.
 */
package uk.co.quarator.uap.uap_airship_notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import com.urbanairship.UAirship;
import com.urbanairship.messagecenter.MessageCenter;
import com.urbanairship.push.NotificationInfo;
import com.urbanairship.push.NotificationListener;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import uk.co.quarator.cbeebiesgoexplore.BridgeHarness;

@RunWith(RobolectricTestRunner.class)
public class UapAirshipNotificationsTest {
    private BridgeHarness h;
    /**
     * Data of the first inbox event, received before any test body runs.
     */
    private JSONObject inbox;

    /** Starts the app and listens for the inbox as the page does; the first event means Airship is ready. */
    @Before
    public void start() throws Exception {
        h = new BridgeHarness();
        inbox = BridgeHarness.result(listen("inbox", "MessageCentreNewMessages", h.evaluated.size())).getJSONObject("data");
    }

    /**
     * Registers a listener for event under callbackId and waits up to ten seconds for an evaluated
     * entry after index from that mentions that id. It returns that entry, ready for
     * BridgeHarness.result.
     */
    private String listen(String callbackId, String event, int from) throws Exception {
        h.post(BridgeHarness.message(callbackId, "AirshipNotifications", "addListener", "{\"eventName\":\"" + event + "\"}"));
        return h.await("\"callbackId\":\"" + callbackId + "\"", from, 10_000);
    }

    @Test
    public void inboxMessagesAndUserAreSentOnceAirshipIsReady() throws Exception {
        // The first message's id and its extrasMap show that message fields and extras are passed
        // through. The user's password is compared with Message Center's own user.
        JSONArray messages = inbox.getJSONArray("messages");
        assertEquals(2, messages.length());
        assertEquals("new-game-2", messages.getJSONObject(0).getString("messageId"));
        assertEquals("game", messages.getJSONObject(0).getJSONObject("extrasMap").getString("kind"));
        assertEquals(MessageCenter.shared().getUser().getPassword(), inbox.getJSONObject("user").getString("password"));
    }

    @Test
    public void toggleSetsTheOptInAndCreatesTheChannel() throws Exception {
        // Turning notifications off first and then on checks both directions. The replies are
        // matched as raw text.
        assertTrue(h.call("AirshipNotifications", "toggle", "{\"enabled\":false}").contains("\"success\":true"));
        assertFalse(UAirship.shared().getPushManager().getUserNotificationsEnabled());
        assertTrue(h.call("AirshipNotifications", "toggle", "{\"enabled\":true}").contains("\"success\":true"));
        assertTrue(UAirship.shared().getPushManager().getUserNotificationsEnabled());
        NotificationManager notifications = (NotificationManager) h.controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // After enabling, a notification channel with the id general has to exist.
        assertNotNull(notifications.getNotificationChannel("general"));
    }

    @Test
    public void markMessageReadMarksItAndSendsTheInboxAgain() throws Exception {
        // The index is taken before the call, so the awaited inbox with a read message comes from
        // the marking and not from start.
        int from = h.evaluated.size();
        assertTrue(h.call("AirshipNotifications", "markMessageReadInAirship", "{\"messageId\":\"welcome-1\"}").contains("\"success\":true"));
        assertTrue(MessageCenter.shared().getInbox().getMessage("welcome-1").isRead());
        assertNotNull(h.await("\"read\":true", from, 10_000));
    }

    @Test
    public void anOpenBeforeThePluginIsHandedOverByInitAndLaterOnesAreSentAtOnce() throws Exception {
        // The listener Airship holds for opened notifications; calling it directly acts as the
        // user opening one.
        NotificationListener listener = UAirship.shared().getPushManager().getNotificationListener();
        UapAirshipNotifications plugin = UapAirshipNotifications.Companion.getPlugin();
        // With no plugin instance the open cannot be sent, so the test expects it to be kept and
        // delivered after init. The plugin is restored before the page registers its listener.
        UapAirshipNotifications.Companion.setPlugin(null); // the open comes before any plugin instance exists
        listener.onNotificationOpened(new NotificationInfo(1, null));
        UapAirshipNotifications.Companion.setPlugin(plugin);

        int from = h.evaluated.size();
        // The page listens for opens and then calls init; the held open is expected to reach the
        // listener only then.
        h.post(BridgeHarness.message("opened", "AirshipNotifications", "addListener", "{\"eventName\":\"OpenedWithPushNotification\"}"));
        assertTrue(h.call("AirshipNotifications", "init", "{}").contains("\"success\":true"));
        assertNotNull(h.await("\"callbackId\":\"opened\"", from, 10_000));

        from = h.evaluated.size();
        // With the plugin and the listener in place, a second open reaches the page without
        // another init.
        listener.onNotificationOpened(new NotificationInfo(2, null));
        assertNotNull(h.await("\"callbackId\":\"opened\"", from, 10_000));
    }
}
