/*
 * Checks rules of the echo library against the local collector: label cleansing, device id
 * renewal, which delegates the enable keys create, the media play sequence, clearing of a stale
 * cookie, failure reporting for posts, delegates that get calls without config or media, and
 * heartbeat naming after a player jump. Tests that need traffic build an EchoClient with client,
 * whose key-value config is passed through unchanged. They then wait for hits with await or check
 * that none arrived with anyTo. The remaining tests drive UserPromiseHelper, AsyncHttpClient, the
 * delegates and OnDemandBroker directly, through small anonymous implementations of their
 * interfaces.
 */
package uk.co.quarator.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import uk.co.quarator.echo.delegate.appsflyer.AppsFlyerDelegate;
import uk.co.quarator.echo.delegate.bbc.eventmodel.ActivityEvent;
import uk.co.quarator.echo.delegate.bbc.eventmodel.BBCMessage;
import uk.co.quarator.echo.delegate.spring.SpringDelegate;
import uk.co.quarator.echo.delegate.spring.SpringStreamsWrapper;
import uk.co.quarator.echo.device.DefaultDeviceDataProvider;
import uk.co.quarator.echo.device.EchoPreferencesRepository;
import uk.co.quarator.echo.enumerations.ApplicationType;
import uk.co.quarator.echo.enumerations.DeviceIdResetReason;
import uk.co.quarator.echo.enumerations.MediaAvType;
import uk.co.quarator.echo.enumerations.MediaConsumptionMode;
import uk.co.quarator.echo.identity.UserPromiseHelper;
import uk.co.quarator.echo.identity.UserPromiseHelperResult;
import uk.co.quarator.echo.interfaces.AsyncHttpClientCallback;
import uk.co.quarator.echo.interfaces.OnDemandInterface;
import uk.co.quarator.echo.interfaces.WebviewCookieManager;
import uk.co.quarator.echo.network.AsyncHttpClient;
import uk.co.quarator.uap.stats.EchoFactory;

/**
 * The rules the echo jobs rest on, and the AV job, against the local collector.
 */
@RunWith(RobolectricTestRunner.class)
public class EchoRulesTest extends EchoCollectorTest {

    /**
     * Every client shares the name app, the mobile app type, an empty third argument, the test
     * activity and EchoFactory's empty user; only the config map changes between tests.
     */
    private EchoClient client(String... keyValues) {
        return new EchoClient("app", ApplicationType.MOBILE_APP, "", activity, map(keyValues), EchoFactory.Companion.emptyUser(), activity.getApplication());
    }

    @Test
    public void labelsAreCleansedOnACopyForDelegatesThatRequireIt() throws Exception {
        HashMap<String, String> labels = map("Game Name", "a|b  [c]", "blank", " ");
        // The name " Games Page! " is trimmed, lower-cased, has its space turned to an underscore
        // and its "!" dropped, then gets ".page" appended, which gives games_page.page as awaited
        // below.
        client().viewEvent(" Games Page! ", labels);

        HttpUrl hit = await("/hit.xiti", "p", "games_page.page");
        // Worked cleansing: the key "Game Name" becomes game_name, and in the value "a|b  [c]" the
        // pipe becomes "!", the brackets go and the double space collapses, giving "a!b c".
        assertEquals("a!b c", hit.queryParameter("game_name"));
        // A label whose value is only a space is not sent at all.
        assertNull(hit.queryParameter("blank"));
        // The caller's map still has its two entries and has gained no echo_event, so cleansing
        // and added labels work on a copy.
        assertEquals(2, labels.size());
        assertFalse(labels.containsKey("echo_event"));
    }

