/*
 * Builds a SignOutCoordinator directly from the AuthFixture plus recording helpers. Each test can
 * then see the request sent, the store, cookie clears, dispatched events, stats actions and
 * reported error codes. The { it.run() } argument runs any work it is given at once on the calling
 * thread, so the local sign-out steps finish inside onReady; only the HTTP request is awaited,
 * with takeRequest. setUp signs the user in through the fixture. One test wraps the store so that
 * chosen keys cannot be read, which drives the path where the client id and user are missing.
 */
package uk.co.quarator.iDAuth.v5.signout

import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.quarator.authtoolkit.AuthToolkitVersionStatSender
import uk.co.quarator.authtoolkit.EventConsumer
import uk.co.quarator.authtoolkit.EventConsumerProvider
import uk.co.quarator.authtoolkit.autoSignIn.DefaultLoginProviderWriter
import uk.co.quarator.authtoolkit.monitoring.ErrorCode
import uk.co.quarator.iDAuth.AuthFixture
import uk.co.quarator.iDAuth.AuthorizationEventDispatcherSingleton
import uk.co.quarator.iDAuth.AuthorizationEventListener
import uk.co.quarator.iDAuth.cookies.CookieClearer
import uk.co.quarator.iDAuth.events.SignOutFailedEvent
import uk.co.quarator.iDAuth.events.SignedOutEvent
import uk.co.quarator.iDAuth.v5.accesstoken.AccessToken
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStore
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStoreException

/**
 * User sign-out: the service is told with the refresh token, the store and cookies are
 * cleared and the listeners hear of it; a failed pre-sign-out task keeps the user signed in.
 */
@RunWith(RobolectricTestRunner::class)
class SignOutCoordinatorTest {
    private val server = MockWebServer()
    private val context = RuntimeEnvironment.getApplication()
    private val fixture = AuthFixture(context)
    /**
     * Success and failure events both land here, so single() proves only one of them was sent.
     */
    private val events = mutableListOf<Any>()
    /**
     * Each entry is "actionType/actionName" from userActionEvent; other stats calls are ignored.
     */
    private val actions = mutableListOf<String>()
    /**
     * Counts clearCookies calls only; clearBlockListedCookies is not counted.
     */
    private var cookiesCleared = 0
    /**
     * A real registry, so a test can set a pre-sign-out task before calling onReady.
     */
    private val registry = PreSignOutTaskRegistry()
    private val listener = object : AuthorizationEventListener {
        override fun onSignOut(event: SignedOutEvent) {
            events += event
        }

        override fun onSignOutFailed(event: SignOutFailedEvent) {
            events += event
        }
    }
    private val statsConsumer = object : EventConsumer {
        override fun customEvent(category: String, action: String, payload: HashMap<String, Any>) {}
        override fun viewEvent(pageName: String) {}
        override fun viewEvent(pageName: String, referrer: String) {}
        override fun userActionEvent(actionType: String, actionName: String) {
            actions += "$actionType/$actionName"
        }

        override fun backgroundEvent(actionType: String, actionName: String) {}
    }

    @Before
    fun setUp() {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        AuthorizationEventDispatcherSingleton.getInstance().addListener(listener)
        fixture.signIn()
    }

    @After
    fun tearDown() {
        AuthorizationEventDispatcherSingleton.getInstance().removeListener(listener)
        server.shutdown()
    }

    /**
     * Only the store can be swapped, so one test can pass a wrapper whose reads fail. The {
     * it.run() } argument is what makes onReady do its work before returning.
     */
    private fun coordinator(store: SimpleStore = fixture.store) = SignOutCoordinator(
        fixture.config,
        store,
        fixture.httpClient,
        fixture.idctaRepo(signOutUrl = server.url("/session/nma-signout").toString()),
        object : CookieClearer {
            override fun clearCookies() {
                cookiesCleared++
            }

            override fun clearBlockListedCookies() {}
        },
        EventConsumerProvider { statsConsumer },
        object : AuthToolkitVersionStatSender {
            override fun sendAuthToolkitVersionStat() {}
        },
        registry,
        { it.run() },
        fixture.reporter,
        DefaultLoginProviderWriter(context, fixture.autoSignInStorage, fixture.reporter),
        fixture.configRepo
    )

    /**
     * Reads the raw ACCESS_TOKEN entry; null means the store no longer holds it.
     */
    private fun accessToken() = fixture.store.retrieveObjectForClass("ACCESS_TOKEN", AccessToken::class.java)

    @Test
    fun aUserSignOutTellsTheServiceAndClearsTheUser() {
        server.enqueue(MockResponse().setBody("{}"))

        // The first argument becomes the SignedOutEvent reason, as the 1 asserted here and the 3
        // in the last test show.
        coordinator().onReady(1, true)

        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        // Same client id and realm query as refresh, but with no scope.
        assertEquals("/session/nma-signout?clientId=app-client&realm=NMARealm&cassoClientId=app-client", request.path)
        // Only the refresh token goes out as a cookie here, while refresh also sends the access
        // token.
        assertEquals("ckns_rtkn=old-refresh", request.getHeader("Cookie"))
        assertNull(accessToken())
        assertEquals(1, cookiesCleared)
        assertEquals(1, (events.single() as SignedOutEvent).reason)
        // Exactly one user-action stat is sent on success.
        assertEquals(listOf("signing-out/auth.success"), actions)
    }

    @Test
    fun aFailedPreSignOutTaskKeepsTheUserSignedIn() {
        // A pre-sign-out task that returns false stops the sign-out before any network call.
        registry.setPreSignOutTask { false }

        coordinator().onReady(1, true)

        // No waiting is needed: nothing is cleared, no request is made, the listeners get a
        // failure with code 1, and exactly one error code is reported.
        assertEquals("old-access", accessToken()?.tokenValue)
        assertEquals(0, server.requestCount)
        assertEquals(1, (events.single() as SignOutFailedEvent).errorCode)
        assertEquals(listOf(ErrorCode.SIGNED_OUT_FAILED_DUE_TO_REGISTRAR_ERROR), fixture.reported)
    }

    @Test
    fun aRevokedTokenSignsOutEverywhereWhenTheClientIdAndUserCannotBeRead() {
        server.enqueue(MockResponse().setBody("{}"))
        // Passes every SimpleStore call to the real store, except reads of these two keys, which
        // throw.
        val store = object : SimpleStore by fixture.store {
            override fun <T> retrieveObjectForClass(key: String, classOfT: Class<T>): T? =
                if (key == "REFRESH_TOKEN_CLIENT_ID" || key == "USER_CORE") throw SimpleStoreException("unreadable")
                else fixture.store.retrieveObjectForClass(key, classOfT)
        }

        // Reason 3 is passed through unchanged to the event on this path too.
        coordinator(store).onReady(3, true)

        // Even with the client id and user unreadable, the request still carries the config's
        // client id, and the store and cookies are still cleared.
        assertEquals("/session/nma-signout?clientId=app-client&realm=NMARealm&cassoClientId=app-client", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
        assertNull(accessToken())
        assertEquals(1, cookiesCleared)
        assertEquals(3, (events.single() as SignedOutEvent).reason)
    }
}
