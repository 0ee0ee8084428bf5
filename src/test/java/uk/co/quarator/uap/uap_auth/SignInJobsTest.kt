/*
 * Runs the UapAuth sign-in jobs end to end against a local sign-in server. It covers native
 * sign-in, browser sign-in through a redirect, registration in a WebView, stats, token refresh on
 * return, sign-out, error screens, an init cut short by closing, and a RED flagpole. Each test
 * starts the app with start, sometimes editing the server's seed JSON, then acts on screens or
 * calls plugin methods and waits for the page events that follow an index taken just before.
 * browse posts a form straight to the server and returns the redirect it answers with.
 */
package uk.co.quarator.uap.uap_auth

import android.content.ComponentName
import android.os.Binder
import android.support.customtabs.ICustomTabsService
import java.lang.reflect.Proxy
import org.robolectric.RuntimeEnvironment
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.webkit.WebView
import androidx.lifecycle.LiveData
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.quarator.authtoolkit.AuthToolkit
import uk.co.quarator.authtoolkit.FlagpoleState
import uk.co.quarator.cbeebiesgoexplore.BridgeHarness
import uk.co.quarator.standin.SignInStandIn

/**
 * The UapAuth plugin's sign-in jobs from the page, through MainActivity and the bridge, against the sign-in service's
 * stand-in: the screens are used as a user would, the events come back to the page.
 */
@RunWith(RobolectricTestRunner::class)
class SignInJobsTest : StandInRun() {
    /** The browser's part: the stand-in's form at the page, posted; returns where its answer redirects. */
    private fun browse(page: String, form: String): String {
        // Swaps the service host in the page URL for the local server's address, keeping the path
        // and query.
        val local = URL(page.replace("https://account.idp.com.example", standIn.url()))
        return (local.openConnection() as HttpURLConnection).run {
            // Redirects are not followed, so the answer's Location header can be handed back to
            // the app.
            instanceFollowRedirects = false
            requestMethod = "POST"
            doOutput = true
            // The form body also carries the page's query parameters.
            outputStream.write("$form&${local.query}".toByteArray())
            getHeaderField("Location")
        }
    }

    @Test
    fun signInOnTheNativeScreenAfterOneTapFallsThrough() {
        start()
        val from = signInOnTheNativeScreen("teen@example.com", "battery staple")

        event("onSignedIn", from)
        // an account user under 18 gets no profile picker
        event("onSignInUserChanged", from)
        assertTrue(signedIn())
        val user = user()
        assertEquals("Alex Teen", user.getString("displayName"))
        assertEquals("16to17", user.getString("ageBracket"))
        assertEquals("ACCOUNT", user.getString("userType"))
        // isNull is true when the key is absent or holds JSON null.
        assertTrue(user.isNull("getAvatarIcon"))
        // The native sign-in screen is finishing once sign-in succeeds.
        assertTrue(screens.activities.single { it.javaClass.simpleName == "NativeSignInActivity" }.isFinishing)
        assertTrue(standIn.requests.any { it.startsWith("POST /signin/federated/authorise?") })
    }

