/*
 * Builds a TokenRefreshCoordinator by hand over the shared AuthFixture. Its AuthTokenProvider
 * points at a local refresh URL and uses a clock frozen at 50_000 ms, so new expiry times are
 * exact. Each test queues one server response, calls refresh with the tokens signIn stored, and
 * waits until the caller's listener hears success or failure. It then checks the recorded request
 * and the store. A listener on the global event dispatcher records what the app would hear; it is
 * added in setUp and removed in tearDown so it cannot leak into later tests.
 */
package uk.co.quarator.iDAuth.v5.refresh

import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.quarator.authtoolkit.Clock
import uk.co.quarator.authtoolkit.federatedFlow.AuthTokenProvider
import uk.co.quarator.authtoolkit.federatedFlow.IdentityTokenUserDetailsExtractor
import uk.co.quarator.iDAuth.AuthFixture
import uk.co.quarator.iDAuth.AuthorizationEventDispatcherSingleton
import uk.co.quarator.iDAuth.AuthorizationEventListener
import uk.co.quarator.iDAuth.RefreshEventListener
import uk.co.quarator.iDAuth.cookies.CookieClearer
import uk.co.quarator.iDAuth.events.RefreshTokenCompletedEvent
import uk.co.quarator.iDAuth.events.RefreshTokenFailedEvent
import uk.co.quarator.iDAuth.v5.accesstoken.AccessToken
import uk.co.quarator.iDAuth.v5.accesstoken.RefreshToken
import uk.co.quarator.iDAuth.v5.usercore.android.AndroidBase64Decoder

/**
 * Token refresh against a local refresh endpoint: the stored admin tokens go out as
 * cookies, the answer replaces them, and a refused refresh reaches the caller and the app's auth
 * listeners with the HTTP status.
 */
@RunWith(RobolectricTestRunner::class)
class TokenRefreshCoordinatorTest {
    private val server = MockWebServer()
    private val fixture = AuthFixture(RuntimeEnvironment.getApplication())
    private lateinit var storage: AdminStorage
    private lateinit var coordinator: TokenRefreshCoordinator
    /**
     * These two are set from the callback on the main looper and read after idling; each test
     * expects only one of them.
     */
    private var completed: RefreshTokenCompletedEvent? = null
    private var failed: RefreshTokenFailedEvent? = null
    /**
     * Collects every failure event sent through the global dispatcher, so the test can compare it
     * with what the caller got.
     */
    private val dispatched = mutableListOf<RefreshTokenFailedEvent>()
    private val appListener = object : AuthorizationEventListener {
        override fun onRefreshTokenFailed(event: RefreshTokenFailedEvent) {
            dispatched += event
        }
    }
    private val callback = object : RefreshEventListener {
        override fun onRefreshTokenCompleted(event: RefreshTokenCompletedEvent) {
            completed = event
        }

        override fun onRefreshTokenFailed(event: RefreshTokenFailedEvent) {
            failed = event
        }
    }

    @Before
    fun setUp() {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // The fixed clock makes the new expiry this value plus expires_in converted to
        // milliseconds.
        val clock = object : Clock {
            override fun currentTimeMillis(): Long = 50_000
        }
        // The refresh URL comes from the running server, so the server has to be started before
        // this line.
        val tokenProvider = AuthTokenProvider(fixture.httpClient, fixture.idctaRepo(refreshUrl = server.url("/session/tokens").toString()),
            fixture.store, fixture.config.clientId, IdentityTokenUserDetailsExtractor(AndroidBase64Decoder()), clock)
        // The cookie clearer does nothing here, so no real cookie store is touched.
        coordinator = TokenRefreshCoordinator(NoCookies, fixture.config, Executors.newSingleThreadScheduledExecutor(), fixture.configRepo, tokenProvider)
        // refresh() below passes the same token values that signIn stores.
        storage = fixture.signIn()
        AuthorizationEventDispatcherSingleton.getInstance().addListener(appListener)
    }

    @After
    fun tearDown() {
        AuthorizationEventDispatcherSingleton.getInstance().removeListener(appListener)
        server.shutdown()
    }

    private fun refresh() {
        coordinator.refresh(storage, RefreshToken("old-refresh"), AccessToken("old-access", expiryTime = 1_000), callback, null, null)
        // Returns once either callback has fired or the fixture's ten-second limit has passed.
        fixture.idleUntil { completed != null || failed != null }
    }

    @Test
    fun aRefreshSendsTheStoredTokensAndStoresTheNewOnes() {
        server.enqueue(MockResponse().setBody(
            """{"tokens":{"access_token":"new-access","id_token":"new-id","refresh_token":"new-refresh","expires_in":"3600"},""" +
                """"userAttributes":{"displayName":"Sam","ageBracket":"o18","pseudonym":"p1"}}"""
        ))

        refresh()

        // With a timeout, takeRequest returns null if nothing arrived, and the !! turns that into
        // a failure.
        val request = server.takeRequest(1, TimeUnit.SECONDS)!!
        // The query holds the config's client id twice, the realm, and the scope from the
        // fixture's ConfigRepo.
        assertEquals("/session/tokens?clientId=app-client&realm=NMARealm&cassoClientId=app-client&scope=openid", request.path)
        // Both stored tokens go out as cookies, the access token first and then the refresh token.
        assertEquals("ckns_atkn=old-access; ckns_rtkn=old-refresh", request.getHeader("Cookie"))
        assertEquals("app-client", completed?.clientId)
        val user = storage.getAuthUserResult().getValueOrThrow()!!
        assertEquals("new-access", user.token.tokenValue)
        // expires_in "3600" seconds becomes 3_600_000 ms, added to the clock's 50_000 to give
        // 3_650_000.
        assertEquals(50_000L + 3_600_000L, user.expiryTime())
        assertEquals("Sam", user.displayName())
        // The refresh token is replaced as well as the access token.
        assertEquals("new-refresh", storage.getRefreshTokenResult().getValueOrThrow().refreshToken.tokenValue)
    }

    @Test
    fun aRefusedRefreshReachesTheCallerAndTheAuthListenersWithTheStatus() {
        // The status 400 should become errorCode and the body "revoked" should become reason.
        server.enqueue(MockResponse().setResponseCode(400).setBody("revoked"))

        refresh()

        assertEquals(400, failed?.errorCode)
        assertEquals("revoked", failed?.reason)
        // The very same event goes once to the caller and once to the global listeners.
        assertEquals(listOf(failed), dispatched)
        // A refused refresh leaves the stored access token as it was.
        assertTrue(storage.getAuthUserResult().getValueOrThrow()!!.token.tokenValue == "old-access")
    }

    private object NoCookies : CookieClearer {
        override fun clearCookies() {}
        override fun clearBlockListedCookies() {}
    }
}
