/*
 * Starts the auth toolkit against a local MockWebServer and checks its startup and its
 * authenticated HTTP client. Setup swaps in a RemoteConfigRepo and HTTP client that both go
 * through LocalRoute, so every request reaches the server, which answers the remote config, IDCTA
 * config and data paths. Initialisation runs on a worker thread while the test thread drains the
 * main looper, because the HTTP callbacks arrive there. Teardown clears the toolkit's static
 * singleton, since each test initialises again and a second initialisation throws.
 */
package uk.co.quarator.authtoolkit

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.quarator.authtoolkit.AndroidStorage.SharedPreferenceName
import uk.co.quarator.httpclient.BBCHttpClientError
import uk.co.quarator.httpclient.bbchttpclient.okclient.OkHttpClientBuilder
import uk.co.quarator.iDAuth.V5AuthConfig
import uk.co.quarator.iDAuth.v5.AuthenticationTokens
import uk.co.quarator.iDAuth.v5.RefreshTokenClientId
import uk.co.quarator.iDAuth.v5.TokenRefreshTimestamp
import uk.co.quarator.iDAuth.v5.accesstoken.AccessToken
import uk.co.quarator.iDAuth.v5.accesstoken.IDToken
import uk.co.quarator.iDAuth.v5.accesstoken.RefreshToken
import uk.co.quarator.iDAuth.v5.refresh.AdminStorage
import uk.co.quarator.iDAuth.v5.usercore.UserCore

@RunWith(RobolectricTestRunner::class)
class AuthToolkitTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private lateinit var api: AuthToolkitAPI
    private lateinit var dependencies: AuthToolkitDependencies

    @Before
    fun initialise() {
        // Responses are chosen by exact path, query included, and any other path gets a 404.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/auth-toolkit/android/25.9.0/config.json" ->
                    MockResponse().setBody("""{"federatedAuthEnabled":false,"scope":"openid","circuitBreakerDurationInSeconds":30}""")
                "/idcta/config" -> MockResponse().setBody("""{"flagpoles":{"tokenRefresh":"RED"}}""")
                "/data" -> MockResponse().setBody("ok")
                else -> MockResponse().setResponseCode(404)
            }
        }
        // The IDCTA config URL points at this server, so the flagpole fetch made at start lands on
        // "/idcta/config".
        val config = V5AuthConfig("https://app.example/cb", "app-client", "origin", server.url("/idcta/config").toString(), "ctx", false, false)
        val built = AuthToolkitDependencyFactory().getDependencies(context, "test-key", config)
        val local = LocalRoute(OkHttpClientBuilder(context).withCookieStorage(SetOnlyCookieStorage()).build(), server)
        val remoteConfig = RemoteConfigRepo(AndroidStorage(context, SharedPreferenceName.CONFIG_REPO_SHARED_PREFS_NAME), local, DefaultBuildConfigProvider(), ConfigReporter())
        // Only the config repo and HTTP client are replaced, and the rest comes from the factory,
        // so token storage and the IDCTA repo are the real ones.
        dependencies = built.copy(configRepo = remoteConfig, bbcHttpClient = local)
        // As an app does: off the main thread, where the HTTP callbacks arrive.
        var started: AuthToolkitAPI? = null
        // started is written on the worker thread and polled here; if start takes longer than
        // idleUntil's limit, the !! below throws instead of the test hanging.
        Thread { started = AuthToolkit.internalInitialiseToolkit(dependencies) }.start()
        idleUntil { started != null }
        api = started!!
    }

    @After
    fun reset() {
        // Reflection nulls AuthToolkit's private static "shared" field; without this the next
        // test's initialisation would throw MultipleInstanceException.
        AuthToolkit::class.java.getDeclaredField("shared").apply { isAccessible = true }.set(null, null)
        server.shutdown()
    }

    /**
     * Polls for up to 5 seconds, running queued main-looper tasks every 5 ms. It returns quietly
     * on timeout, so callers still assert afterwards.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun firstStartWaitsForTheRemoteConfigThenFetchesTheIdctaConfig() {
        // The stored version equals the version in the config path the server answered, which
        // shows the remote config was fetched before initialisation returned.
        assertEquals("openid", dependencies.configRepo.lastKnownConfig.scope)
        assertEquals("25.9.0", dependencies.configRepo.storedConfigVersion)
        assertFalse(AuthToolkit.federatedAuthenticationFlow!!.isEnabled())
        // The IDCTA fetch finishes after start, so this waits for RED before asserting it.
        idleUntil { api.flagpoles!!.getLastKnownFlagpoles().tokenRefresh == FlagpoleState.RED }
        assertEquals(FlagpoleState.RED, api.flagpoles!!.getLastKnownFlagpoles().tokenRefresh)
        // The server's flagpoles leave out signIn, so it keeps its GREEN value.
        assertEquals(FlagpoleState.GREEN, api.flagpoles!!.getLastKnownFlagpoles().signIn)
        assertSame(api.authManager, AuthToolkit.getAuthManager())
        // shared is still set at this point, so a second initialisation throws.
        assertThrows(AuthToolkit.MultipleInstanceException::class.java) { AuthToolkit.internalInitialiseToolkit(dependencies) }
    }

    @Test
    fun authenticatedClientSendsTheSignedInUsersTokenOverHttpsOnly() {
        val client = AuthToolkit.createDecoratedAuthHTTPClient(dependencies.bbcHttpClient)
        val errors = mutableListOf<Int>()
        client.sendRequest(uk.co.quarator.httpclient.request.BBCHttpRequestBuilder.to("https://api.example/data").build(), { }, { e: BBCHttpClientError -> errors += e.code })
        // This is asserted right after the call, so with no stored tokens the error is reported
        // before sendRequest returns.
        assertEquals(listOf(AuthHTTPClient.NOT_AUTHORIZED_ERROR_CODE), errors)

        // Storing tokens directly makes the user signed in without any sign-in flow; the access
        // token expires an hour from now.
        AdminStorage(dependencies.simpleStore).storeAuthenticationTokensForResult(AuthenticationTokens(
            AccessToken("access-1", expiryTime = System.currentTimeMillis() + 3_600_000), IDToken("id-1", 0), RefreshToken("refresh-1"),
            TokenRefreshTimestamp(System.currentTimeMillis()), UserCore(ageBracket = "o18", pseudonym = "p1"), null, RefreshTokenClientId(null)
        )).getValueOrThrow()
        client.sendRequest(uk.co.quarator.httpclient.request.BBCHttpRequestBuilder.to("http://api.example/data").build(), { }, { e: BBCHttpClientError -> errors += e.code })
        // A plain http URL fails even with a signed-in user.
        assertEquals(AuthHTTPClient.UNSECURE_HTTP_NOT_ALLOWED_ERROR_CODE, errors.last())

        var body: String? = null
        // LocalRoute rewrites this URL to the server's "/data", and the success callback runs on
        // the main looper that idleUntil drains.
        client.sendRequest(uk.co.quarator.httpclient.request.BBCHttpRequestBuilder.to("https://api.example/data").build(), { r -> body = String(r.responseData) }, { })
        idleUntil { body != null }
        assertEquals("ok", body)
        // takeRequest with a zero timeout returns null once the queue is empty, which ends the
        // sequence; last then picks the final "/data" request from among the config fetches.
        val sent = generateSequence { server.takeRequest(0, java.util.concurrent.TimeUnit.SECONDS) }.last { it.path == "/data" }
        // The access token travels as the ckns_atkn cookie.
        assertEquals("ckns_atkn=access-1", sent.getHeader("Cookie"))
    }
}