    @Test
    fun signInInTheBrowserComesBackThroughTheRedirect() {
        start { it.getAsJsonObject("config").add("allowList", JsonParser.parseString("[\"com.browser.example\"]")) }
        // A device with a custom-tab browser that has verified the app's redirect link
        BridgeHarness.verifiedLinkHosts += "auth-redirect.example"
        // Registers a browser activity for https VIEW intents, whose package is the one placed on
        // the config's allow list.
        val browser = ComponentName("com.browser.example", "com.browser.example.Browser")
        shadowOf(harness.controller.get().packageManager).apply {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("https")
            })
        }
        // its custom-tabs service, which makes no session
        val tabs = Proxy.newProxyInstance(ICustomTabsService::class.java.classLoader, arrayOf(ICustomTabsService::class.java)) { _, method, _ ->
            if (method.returnType == java.lang.Boolean.TYPE) false else null
        } as ICustomTabsService
        // Binding to the browser's tabs service returns a binder whose interface answers false or
        // null to every call.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            ComponentName("com.browser.example", "com.browser.example.Tabs"), Binder().apply { attachInterface(tabs, ICustomTabsService.DESCRIPTOR) })
        harness.call("UapAuth", "startSignIn", "{}")
        screen("SignInActivity")
        // Polls until the sign-in page has been handed to the browser.
        while (screens.browsed.isEmpty()) screens.settle(200)
        // Posts credentials on that page and gets back the redirect to the app's link.
        val redirect = browse(screens.browsed.single(), "username=parent%40example.com&password=correct+horse")
        val from = harness.evaluated.size

        // Opens the redirect as a browsable VIEW intent, as the browser would after sign-in.
        screens.start(Intent(Intent.ACTION_VIEW, Uri.parse(redirect)).addCategory(Intent.CATEGORY_BROWSABLE))

        event("onSignedIn", from)
        assertEquals("Sam Parent", user().getString("displayName"))
        BridgeHarness.verifiedLinkHosts.clear()
    }

    @Test
    fun atkStatsReachEchoOnlyWhileEnabled() {
        // A local server collects stats, and the echo.ati.domain property is set to its address
        // before start.
        val collector = MockWebServer().apply { start(java.net.InetAddress.getByName("127.0.0.1"), 0) }
        System.setProperty("echo.ati.domain", "http://127.0.0.1:${collector.port}")
        start()
        fun signInHits(): List<String> {
            // Gives the hits a second to arrive, then drains every request that comes within 200
            // ms gaps and keeps the sign-in ones.
            screens.settle(1_000)
            return generateSequence { collector.takeRequest(200, TimeUnit.MILLISECONDS) }.map { it.path!! }.filter { it.contains("signin") }.toList()
        }
        harness.call("UapAuth", "startSignIn", "{}")
        // The sign-in screen is closed at once; with stats not enabled, no sign-in hit is
        // expected.
        screen("NativeSignInActivity").finish()
        assertTrue(signInHits().isEmpty())

        harness.call("UapAuth", "enableAtkStats", "{}")
        harness.call("UapAuth", "startSignIn", "{}")
        val deadline = System.currentTimeMillis() + 20_000
        // Retries for up to 20 seconds until a sign-in hit arrives after enableAtkStats.
        while (signInHits().isEmpty()) assertTrue("no sign-in stat reached Echo", System.currentTimeMillis() < deadline)
        System.clearProperty("echo.ati.domain")
        collector.shutdown()
    }

    /** Signs in with tokens that are stale at once (within ten minutes of expiry), then the app comes back to the foreground. */
    private fun staleSignInThenReturn(revoked: Boolean): Int {
        // A 60-second access token is inside the ten-minute window, so it is stale as soon as it
        // is issued.
        start { it.addProperty("accessTokenSeconds", 60) }
        event("onSignedIn", signInOnTheNativeScreen("teen@example.com", "battery staple"))
        harness.post(BridgeHarness.message("onRefreshTokenFailed", "UapAuth", "addListener", """{"eventName":"onRefreshTokenFailed"}"""))
        screens.settle(500)
        if (revoked) standIn.refreshTokens.clear() // signed out elsewhere
        // The number of access tokens issued so far; a refresh shows as the count rising above it.
        val issued = standIn.accessTokens.size
        // The app leaves for the background and the page comes back: its start may have been counted by the toolkit's
        // presence detector or have preceded it (the toolkit starts alongside the page), so the page stops too
        harness.controller.pause().stop()
        screens.settle(200)
        harness.controller.restart().resume()
        return issued
    }

    @Test
    fun aStaleTokenIsRefreshedWhenTheAppReturns() {
        val issued = staleSignInThenReturn(revoked = false)
        eventually { standIn.accessTokens.size > issued }
        screens.settle(500)
        assertTrue(standIn.requests.any { it.startsWith("GET /session/tokens?") })
        assertTrue(standIn.accessTokens.size > issued)
        // No refresh failure event has arrived at any index within a second.
        assertNull(harness.await("\"callbackId\":\"onRefreshTokenFailed\"", 0, 1_000))
        assertTrue(signedIn())
    }

    @Test
    fun signOutRevokesAtTheServiceAndClearsTheTokens() {
        start()
        event("onSignedIn", signInOnTheNativeScreen("teen@example.com", "battery staple"))
        val from = harness.evaluated.size

        harness.call("UapAuth", "signOut", "{}")

        event("onSignedOut", from)
        assertFalse(signedIn())
        // the sign-out request goes out without waiting for its answer
        assertTrue(eventually { standIn.requests.any { it.startsWith("GET /session/nma-signout?") } && standIn.refreshTokens.isEmpty() })
    }

    @Test
    fun registerInTheWebViewSignsTheNewUserIn() {
        start()
        harness.call("UapAuth", "register", "{}")
        // Walks the view tree level by level from the decor view, and the sequence ends when a
        // level has no children. The first WebView found is the sign-in page.
        val webView = screen("FallbackSignInActivity").window.decorView.let { root ->
            generateSequence(listOf(root)) { views -> views.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null } }
                .flatten().filterIsInstance<WebView>().first()
        }
        // Registers a new adult on the page the WebView last loaded and gets the redirect back.
        val redirect = browse(shadowOf(webView).lastLoadedUrl, "username=new%40example.com&password=pw&displayName=Robin&ageBracket=o18")
        val from = harness.evaluated.size

        @Suppress("DEPRECATION")
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, redirect))

        event("onSignedIn", from)
        assertEquals("Robin", user().getString("displayName"))
    }

    @Test
    fun wrongPasswordAndEmptyFieldShowTheirErrors() {
        start()
        // The empty password is caught on the screen, so no authorise request reaches the server.
        signInOnTheNativeScreen("teen@example.com", "")
        screens.settle(500)
        assertTrue(screens.describe().contains("Please enter your email or username and password."))
        assertFalse(standIn.requests.any { it.contains("/authorise") })

        // The email is still filled in, so only the password is typed again.
        screens.type("Password", "wrong")
        screens.press("Sign in")
        eventually { screens.describe().contains("Sorry, that email, username or password is wrong.") }
        assertTrue(screens.describe(), screens.describe().contains("Sorry, that email, username or password is wrong."))
        assertFalse(signedIn())
    }

    @Test
    fun aGatewayErrorPageOnTheNativeScreenShowsTheServerError() {
        start()
        // Answers the authorise path with 502 and an HTML body, to check that the screen shows its
        // generic error.
        standIn.route("/signin/federated/authorise") { SignInStandIn.Answer(502, "<html>Bad Gateway</html>", "text/html") }
        signInOnTheNativeScreen("teen@example.com", "battery staple")
        assertTrue(screens.describe(), eventually { screens.describe().contains("Sorry, something went wrong. Please try again.") })
        assertFalse(signedIn())
    }

    @Test
    fun aRevokedRefreshTokenSendsTheRefreshFailureAndSignsOut() {
        staleSignInThenReturn(revoked = true)
        // Searches from the first entry, since the failure can come at any point after the return.
        val from = 0
        val failed = event("onRefreshTokenFailed", from).getJSONObject("data")
        // The failure event carries code 400.
        assertEquals(400, failed.getInt("code"))
        assertTrue(standIn.requests.any { it.startsWith("GET /session/tokens?") })
        assertFalse(signedIn())
    }

    @Test
    fun aPageClosedWhileItsInitRunsLeavesNoInitAndTheNextPageStartsAsUsual() {
        // Holds the first page's init inside AuthToolkit.initialiseToolkit, before it sets the shared toolkit: the
        // init posts the initialised flag under this lock. The hold ends a second after the page begins to close.
        val lock = LiveData::class.java.getDeclaredField("mDataLock").apply { isAccessible = true }.get(AuthToolkit.isInitialisedLiveData)
        val held = CountDownLatch(1)
        val closing = CountDownLatch(1)
        thread { synchronized(lock) { held.countDown(); closing.await(); Thread.sleep(1_000) } }
        held.await()
        start()
        // Waits until some thread is blocked inside initialiseToolkit, so the init is known to be
        // held on the lock.
        assertTrue(eventually { Thread.getAllStackTraces().any { (init, frames) -> init.state == Thread.State.BLOCKED && frames.any { it.methodName == "initialiseToolkit" } } })
        val plugin = harness.bridge.getPlugin("UapAuth").instance
        // Reads the plugin's private implementation field by reflection to reach UapAuth and its
        // initJob.
        val uapAuth = plugin.javaClass.getDeclaredField("implementation").apply { isAccessible = true }.get(plugin) as UapAuth

        closing.countDown()
        harness.controller.pause().stop().destroy()
        // After the destroy the init job has completed and no toolkit is set, so getAuthManager
        // throws.
        assertTrue(uapAuth.initJob.isCompleted)
        assertThrows(AuthToolkit.UninitialisedException::class.java) { AuthToolkit.getAuthManager() }

        // With the server stopped, the next start still reports that nobody is signed in.
        standIn.stop()
        start()
        assertFalse(signedIn())
    }

    @Test
    fun aRedSignInFlagpoleFailsTheSignIn() {
        start { it.getAsJsonObject("flagpoles").addProperty("signIn", "RED") }
        // The flagpole is the last IDCTA config answered (GREEN until then), which the toolkit asks for as it starts
        assertTrue(eventually { runCatching { AuthToolkit.flagpoles?.getLastKnownFlagpoles()?.signIn }.getOrNull() == FlagpoleState.RED })
        val from = harness.evaluated.size
        harness.call("UapAuth", "startSignIn", "{}")

        val failed = event("onSignInFailed", from).getJSONObject("data")
        // The failure event carries ErrorCode 1, and no sign-in screen opens.
        assertEquals(1, failed.getInt("ErrorCode"))
        assertTrue(screens.activities.isEmpty())
    }
}
