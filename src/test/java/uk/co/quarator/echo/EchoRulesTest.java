package uk.co.quarator.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import okhttp3.HttpUrl;
import uk.co.quarator.echo.device.DefaultDeviceDataProvider;
import uk.co.quarator.echo.device.EchoPreferencesRepository;
import uk.co.quarator.echo.enumerations.ApplicationType;
import uk.co.quarator.echo.enumerations.DeviceIdResetReason;
import uk.co.quarator.echo.enumerations.MediaAvType;
import uk.co.quarator.echo.enumerations.MediaConsumptionMode;
import uk.co.quarator.echo.identity.UserPromiseHelper;
import uk.co.quarator.echo.identity.UserPromiseHelperResult;
import uk.co.quarator.uap.stats.EchoFactory;

/**
 * The rules the echo jobs rest on, and the AV job (L5), against the local collector.
 */
@RunWith(RobolectricTestRunner.class)
public class EchoRulesTest extends EchoCollectorTest {

    private EchoClient client(String... keyValues) {
        return new EchoClient("app", ApplicationType.MOBILE_APP, "", activity, map(keyValues), EchoFactory.Companion.emptyUser(), activity.getApplication());
    }

    @Test
    public void labelsAreCleansedOnACopyForDelegatesThatRequireIt() throws Exception {
        HashMap<String, String> labels = map("Game Name", "a|b  [c]", "blank", " ");
        client().viewEvent(" Games Page! ", labels);

        HttpUrl hit = await("/hit.xiti", "p", "games_page.page");
        assertEquals("a!b c", hit.queryParameter("game_name"));
        assertNull(hit.queryParameter("blank"));
        assertEquals(2, labels.size());
        assertFalse(labels.containsKey("echo_event"));
    }

    @Test
    public void deviceIdIsRenewedOnSignOutAccountSwitchExpiryAndHardwareChange() {
        EchoPreferencesRepository prefs = new EchoPreferencesRepository(activity);
        UserPromiseHelper helper = new UserPromiseHelper(new DefaultDeviceDataProvider(activity, prefs), null, false);
        BBCUser signedOut = new BBCUser(false, null, null, null, null);

        UserPromiseHelperResult first = helper.setBbcUser(signedOut);
        assertEquals(DeviceIdResetReason.FIRST_INSTALL, first.getDeviceIdResetReason());
        UserPromiseHelperResult signIn = helper.setBbcUser(new BBCUser(true, "alice", "token", "id", null));
        assertNull(signIn.getDeviceIdResetReason());
        assertEquals(first.getDeviceId(), signIn.getDeviceId());

        UserPromiseHelperResult accountSwitch = helper.setBbcUser(new BBCUser(true, "bob", "token", "id", null));
        assertEquals(DeviceIdResetReason.USER_STATE_CHANGE, accountSwitch.getDeviceIdResetReason());
        assertNotEquals(first.getDeviceId(), accountSwitch.getDeviceId());
        UserPromiseHelperResult signOut = helper.setBbcUser(signedOut);
        assertEquals(DeviceIdResetReason.USER_STATE_CHANGE, signOut.getDeviceIdResetReason());

        prefs.putDeviceId(signOut.getDeviceId(), System.currentTimeMillis() - 1821L * 24 * 3600 * 1000);
        assertEquals(DeviceIdResetReason.DEVICE_ID_EXPIRED, helper.setBbcUser(signedOut).getDeviceIdResetReason());
        prefs.putHardwareId("another-device");
        assertEquals(DeviceIdResetReason.HARDWARE_ID_CHANGED, helper.setBbcUser(signedOut).getDeviceIdResetReason());
        assertNull(helper.setBbcUser(signedOut).getDeviceIdResetReason());
    }

    @Test
    public void delegatesAreCreatedByTheirEnableKeys() throws Exception {
        EchoClient comScoreOnly = client("ati.enabled", "false", "comscore.enabled", "true", "test.enabled", "true", "test.url", collectorUrl);
        comScoreOnly.viewEvent("gated", map());
        HttpUrl view = await("/comscore", "ns_type", "view");
        assertEquals("gated.page", view.queryParameter("name"));
        assertEquals("1", view.queryParameter("ns_ap_fg"));
        assertEquals(comScoreOnly.getDeviceId(), view.queryParameter("ns_alias"));
        assertFalse(anyTo("/hit.xiti"));
        controller.stop();
        comScoreOnly.viewEvent("background", map());
        assertEquals("0", await("/comscore", "name", "background.page").queryParameter("ns_ap_fg"));

        client("comscore.enabled", "false", "test.enabled", "true", "test.url", collectorUrl).viewEvent("ati", map());
        await("/hit.xiti", "p", "ati.page");
        assertFalse(anyTo("/comscore"));
    }

    @Test
    public void mediaPlaySendsTheRichMediaHitBarbStreamAndHeartbeatRefresh() throws Exception {
        EchoClient echo = client("barb.enabled", "true", "test.enabled", "true", "test.url", collectorUrl);
        echo.setPlayerDelegate(() -> 0L);
        echo.setPlayerName("player");
        echo.setPlayerVersion("1.0");
        Media media = new Media(MediaAvType.VIDEO, MediaConsumptionMode.ON_DEMAND);
        media.setVersionId("p0abc123");
        media.setLength(60000L);
        echo.setMedia(media);

        echo.avPlayEvent(0, map());
        HttpUrl play = await("/hit.xiti", "a", "play");
        assertEquals("p0abc123", play.queryParameter("p"));
        assertEquals("60", play.queryParameter("m1"));
        assertTrue(play.queryParameter("mt3").contains("mlN=echo_android"));
        HttpUrl barb = await("/spring", "stream", "od");
        assertEquals("p0abc123", barb.queryParameter("cq"));
        await("/hit.xiti", "a", "refresh");

        echo.avPauseEvent(6000, map());
        await("/hit.xiti", "a", "pause");
    }
}
