package uk.co.quarator.echo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import okhttp3.HttpUrl;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import uk.co.quarator.cbeebiesgoexplore.BridgeHarness;
import uk.co.quarator.echo.enumerations.Destination;
import uk.co.quarator.uap.stats.EchoManager;

/** The Stats plugin's jobs from the page, through MainActivity's bridge, to the local collector. */
@RunWith(RobolectricTestRunner.class)
public class StatsPluginTest {
    private final EchoTestServer collector = new EchoTestServer();
    private BridgeHarness h;

    @Before
    public void start() throws Exception {
        collector.start();
        h = new BridgeHarness();
        assertTrue(stats("init", "{\"appName\":\"goexplore\",\"destination\":\"" + Destination.TEST.getId()
            + "\",\"debug\":false,\"echoKey\":\"key\"}").getBoolean("success"));
    }

    @After
    public void stop() throws Exception {
        collector.stop();
        BridgeHarness.resetStatics(EchoManager.class); // the next test's process has no Echo client yet
    }

    private JSONObject stats(String method, String options) throws Exception {
        JSONObject reply = BridgeHarness.result(h.call("Stats", method, options));
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply;
    }

    @Test
    public void initThenCounterNameSendsAPageView() throws Exception {
        stats("setCounterName", "{\"counterName\":\"games\",\"labels\":{\"level\":3}}");
        HttpUrl hit = collector.await("/hit.xiti", "p", "games.page");
        assertEquals("goexplore-android", hit.queryParameter("app_name"));
        assertEquals("3", hit.queryParameter("level"));
    }

    @Test
    public void deviceIdIsTheOneTheHitsCarry() throws Exception {
        String deviceId = stats("getDeviceId", "{}").getJSONObject("data").getString("deviceId");
        stats("setCounterName", "{\"counterName\":\"home\",\"labels\":{}}");
        assertEquals(deviceId, collector.await("/hit.xiti", "p", "home.page").queryParameter("idclient"));
    }

    @Test
    public void propertiesAndReferrerGoWithLaterHitsUntilRemoved() throws Exception {
        stats("setProperties", "{\"labels\":{\"bbc_content_type\":\"game\"}}");
        stats("setReferrerUrl", "{\"referrerUrl\":\"https://referrer.example/a\"}");
        stats("setCounterName", "{\"counterName\":\"one\",\"labels\":{}}");
        HttpUrl one = collector.await("/hit.xiti", "p", "one.page");
        assertEquals("game", one.queryParameter("bbc_content_type"));
        assertEquals("https://referrer.example/a", one.queryParameter("bbc_referrer_url"));

        stats("removeProperties", "{\"labelKeys\":[\"bbc_content_type\"]}");
        stats("setCounterName", "{\"counterName\":\"two\",\"labels\":{}}");
        assertNull(collector.await("/hit.xiti", "p", "two.page").queryParameter("bbc_content_type"));
    }

    @Test
    public void userActionSendsAClick() throws Exception {
        stats("setCounterName", "{\"counterName\":\"menu\",\"labels\":{}}");
        collector.await("/hit.xiti", "p", "menu.page");
        stats("sendUserAction", "{\"type\":\"click\",\"name\":\"play_button\",\"labels\":{\"container\":\"header\"}}");
        JSONObject event = new JSONArray(collector.await("/hit.xiti", "events", null).queryParameter("events")).getJSONObject(0);
        assertEquals("publisher.click", event.getString("name"));
        assertEquals("play_button~click", event.getJSONObject("data").getString("onsitead_creation"));
    }
}
