/*
 * Tests experimentation from a datafile served by a local server through to the events it reports.
 * A toolkit built from the fetcher and tracker must be created off the main thread while the main
 * looper is run. After that, variant lookups and events produce requests that the test reads back
 * in order. The last test calls the model factory directly on a parsed config, bypassing both
 * network and tracker.
 */
package uk.co.quarator.authtoolkitexperimentation

import android.os.Looper
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.quarator.authtoolkitexperimentation.data.FeatureFlag
import uk.co.quarator.authtoolkitexperimentation.data.parseExperimentConfigDataModel
import uk.co.quarator.authtoolkitshared.EventKey
import uk.co.quarator.authtoolkitshared.ExperimentKeys
import uk.co.quarator.authtoolkitshared.Variant
import uk.co.quarator.httpclient.bbchttpclient.okclient.OkHttpClientBuilder

@RunWith(RobolectricTestRunner::class)
class ExperimentationToolkitTest {
    /**
     * Bound to loopback on port 0. Responses are queued per test, and the datafile is always
     * requested first.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val client = OkHttpClientBuilder(RuntimeEnvironment.getApplication()).build()

    // Everyone falls in the no-drawer variation; "control" can only be forced.
    private val datafile = """{"accountId":"acc",
        "featureFlags":[{"id":"f1","key":"${ExperimentKeys.ChildProfileDateOfBirthTest.key}","rolloutId":"r1","experimentIds":["e1"]}],
        "experiments":[{"id":"e1","key":"dob","layerId":"l1",
          "variations":[{"id":"v1","key":"${Variant.NoDrawer.key}","featureEnabled":true},{"id":"v2","key":"control","featureEnabled":true}],
          "trafficAllocation":[{"entityId":"v1","endOfRange":10000}],
          "forcedVariations":{"qa":"control"}}],
        "rollouts":[],
        "events":[{"id":"ev1","key":"${EventKey.ProfileCreated.key}","experimentIds":["e1"]}]}"""

    @After
    fun tearDown() = server.shutdown()

    /** Built off the main thread, as the fetch's reply is delivered on the main looper. */
    private fun toolkit(): DefaultExperimentationToolkit {
        // Written from the worker thread and read only after it has ended.
        var toolkit: DefaultExperimentationToolkit? = null
        val thread = Thread {
            toolkit = DefaultExperimentationToolkit(
                DefaultExperimentFetcher(client) { server.url("/datafile.json").toString() },
                DefaultExperimentTracker(client, server.url("/events").toString())
            )
        }.apply { start() }
        // Keeps running the main looper until construction finishes, so a reply posted to the main
        // looper can be delivered while the worker is still inside the constructor.
        while (thread.isAlive) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // If the constructor threw on the worker thread, `toolkit` stays null and this `!!` fails.
        return toolkit!!
    }

    @Test
    fun variantComesFromTheDatafileAndEventsAreReported() {
        // One response for the datafile, and one for each of the two event requests that follow.
        server.enqueue(MockResponse().setBody(datafile))
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        val toolkit = toolkit()

        assertEquals(Variant.NoDrawer, toolkit.getVariant(ExperimentKeys.ChildProfileDateOfBirthTest))
        toolkit.sendEvent(ExperimentKeys.ChildProfileDateOfBirthTest, EventKey.ProfileCreated)

        assertEquals("/datafile.json", server.takeRequest().path)
        // The two event posts can arrive in either order, so their key and entity pairs are
        // compared as a set.
        val keys = (1..2).map {
            val visitor = JSONObject(server.takeRequest().body.readUtf8()).getJSONArray("visitors").getJSONObject(0)
            val snapshot = visitor.getJSONArray("snapshots").getJSONObject(0)
            // Both events carry the decision for variation v1.
            assertEquals("v1", snapshot.getJSONArray("decisions").getJSONObject(0).getString("variation_id"))
            snapshot.getJSONArray("events").getJSONObject(0).let { it.getString("key") to it.getString("entity_id") }
        }
        // The activation event is reported against the layer id "l1", and the profile event
        // against its event id "ev1".
        assertEquals(setOf("campaign_activated" to "l1", EventKey.ProfileCreated.key to "ev1"), keys.toSet())
    }

    @Test
    fun aForcedVariantIsKeptAndNotTrackedAndAFailedFetchGivesNoVariant() {
        server.enqueue(MockResponse().setBody(datafile))
        val forced = toolkit()
        // The "qa" user is forced to "control" in the datafile, and `getVariant` returns null for
        // it.
        assertNull(forced.getVariant(ExperimentKeys.ChildProfileDateOfBirthTest, "qa"))
        forced.sendEvent(ExperimentKeys.ChildProfileDateOfBirthTest, EventKey.ProfileCreated)
        assertEquals("/datafile.json", server.takeRequest().path)
        // Nothing reaches the server within 300 ms, so neither the forced lookup nor the event was
        // tracked.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))

        server.enqueue(MockResponse().setResponseCode(404))
        // A 404 for the datafile leaves every lookup without a variant.
        assertNull(toolkit().getVariant(ExperimentKeys.ChildProfileDateOfBirthTest))
    }

    @Test
    fun aFlagWithoutAnExperimentGetsNoVariantAfterOneThatHasOne() {
        // Adds a flag that points at experiment "e9", which the datafile does not define.
        val config = parseExperimentConfigDataModel(datafile).let { it.copy(featureFlags = it.featureFlags + FeatureFlag("f2", "other", "r2", listOf("e9"))) }
        val factory = DefaultExperimentModelFactory(config, DefaultExperimentVariantAssigner(DefaultExperimentHashedModulusCalculator()))
        val user = UUID.randomUUID()

        // This flag's experiment sends all traffic to v1.
        assertEquals("v1", factory.create(ExperimentKeys.ChildProfileDateOfBirthTest.key, user, null)?.variantId)
        // Created after the first call for the same user, so any variant left over from that call
        // would show up in the null checks below.
        val other = factory.create("other", user, null)!!
        assertNull(other.variantKey)
        assertNull(other.variantId)
    }
}
