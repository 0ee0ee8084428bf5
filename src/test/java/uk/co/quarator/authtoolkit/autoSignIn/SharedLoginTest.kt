/*
 * Tests sharing a sign-in between apps through AuthToolkitLoginProvider. The local server answers
 * the remote config, which lists enabledApps for auto sign-in and one other package, an IDCTA
 * config pointing the refresh URL back at itself, and token refreshes with refreshStatus. read and
 * write go through the content resolver. otherAppShares registers a second provider on its own
 * files folder, and startApp starts the toolkit with an auto sign-in performer built on the
 * fetched config. enabledApps, refreshStatus and signInBefore change mid-test and are read when
 * the server answers or startApp runs.
 */
package uk.co.quarator.authtoolkit.autoSignIn

import android.content.ContentValues
import android.content.ContextWrapper
import android.content.pm.ProviderInfo
import android.net.Uri
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowContentResolver
import uk.co.quarator.authtoolkit.AndroidStorage
import uk.co.quarator.authtoolkit.AuthToolkitDependencies
import uk.co.quarator.authtoolkit.StartedToolkit
import uk.co.quarator.authtoolkit.signIn
import uk.co.quarator.authtoolkit.startToolkit
import uk.co.quarator.authtoolkit.stopToolkit
import uk.co.quarator.authtoolkitshared.AutoSignInOption
import uk.co.quarator.iDAuth.idleMainLooperUntil

/**
 * Shared login between apps of the family: this app's provider serves its shared sign-in to
 * other apps' content-resolver queries, and at start the toolkit signs in with another app's.
 */
