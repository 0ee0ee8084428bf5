/*
 * Tests the EchoClient that EchoFactory and EchoManager build for the Stats plugin, end to end
 * against the collector. stats makes a fresh client for the TEST destination on each call, so two
 * calls act like two app starts that share the activity's storage. Each test sends events and
 * reads the query of the resulting /hit.xiti requests: page name, site, app name, device id,
 * carried properties, and the JSON events array of a click.
 */
package uk.co.quarator.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashSet;

import okhttp3.HttpUrl;
import uk.co.quarator.echo.enumerations.Destination;
import uk.co.quarator.echo.enumerations.EchoDebugLevel;
import uk.co.quarator.echo.util.EchoDebug;
import uk.co.quarator.uap.stats.EchoFactory;
import uk.co.quarator.uap.stats.EchoManager;

/**
 * The Stats plugin's jobs, through the EchoClient its factory builds, against the local collector.
 */
@RunWith(RobolectricTestRunner.class)
public class EchoStatsJobsTest extends EchoCollectorTest {

    private EchoClient stats() {
        // Builds with app name app-android, the TEST destination's id, debug off, the key "key"
        // and a null last argument.
        return new EchoFactory().create("app-android", activity, Destination.TEST.getId(), false, activity, "key", null);
    }

    @Test
    public void initBuildsAClientOnlyForAKnownDestination() throws Exception {
        // An unknown destination id gives null rather than a client.
        assertNull(new EchoFactory().create("app", activity, "no-such-destination", false, activity, "", null));
        // Goes through the manager's singleton with destination "2" and debug true, which the next
        // asserts show turning on debug output at INFO level.
        EchoClient echo = EchoManager.Companion.getInstance().initializeEcho("app", activity, "2", true, activity, "key", null);
        assertNotNull(echo);
        assertTrue(EchoDebug.DEBUG_ENABLED);
        assertEquals(EchoDebugLevel.INFO, EchoDebug.level);

        echo.viewEvent("start", map());
        HttpUrl hit = await("/hit.xiti", "p", "start.page");
        // The destination id is sent as s.
        assertEquals("2", hit.queryParameter("s"));
        // initializeEcho was given "app", and the hit carries "app-android", so the suffix is
        // added on the way.
        assertEquals("app-android", hit.queryParameter("app_name"));
        assertEquals("echo_android-20.3.1", hit.queryParameter("ml_version"));
        assertEquals(echo.getDeviceId(), hit.queryParameter("idclient"));
    }

    @Test
    public void deviceIdSurvivesARestart() {
        String deviceId = stats().getDeviceId();
        // 36 characters of hex digits and hyphens, the length of a hyphenated UUID.
        assertTrue(deviceId.matches("[0-9a-f-]{36}"));
        // A second client reads the stored id instead of making a new one.
        assertEquals(deviceId, stats().getDeviceId());
    }

    @Test
    public void viewEventSendsAPageViewWithCounterNameAndLabels() throws Exception {
        // Section "kids::games" and name "Home" combine as the section, "::", the lower-cased name
        // and ".page".
        stats().viewEvent("Home", map("section", "kids::games", "game_id", "g1", "link_location", "MEC=email$XYZ=1"));

        HttpUrl hit = await("/hit.xiti", "p", "kids::games::home.page");
        assertEquals("g1", hit.queryParameter("game_id"));
        assertEquals("view", hit.queryParameter("echo_event"));
        // The link_location value is parsed, and its email part is sent as src_link_type.
        assertEquals("email", hit.queryParameter("src_link_type"));
        assertEquals("1", hit.queryParameter("s2"));
    }

    @Test
    public void propertiesAndReferrerAreCarriedUntilRemoved() throws Exception {
        EchoClient echo = stats();
        echo.addProperties(map("bbc_content_type", "game"));
        // The referrer is added as an ordinary property under bbc_referrer_url.
        echo.addProperties(map("bbc_referrer_url", "https://referrer.example/a?b=c"));

        echo.viewEvent("one", map());
        HttpUrl one = await("/hit.xiti", "p", "one.page");
        assertEquals("game", one.queryParameter("bbc_content_type"));
        assertEquals("https://referrer.example/a?b=c", one.queryParameter("bbc_referrer_url"));
        // stc holds JSON in which bbc_content_type appears as content_type.
        assertTrue(one.queryParameter("stc").contains("\"content_type\":\"game\""));

        // Removing by key set drops only that property; the referrer is still sent on the next
        // hit.
        echo.removeProperties(new HashSet<>(Collections.singleton("bbc_content_type")));
        echo.viewEvent("two", map());
        HttpUrl two = await("/hit.xiti", "p", "two.page");
        assertNull(two.queryParameter("bbc_content_type"));
        assertEquals("https://referrer.example/a?b=c", two.queryParameter("bbc_referrer_url"));
    }

    @Test
    public void userActionSendsAPublisherClick() throws Exception {
        EchoClient echo = stats();
        echo.viewEvent("menu", map());
        // The page view goes first, so the click names menu.page as its placement.
        await("/hit.xiti", "p", "menu.page");

        echo.userActionEvent("click", "play_button", map("is_background", "false", "container", "header"));
        // A null value matches the first hit that carries any events parameter; the first element
        // of that JSON array is the click.
        JSONObject event = new JSONArray(await("/hit.xiti", "events", null).queryParameter("events")).getJSONObject(0);
        assertEquals("publisher.click", event.getString("name"));
        JSONObject data = event.getJSONObject("data");
        // The creation field joins the action name and type with "~".
        assertEquals("play_button~click", data.getString("onsitead_creation"));
        // The container label is sent as onsitead_campaign.
        assertEquals("header", data.getString("onsitead_campaign"));
        assertEquals("menu.page", data.getString("onsitead_general_placement"));
        // is_background is used up and not forwarded into the event data.
        assertFalse(data.has("is_background"));
    }
}