    @Test
    public void deviceIdIsRenewedOnSignOutAccountSwitchExpiryAndHardwareChange() {
        // The repository and the helper share the activity's storage, so later writes through
        // prefs change what the helper reads.
        EchoPreferencesRepository prefs = new EchoPreferencesRepository(activity);
        UserPromiseHelper helper = new UserPromiseHelper(new DefaultDeviceDataProvider(activity, prefs), null, false);
        BBCUser signedOut = new BBCUser(false, null, null, null, null);

        // The first call on fresh storage reports FIRST_INSTALL and creates the id that the later
        // steps compare against.
        UserPromiseHelperResult first = helper.setBbcUser(signedOut);
        assertEquals(DeviceIdResetReason.FIRST_INSTALL, first.getDeviceIdResetReason());
        // Signing in from signed out keeps the id and gives no reason.
        UserPromiseHelperResult signIn = helper.setBbcUser(new BBCUser(true, "alice", "token", "id", null));
        assertNull(signIn.getDeviceIdResetReason());
        assertEquals(first.getDeviceId(), signIn.getDeviceId());

        // Switching the signed-in user from alice to bob renews the id.
        UserPromiseHelperResult accountSwitch = helper.setBbcUser(new BBCUser(true, "bob", "token", "id", null));
        assertEquals(DeviceIdResetReason.USER_STATE_CHANGE, accountSwitch.getDeviceIdResetReason());
        assertNotEquals(first.getDeviceId(), accountSwitch.getDeviceId());
        UserPromiseHelperResult signOut = helper.setBbcUser(signedOut);
        assertEquals(DeviceIdResetReason.USER_STATE_CHANGE, signOut.getDeviceIdResetReason());

        // Backdating the stored id's timestamp by 1821 days makes the next call report
        // DEVICE_ID_EXPIRED.
        prefs.putDeviceId(signOut.getDeviceId(), System.currentTimeMillis() - 1821L * 24 * 3600 * 1000);
        assertEquals(DeviceIdResetReason.DEVICE_ID_EXPIRED, helper.setBbcUser(signedOut).getDeviceIdResetReason());
        // A different stored hardware id makes the next call report HARDWARE_ID_CHANGED.
        prefs.putHardwareId("another-device");
        assertEquals(DeviceIdResetReason.HARDWARE_ID_CHANGED, helper.setBbcUser(signedOut).getDeviceIdResetReason());
        // With nothing changed since the last renewal, a call gives no reason.
        assertNull(helper.setBbcUser(signedOut).getDeviceIdResetReason());
    }

    @Test
    public void delegatesAreCreatedByTheirEnableKeys() throws Exception {
        // The first client has ati.enabled set to false and comscore.enabled set to true, and its
        // test keys carry the collector's address.
        EchoClient comScoreOnly = client("ati.enabled", "false", "comscore.enabled", "true", "test.enabled", "true", "test.url", collectorUrl);
        comScoreOnly.viewEvent("gated", map());
        HttpUrl view = await("/comscore", "ns_type", "view");
        assertEquals("gated.page", view.queryParameter("name"));
        // While the activity is resumed, ns_ap_fg is 1; ns_alias carries the client's own device
        // id.
        assertEquals("1", view.queryParameter("ns_ap_fg"));
        assertEquals(comScoreOnly.getDeviceId(), view.queryParameter("ns_alias"));
        // anyTo waits until the traffic goes quiet, so this absence check also covers late hits.
        assertFalse(anyTo("/hit.xiti"));
        // Stopping the activity puts the app in the background, so the next view reports ns_ap_fg
        // as 0.
        controller.stop();
        comScoreOnly.viewEvent("background", map());
        assertEquals("0", await("/comscore", "name", "background.page").queryParameter("ns_ap_fg"));

        // A client with no ati.enabled key still sends to /hit.xiti, while comscore.enabled set to
        // false keeps /comscore silent.
        client("comscore.enabled", "false", "test.enabled", "true", "test.url", collectorUrl).viewEvent("ati", map());
        await("/hit.xiti", "p", "ati.page");
        assertFalse(anyTo("/comscore"));
    }

    @Test
    public void mediaPlaySendsTheRichMediaHitBarbStreamAndHeartbeatRefresh() throws Exception {
        EchoClient echo = client("barb.enabled", "true", "test.enabled", "true", "test.url", collectorUrl);
        // The player delegate always reports position 0.
        echo.setPlayerDelegate(() -> 0L);
        echo.setPlayerName("player");
        echo.setPlayerVersion("1.0");
        Media media = new Media(MediaAvType.VIDEO, MediaConsumptionMode.ON_DEMAND);
        media.setVersionId("p0abc123");
        // A length of 60000 ms is sent as m1=60, in seconds.
        media.setLength(60000L);
        echo.setMedia(media);

        echo.avPlayEvent(0, map());
        // A single play call leads to three requests: the play hit, a /spring request with
        // stream=od carrying the version id as cq, and a refresh hit.
        HttpUrl play = await("/hit.xiti", "a", "play");
        assertEquals("p0abc123", play.queryParameter("p"));
        assertEquals("60", play.queryParameter("m1"));
        assertTrue(play.queryParameter("mt3").contains("mlN=echo_android"));
        HttpUrl barb = await("/spring", "stream", "od");
        assertEquals("p0abc123", barb.queryParameter("cq"));
        // The refresh arrives without any further call after the play.
        await("/hit.xiti", "a", "refresh");

        echo.avPauseEvent(6000, map());
        await("/hit.xiti", "a", "pause");
    }
    @Test
    public void disabledWebviewCookiesClearAStaleDeviceIdCookie() {
        // The jar keeps one "name=value" string per domain, so deleting a cookie removes the whole
        // domain entry.
        HashMap<String, String> jar = map(".quarator.co.uk", "ckns_echo_device_id=old");
        WebviewCookieManager cookies = new WebviewCookieManager() {
            public void setCookie(String domain, String name, String value) { jar.put(domain, name + "=" + value); }
            public String getCookie(String domain) { return jar.get(domain); }
            public void deleteCookieWithName(String domain, String name) { jar.remove(domain); }
        };
        // With the false flag and a null user, the helper must delete the stale device id cookie
        // and leave the jar empty.
        new UserPromiseHelper(new DefaultDeviceDataProvider(activity, new EchoPreferencesRepository(activity)), cookies, false).setBbcUser(null);
        assertTrue(jar.isEmpty());
    }