@RunWith(RobolectricTestRunner::class)
class SharedLoginTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This app's own provider, addressed by its package name.
     */
    private val own = Uri.parse("content://${app.packageName}/contentProvider")
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private var enabledApps = "app-client"
    private var refreshStatus = 200

    @Before
    fun start() {
        // The key store is installed before anything encrypts stored sign-ins.
        DeviceKeyStore.install()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.path!!.startsWith("/auth-toolkit/") -> MockResponse().setBody(
                    """{"scope":"openid","autoSignInEnabledApps":["$enabledApps"],"autoSignInPackageList":["uk.co.other.app"]}""")
                request.path == "/idcta/config" -> MockResponse().setBody("""{"nma":{"refreshUrl":"${server.url("/session/tokens")}"}}""")
                request.path!!.startsWith("/session/tokens") -> MockResponse().setResponseCode(refreshStatus).setBody(
                    """{"tokens":{"access_token":"a9","id_token":"i9","refresh_token":"r9","expires_in":"3600"},"userAttributes":{"displayName":"Sam","ageBracket":"o18","pseudonym":"p9"}}""")
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    @After
    fun stop() {
        stopToolkit()
        server.shutdown()
    }

    /**
     * Parses the last row's "refreshToken" column as JSON, and gives null when the cursor is
     * empty.
     */
    private fun read(uri: Uri = own): JSONObject? = app.contentResolver.query(uri, null, null, null, null)!!.use {
        if (it.moveToLast()) JSONObject(it.getString(it.getColumnIndexOrThrow("refreshToken"))) else null
    }

    private fun write(uri: Uri, json: String, update: Boolean = false) {
        val values = ContentValues().apply { put("refreshToken", json) }
        // Updates use the last path segment as the row to replace, as the pseudonyms p1 and p2
        // below show.
        if (update) app.contentResolver.update(uri, values, null, null) else app.contentResolver.insert(uri, values)
    }

    /** Another app of the family, its provider on its own files, sharing a sign-in. */
    private fun otherAppShares(pseudonym: String) {
        val other = AuthToolkitLoginProvider()
        other.attachInfo(object : ContextWrapper(app) {
            // The other provider gets its own files folder, so its stored sign-in is kept apart
            // from this app's.
            override fun getFilesDir() = File(app.filesDir, "other-app").apply { mkdirs() }
        }, ProviderInfo().apply { authority = "uk.co.other.app" })
        // Queries on this authority now reach the instance above.
        ShadowContentResolver.registerProviderInternal("uk.co.other.app", other)
        write(Uri.parse("content://uk.co.other.app/contentProvider"),
            """{"token":"other-refresh","tokenStoredTimestamp":5,"userPseudonym":"$pseudonym","autoSignInOption":"ENABLE","globalSignOutCalled":false,"clientId":"other-client"}""")
    }

    /**
     * Starts the toolkit as on a first launch (the remote config fetched before the auth manager is
     * built), the auto sign-in reading that config.
     */
    private fun startApp(): StartedToolkit = startToolkit(server.also {
        // Clearing the cached remote config makes this a first launch, so start waits for the
        // config fetch.
        app.getSharedPreferences(AndroidStorage.SharedPreferenceName.CONFIG_REPO_SHARED_PREFS_NAME.fileName, 0).edit().clear().commit()
    }) { d, remoteConfig ->
        d.idctaConfigRepo.blockingRequestIdctaConfig()
        // The auto sign-in performer is rebuilt on the same RemoteConfigRepo that initialisation
        // fetches into. signInBefore, when set, runs on the final dependencies before
        // initialisation.
        d.copy(autoSignInPerformer = DefaultAutoSignInPerformer(remoteConfig, d.simpleStore, d.v5config,
            RemoteLoginProviderReader(app, d.reporter), d.tokenRefreshCoordinator, AndroidOsVersionProvider())).also { signInBefore?.invoke(it) }
    }

    private var signInBefore: ((AuthToolkitDependencies) -> Unit)? = null

    /**
     * Drains recorded requests, each poll waiting up to 300 ms, and gives the first refresh or
     * null.
     */
    private fun refreshRequest() = generateSequence { server.takeRequest(300, TimeUnit.MILLISECONDS) }.firstOrNull { it.path!!.startsWith("/session/tokens") }

    @Test
    fun aSignInSharedByThisAppIsReadByAnotherAppsQuery() {
        val toolkit = startApp()
        signIn(toolkit.dependencies)
        // Sharing writes this app's sign-in through its own provider, which read then queries.
        toolkit.dependencies.simpleStore.shareSignIn(AutoSignInOption.ENABLE)

        val shared = read()!!
        // Each pair checks two fields in one assertion.
        assertEquals("refresh-1" to "p1", shared.getString("token") to shared.getString("userPseudonym"))
        assertEquals("ENABLE" to "app-client", shared.getString("autoSignInOption") to shared.getString("clientId"))
    }

    @Test
    fun anotherAppsSignInSignsThisAppInAtStart() {
        otherAppShares("p9")
        val toolkit = startApp()

        assertTrue(toolkit.api.authManager.isSignedIn)
        assertEquals("Sam", toolkit.api.authManager.signedInUser!!.displayName())
        val refresh = refreshRequest()!!
        // The refresh sends the shared refresh token as the ckns_rtkn cookie and the sharing app's
        // client id in the query.
        assertEquals("ckns_rtkn=other-refresh", refresh.getHeader("Cookie"))
        assertTrue(refresh.path!!.contains("clientId=other-client"))
    }

    @Test
    fun providerRulesAndStartsThatDoNotSignIn() {
        // An empty provider reads as null.
        assertEquals(null, read())
        write(own, """{"token":"t1","userPseudonym":"p1","clientId":"c"}""")
        write(Uri.withAppendedPath(own, "p2"), """{"token":"t2","userPseudonym":"p2","clientId":"c"}""", update = true)
        // An update for pseudonym p2 adds no row and leaves p1's entry as the last one.
        assertEquals("t1", read()!!.getString("token"))
        write(Uri.withAppendedPath(own, "p1"), """{"token":"","userPseudonym":"p1","globalSignOutCalled":true,"clientId":"c"}""", update = true)
        // An update for the same pseudonym replaces its entry, here with a global sign-out.
        assertTrue(read()!!.getBoolean("globalSignOutCalled"))

        // This app signed in as p1 while another app signed p1 out everywhere: signed out at start
        signInBefore = { signIn(it) }
        val signedOut = startApp()
        // The sign-out can land after start returns, so this waits for it.
        idleMainLooperUntil { !signedOut.api.authManager.isSignedIn }
        assertFalse(signedOut.api.authManager.isSignedIn)
        stopToolkit()
        // Deleting clears the shared entry before the next case.
        app.contentResolver.delete(own, null, null)
        assertEquals(null, read())
        signInBefore = null

        // The refresh with the shared token is refused, or the remote config does not list this app
        otherAppShares("p9")
        // A refresh refused with 400 leaves the app signed out.
        refreshStatus = 400
        assertFalse(startApp().api.authManager.isSignedIn)
        stopToolkit()
        // The remote config no longer lists this app's client id.
        enabledApps = "another-client"
        refreshStatus = 200
        // Drains earlier requests so refreshRequest sees only this start's.
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
        assertFalse(startApp().api.authManager.isSignedIn)
        // When the config does not list this app, no refresh is tried.
        assertEquals(null, refreshRequest())
    }
}
