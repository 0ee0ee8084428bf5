/*
 * Runs AccountLinkingActivity against a toolkit started on a local server. The remote config
 * allows one caller package, the IDCTA config points the access-token URL at "/token", and
 * "/token" answers a link code with the status in codeStatus. Tests store tokens to sign in,
 * launch the activity either with an intent for a result or with a view link, click, and check the
 * result, the started activity or a dialog.
 */
package uk.co.quarator.authtoolkit.accountlinking

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import uk.co.quarator.authtoolkit.AuthToolkit
import uk.co.quarator.authtoolkit.AuthToolkitDependencies
import uk.co.quarator.authtoolkit.signIn
import uk.co.quarator.authtoolkit.startToolkit
import uk.co.quarator.authtoolkit.stopToolkit
import uk.co.quarator.authtoolkitlibrary.R
import uk.co.quarator.iDAuth.idleMainLooperUntil
import uk.co.quarator.iDAuth.v5.AccountLinkingActivity
import java.net.InetAddress

/** Account linking as another app starts it: Sonos for a result, Alexa by its link. */
@RunWith(RobolectricTestRunner::class)
class AccountLinkingTest {
    /**
     * Started when constructed, on loopback and a free port, so server.url inside the dispatcher
     * names a reachable address.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    /**
     * Read by the dispatcher on every "/token" request, so changing it mid-test changes the next
     * exchange.
     */
    private var codeStatus = 200
    private lateinit var dependencies: AuthToolkitDependencies

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.path!!.startsWith("/auth-toolkit/") -> MockResponse().setBody("""{"scope":"openid","sonosAllowedPackages":["com.sonos.acr"]}""")
                // The IDCTA config sends token exchanges to this server.
                request.path == "/idcta/config" -> MockResponse().setBody("""{"endpoints":{"accessTokenUrl":"${server.url("/token")}"}}""")
                request.path == "/token" -> MockResponse().setResponseCode(codeStatus).setBody("""{"access_token":"link-code"}""")
                else -> MockResponse().setResponseCode(404)
            }
        }
        dependencies = startToolkit(server).dependencies
        // Waits for the IDCTA fetch; until then the repo gives its built-in access-token URL.
        idleMainLooperUntil { dependencies.idctaConfigRepo.getLastKnownEndpoints().getAccessTokenUrl().endsWith("/token") }
    }

    @After
    fun stop() {
        stopToolkit()
        server.shutdown()
    }

    private fun sonosIntent() = Intent().setComponent(ComponentName(RuntimeEnvironment.getApplication(), AccountLinkingActivity::class.java))
        .putExtra("CLIENT_ID", "sonos").putExtra("REDIRECT_URI", "https://sonos.example/cb").putExtra("STATE", "s1")

    /**
     * The calling package is set before setup because the activity reads it while starting. The
     * wait ends when the activity finishes or shows the user's name or the age policy.
     */
    private fun launch(intent: Intent, caller: String = "com.sonos.acr"): AppCompatActivity {
        val controller = Robolectric.buildActivity(AccountLinkingActivity::class.java, intent)
        shadowOf(controller.get()).setCallingPackage(caller)
        val activity = controller.setup().get()
        val shown = listOf(R.id.account_linking_moniker, R.id.age_policy_text)
        idleMainLooperUntil { activity.isFinishing || shown.any { activity.findViewById<TextView>(it)?.text?.isNotEmpty() == true } }
        return activity
    }

    /**
     * After the click, the wait ends when the activity finishes or a dialog shows.
     */
    private fun click(activity: Activity, id: Int) {
        activity.findViewById<android.view.View>(id).performClick()
        idleMainLooperUntil { activity.isFinishing || ShadowDialog.getLatestDialog()?.isShowing == true }
    }

    @Test
    fun consentShowsTheUserAndAcceptingHandsTheCodeToTheCaller() {
        signIn(dependencies)
        val sonos = launch(sonosIntent())
        assertEquals("Sam Parent", sonos.findViewById<TextView>(R.id.account_linking_moniker).text)
        click(sonos, R.id.continue_linking)
        assertEquals(Activity.RESULT_OK, shadowOf(sonos).resultCode)
        val result = shadowOf(sonos).resultIntent
        // The code, state and redirect come back as result extras under the caller's keys.
        assertEquals("link-code", result.getStringExtra("com.sonos.MusicServicesWizard.extras.code"))
        assertEquals("s1", result.getStringExtra("com.sonos.MusicServicesWizard.extras.state"))
        assertEquals("https://sonos.example/cb", result.getStringExtra("com.sonos.MusicServicesWizard.extras.callbackPath"))
        // The exchange posts the caller's client id with the stored access token as subject_token.
        val exchange = server.takeRequestFor("/token").body.readUtf8()
        assertTrue(exchange, exchange.contains("client_id=sonos") && exchange.contains("subject_token=access-1"))

        // The link-based caller starts the activity with a view intent whose query gives the
        // client id, redirect URI and state.
        val alexa = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://link.example/alexa?client_id=alexa&redirect_uri=https://alexa.example/cb&state=s2"))
            .setComponent(ComponentName(RuntimeEnvironment.getApplication(), AccountLinkingActivity::class.java)))
        click(alexa, R.id.continue_linking)
        // This caller gets its result as a started activity on the redirect URI, with the state
        // and code appended to its query.
        assertEquals(Uri.parse("https://alexa.example/cb?state=s2&code=link-code"), shadowOf(alexa).nextStartedActivity.data)
    }

    @Test
    fun declineRefusedCallerFailedCodeAndUnder13() {
        signIn(dependencies)
        val declined = launch(sonosIntent())
        click(declined, R.id.account_header_close_button)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(declined).resultCode)

        // A caller missing from the allowed packages makes the activity finish at once with
        // RESULT_CANCELED.
        val refused = launch(sonosIntent(), caller = "com.other.app")
        assertTrue(refused.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).resultCode)

        // A failed exchange keeps the activity open and shows an error dialog.
        codeStatus = 500
        val failed = launch(sonosIntent())
        click(failed, R.id.continue_linking)
        assertFalse(failed.isFinishing)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // A u13 age bracket shows the age policy naming the caller, and OK cancels.
        signIn(dependencies, ageBracket = "u13")
        val child = launch(sonosIntent())
        assertTrue(child.findViewById<TextView>(R.id.age_policy_text).text.contains("Sonos"))
        click(child, R.id.ok_button)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(child).resultCode)
    }

    @Test
    fun aRecreatedScreenDropsItsLoadingDialogOnceTheToolkitIsReady() {
        // The static LiveData is swapped for one that says not ready and is restored in finally,
        // so other tests see the real one.
        val started = AuthToolkit.isInitialisedLiveData
        val ready = MutableLiveData(false)
        AuthToolkit.isInitialisedLiveData = ready
        try {
            // setup with a Bundle creates the activity as if restored from saved state.
            Robolectric.buildActivity(AccountLinkingActivity::class.java, sonosIntent()).setup(Bundle())
            val loading = ShadowDialog.getLatestDialog()
            assertTrue(loading.isShowing)
            // Setting the value on the main thread dismisses the loading dialog before the next
            // line runs.
            ready.value = true
            assertFalse(loading.isShowing)
        } finally {
            AuthToolkit.isInitialisedLiveData = started
        }
    }

    /**
     * Each poll waits up to a second. When a poll returns null the sequence ends, and first throws
     * if no request for the path arrived.
     */
    private fun MockWebServer.takeRequestFor(path: String): RecordedRequest =
        generateSequence { takeRequest(1, java.util.concurrent.TimeUnit.SECONDS) }.first { it.path == path }
}