    @Test
    public void aFailedPostReportsItsOwnMessage() throws Exception {
        List<String> failed = new ArrayList<>();
        AsyncHttpClient http = new AsyncHttpClient();
        http.setCallbackClass(new AsyncHttpClientCallback() {
            public void onDataReceived(String data) { }
            public void onError(String errorCode) { }
            public void onError(String errorCode, BBCMessage message) { failed.add(message.getId()); }
        });
        // Nothing in the test listens on port 1, so the first post fails while the second reaches
        // the collector.
        http.post("http://127.0.0.1:1/", message("first"));
        http.post(collectorUrl + "/post", message("second"));
        CountDownLatch done = new CountDownLatch(1);
        // A marker task queued on AsyncTask's serial executor runs after tasks queued before it,
        // so the latch opening means both posts have been handled there.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // Idling the main looper delivers any callbacks posted back to the main thread before the
        // failure list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the failed post reports, and it carries its own message's id, not the other one's.
        assertEquals(List.of("first"), failed);
    }

    private static BBCMessage message(String id) {
        // A minimal message: the given id, fixed strings, nulls and an empty event array.
        return new BBCMessage(id, "device", "echo", "1", null, null, new ActivityEvent[0], "a", "i", null);
    }

    @Test
    public void delegatesWithoutConfigOrMediaIgnoreLaterCalls() {
        // Built with enabled set to false, so the later user-label update must leave it disabled
        // and not throw.
        AppsFlyerDelegate appsFlyer = new AppsFlyerDelegate(map("enabled", "false"), activity, null);
        appsFlyer.updateBBCUserLabels(new BBCUser(true, "alice", "token", "id", null));
        assertFalse(appsFlyer.isEnabled);

        // A delegate with a null first argument and an empty config receives media calls without
        // start having had any media.
        SpringDelegate spring = new SpringDelegate(null, new SpringStreamsWrapper("site", "app", activity, collectorUrl + "/spring"),
                new DefaultDeviceDataProvider(activity, new EchoPreferencesRepository(activity)), map());
        spring.start();
        spring.setMediaLength(60000L);
        spring.liveEnrichmentFailed();
        // Setting a length and signalling a failed live enrichment in this state leaves the
        // duration at 0.
        assertEquals(0, spring.getDuration());
    }

    @Test
    public void aPlayerJumpKeepsThePlayTimeForTheHeartbeats() {
        // One-element arrays hold positions that the lambdas read and the test changes: the player
        // position and the playhead's run time, both starting at 2000 ms.
        long[] player = {2000};
        long[] run = {2000};
        Playhead playhead = new Playhead() {
            @Override public synchronized long getPosition() { return run[0]; }
            @Override public synchronized void reset() { run[0] = 0; }
        };
        List<String> beats = new ArrayList<>();
        OnDemandBroker broker = new OnDemandBroker(() -> player[0], playhead, new Media(MediaAvType.VIDEO, MediaConsumptionMode.ON_DEMAND),
                new OnDemandInterface() {
                    public void avUserActionEvent(String category, String action, long position, HashMap<String, String> labels) { beats.add(action); }
                    public void avPauseEvent(long position, HashMap<String, String> labels) { }
                });
        // The first update, at 2000 ms on both, sends no heartbeat.
        broker.update();
        // The player jumps to 4000 ms while the playhead's run time is set back to 2000 ms.
        player[0] = 4000;
        run[0] = 2000;
        broker.update();
        // Across both updates, exactly one action, echo_hb_3, reaches the interface.
        assertEquals(List.of("echo_hb_3"), beats);
    }
}
