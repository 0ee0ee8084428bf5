/*
 * Drives push registration and tag subscription through the started toolkit against a local
 * server, and checks both the requests it sends and the outcomes it reports. A single dispatcher
 * answers toolkit calls with a fixed body and registration or tag calls with whatever `status`
 * holds when each request arrives. Tests can therefore change `status` between calls to steer each
 * outcome. Registration is awaited by idling the main looper until its callback fires, and tag
 * calls are awaited with `awaitOffMain`. Recorded requests are then pulled out by path prefix.
 */
package uk.co.quarator.authtoolkit.notifications

import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.quarator.authtoolkit.AuthToolkit
import uk.co.quarator.authtoolkit.StartedToolkit
import uk.co.quarator.authtoolkit.awaitOffMain
import uk.co.quarator.authtoolkit.signIn
import uk.co.quarator.authtoolkit.startToolkit
import uk.co.quarator.authtoolkit.stopToolkit
import uk.co.quarator.iDAuth.idleMainLooperUntil

/** Push registration and tag subscriptions as an app calls them through the toolkit. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    /**
     * Bound to loopback on port 0, so the system picks a free port for each test instance.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    /**
     * Read inside `dispatch` on every request, so a change made between two calls takes effect at
     * once.
     */
    private var status = 202
    private lateinit var toolkit: StartedToolkit
    private val config = NotificationsRegistrationRequestConfig("https://push.example/register", "chan-1", "app")
    private val tag = NotificationTagDetails("app", "news", "daily")

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            // Requests are matched by path prefix, and any path not listed gets a 404.
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                // Every request under /auth-toolkit/ gets the same small JSON body, whatever its
                // method.
                request.path!!.startsWith("/auth-toolkit/") -> MockResponse().setBody("""{"scope":"openid"}""")
                request.path!!.startsWith("/register") || request.path!!.startsWith("/tags") -> MockResponse().setResponseCode(status)
                else -> MockResponse().setResponseCode(404)
            }
        }
        // The server's dispatcher is set before the toolkit starts, so the toolkit's first
        // requests are already answered.
        toolkit = startToolkit(server)
    }

    @After
    fun stop() {
        // The toolkit is stopped before the server is shut down.
        stopToolkit()
        server.shutdown()
    }

    /**
     * Returns "success" or the failure reason's enum name, so each test compares every outcome as
     * a single string.
     */
    private fun register(): String {
        var outcome: String? = null
        AuthToolkit.registerForNotifications(config, object : NotificationRegistrationCallback {
            override fun success() {
                outcome = "success"
            }
            override fun failure(reason: NotificationsRegistrationFailureReason) {
                outcome = reason.name
            }
        })
        // Blocks until one of the two callbacks has set `outcome`, which makes the `!!` on the
        // next line safe from a null.
        idleMainLooperUntil { outcome != null }
        return outcome!!
    }

    /**
     * Pulls requests one at a time and throws away any whose path does not match.
     * `generateSequence` ends at the first null, so the result is null once 300 ms pass with no
     * request. Skipped requests are used up, so a later call never sees them.
     */
    private fun next(path: String): RecordedRequest? =
        generateSequence { server.takeRequest(300, TimeUnit.MILLISECONDS) }.firstOrNull { it.path!!.startsWith(path) }

    @Test
    fun registersThenSubscribesAndUnsubscribesATag() {
        signIn(toolkit.dependencies)
        assertEquals("success", register())
        val registration = next("/register")!!
        assertEquals("POST", registration.method)
        // The registration must carry exactly this Cookie header once `signIn` has run.
        assertEquals("ckns_atkn=access-1", registration.getHeader("Cookie"))
        // The channel and product in the body must match the values in `config`.
        JSONObject(registration.body.readUtf8()).let { assertEquals("chan-1" to "app", it.getString("channelId") to it.getString("product")) }

        assertTrue(awaitOffMain { toolkit.api.subscribeToNotificationTag(tag, "https://push.example/tags") }.isSuccess)
        JSONObject(next("/tags")!!.body.readUtf8()).let { assertEquals(listOf("app", "news", "daily"), listOf(it.getString("product"), it.getString("type"), it.getString("tagGroup"))) }
        assertTrue(awaitOffMain { toolkit.api.unsubscribeFromNotificationTag(tag, "https://push.example/tags") }.isSuccess)
        // Unsubscribe sends a DELETE whose query string holds the tag's product, type and tag
        // group in that order.
        next("/tags")!!.let { assertEquals("DELETE /tags?product=app&type=news&tagGroup=daily", "${it.method} ${it.path}") }
    }

    @Test
    fun signedOutFailedAndRepeatedRegistrationsAndRefusedTags() {
        // With nobody signed in, registration fails with SIGNED_OUT, and a tag subscription fails
        // with the signed-out exception.
        assertEquals("SIGNED_OUT", register())
        assertTrue(awaitOffMain { toolkit.api.subscribeToNotificationTag(tag, "https://push.example/tags") }.exceptionOrNull() is NotificationsRegistrationSignedOutException)
        // The first `next` drains everything until the server has been quiet for 300 ms, so a null
        // from both means neither a registration nor a tag request was sent.
        assertNull(next("/register") ?: next("/tags"))

        signIn(toolkit.dependencies)
        status = 500
        // Both 500 and 200 are reported as UNKNOWN; among the statuses tried here, only 202 gives
        // success.
        assertEquals("UNKNOWN", register())
        status = 200
        assertEquals("UNKNOWN", register())
        status = 202
        assertEquals("success", register())
        // A second registration after a success reports ALREADY_REGISTERED.
        assertEquals("ALREADY_REGISTERED", register())
        status = 200
        // A tag call answered with 200 instead of 202 comes back as a failed Result.
        assertTrue(awaitOffMain { toolkit.api.unsubscribeFromNotificationTag(tag, "https://push.example/tags") }.isFailure)
    }
}
