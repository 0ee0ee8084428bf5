/*
 * Runs the create-profile flow against one MockWebServer that answers every host the toolkit
 * calls, choosing a canned reply by request path. Host redirection goes through system properties
 * that are set before the toolkit starts and cleared afterwards. The dispatcher records the key of
 * each posted event, so the test can check that activation is posted before the profile event.
 */
package uk.co.quarator.authtoolkitexperimentation

import android.app.Activity
import java.net.InetAddress
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uk.co.quarator.authtoolkit.profiles.domain.CreateProfileDependencyProvider
import uk.co.quarator.authtoolkit.profiles.view.CreateProfileViewModel
import uk.co.quarator.authtoolkit.signIn
import uk.co.quarator.authtoolkit.startToolkit
import uk.co.quarator.authtoolkit.stopToolkit
import uk.co.quarator.iDAuth.idleMainLooperUntil

/**
 * The child date-of-birth experiment on the create-profile path: the toolkit's auth manager loads
 * the datafile at start, the picker's dependencies carry the variant, and opening the create page
 * and creating a profile post the activation and the event.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileExperimentTest {
    /**
     * Bound to the loopback interface on port 0, so the OS picks a free port; server.url later
     * gives the real base URL for the host properties.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    /**
     * The same list is used to set the properties and to clear them, so no host mapping is left
     * behind for the next test.
     */
    private val hosts = listOf("experiments.idp.co.uk.example", "logx.optimizely.com")
    /**
     * Written on the server's dispatcher thread and read on the test thread; the copy-on-write
     * list lets the size check below see appends without locking.
     */
    private val events = CopyOnWriteArrayList<String>()

    @After
    fun stop() {
        // System properties outlive the test, so they are removed in @After, which runs whether
        // the test passed or failed.
        hosts.forEach { System.clearProperty("httpclient.host.$it") }
        stopToolkit()
        server.shutdown()
    }

    @Test
    fun createProfileActivatesTheExperimentAndReportsTheProfile() {
        // Routes on the exact path; every path not listed gets a body holding only a scope field.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/idcta/config" -> MockResponse().setBody("""{"nma":{"profileCreationUrl":"https://session.example/profile"}}""")
                "/authtoolkit/android/datafile.json" -> MockResponse().setBody(
                    """{"accountId":"acc","featureFlags":[{"id":"f1","key":"child_profile_dob_test","rolloutId":"r1","experimentIds":["e1"]}],
                    "experiments":[{"id":"e1","key":"dob","layerId":"l1","variations":[{"id":"v1","key":"no_drawer","featureEnabled":true}],
                    "trafficAllocation":[{"entityId":"v1","endOfRange":10000}],"forcedVariations":{}}],"rollouts":[],
                    "events":[{"id":"ev1","key":"profile_created","experimentIds":["e1"]}]}""")
                "/v1/events" -> MockResponse().setResponseCode(204).also {
                    // Keeps only the first event of the first snapshot of the first visitor, so
                    // each post adds one key and two posts give the two keys asserted below. A
                    // body of another shape throws inside the dispatcher, and no key is recorded.
                    events += JSONObject(request.body.readUtf8()).getJSONArray("visitors").getJSONObject(0)
                        .getJSONArray("snapshots").getJSONObject(0).getJSONArray("events").getJSONObject(0).getString("key")
                }
                "/profile" -> MockResponse().setBody("""{"childProfileId":"c9"}""")
                else -> MockResponse().setBody("""{"scope":"openid"}""")
            }
        }
        // Set before startToolkit, so each listed host already maps to the server's base URL (with
        // its trailing slash) when the first request is made.
        hosts.forEach { System.setProperty("httpclient.host.$it", server.url("/").toString()) }
        // Started only after the dispatcher and the properties are in place, because the datafile
        // is fetched during start.
        val toolkit = startToolkit(server)
        signIn(toolkit.dependencies)
        // Idles the main looper until the config from /idcta/config has replaced the profile
        // creation URL; the !! throws if the URL is still null when it is checked.
        idleMainLooperUntil { toolkit.dependencies.idctaConfigRepo.getLastKnownNmaEndpoints().profileCreationUrl!!.startsWith("https://session.example") }

        // Showing the picker from a throwaway Robolectric activity is expected to fill
        // CreateProfileDependencyProvider.dependencies; the two nulls are passed as they stand.
        toolkit.api.authManager.showProfilePicker(Robolectric.buildActivity(Activity::class.java).setup().get(), null, null)
        // The !! fails the test here if the picker left no dependencies.
        val dependencies = CreateProfileDependencyProvider.dependencies!!
        // The datafile has one experiment with a single variation that has featureEnabled true, so
        // the variant carried in the dependencies should turn the date-of-birth info on.
        assertTrue(dependencies.shouldShowDobInfo)
        val createPage = CreateProfileViewModel(dependencies)
        // Expected to post the first event, campaign_activated.
        createPage.activateCampaign()
        // A date five years before today, so the child's age follows the real clock;
        // Calendar.MONTH is zero-based and is passed on unchanged.
        val fiveYearsAgo = Calendar.getInstance().apply { add(Calendar.YEAR, -5) }
        createPage.onDateSet(fiveYearsAgo.get(Calendar.YEAR), fiveYearsAgo.get(Calendar.MONTH), fiveYearsAgo.get(Calendar.DAY_OF_MONTH))
        createPage.createProfile("Kid")
        // The events are posted asynchronously, so completion is marked by the count of recorded
        // posts and not by createProfile returning.
        idleMainLooperUntil { events.size == 2 }

        // Order matters: the activation must be posted before the profile_created event.
        assertEquals(listOf("campaign_activated", "profile_created"), events.toList())
    }
}
