/*
 * Starts the whole toolkit against a MockWebServer and drives the AuthManager it builds. The
 * server's dispatcher answers the config path with a scope and every other path with an empty JSON
 * object. Tests sign in by writing tokens straight into the toolkit's own store through
 * AdminStorage, so the manager sees a user with no network flow. Results that arrive through
 * listeners are awaited by idling the main looper, and each listener is removed again before the
 * assertions.
 */
package uk.co.quarator.iDAuth

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.quarator.authtoolkit.enums.UserType
import uk.co.quarator.authtoolkit.tabhost.SignInDependencyProvider
import uk.co.quarator.authtoolkit.startToolkit
import uk.co.quarator.authtoolkit.stopToolkit
import uk.co.quarator.iDAuth.events.RefreshTokenCompletedEvent
import uk.co.quarator.iDAuth.events.RefreshTokenFailedEvent
import uk.co.quarator.iDAuth.events.SignInCancelledEvent
import uk.co.quarator.iDAuth.events.SignedOutEvent
import uk.co.quarator.iDAuth.v5.AuthenticationTokens
import uk.co.quarator.iDAuth.v5.RefreshTokenClientId
import uk.co.quarator.iDAuth.v5.TokenRefreshTimestamp
import uk.co.quarator.iDAuth.v5.accesstoken.AccessToken
import uk.co.quarator.iDAuth.v5.accesstoken.IDToken
import uk.co.quarator.iDAuth.v5.accesstoken.RefreshToken
import uk.co.quarator.iDAuth.v5.refresh.AdminStorage
import uk.co.quarator.iDAuth.v5.usercore.UserCore

/**
 * The AuthManager the toolkit builds at start (signed-in state and user, request metadata,
 * sign-out, refresh without tokens), with every host pointed at a local server.
 */
@RunWith(RobolectricTestRunner::class)
class AndroidAuthManagerTest {
    private val server = MockWebServer()
    private lateinit var authManager: AuthManager
    private lateinit var adminStorage: AdminStorage

    @Before
    fun start() {
        // Answering by path rather than by queue order means every request the toolkit makes gets
        // a reply, however many there are and in whatever order.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/auth-toolkit/android/25.9.0/config.json" -> MockResponse().setBody("""{"scope":"openid"}""")
                else -> MockResponse().setBody("{}")
            }
        }
        // stopToolkit in reset undoes this. The manager reads the same simple store that is handed
        // back, which is why AdminStorage is built over it.
        val started = startToolkit(server)
        authManager = started.api.authManager
        adminStorage = AdminStorage(started.dependencies.simpleStore)
    }

    @After
    fun reset() {
        stopToolkit()
        server.shutdown()
    }

    @Test
    fun theStoredAccountHolderIsSignedInUntilSignOut() {
        assertFalse(authManager.isSignedIn)
        assertNull(authManager.signedInUser)
        // Writing tokens through AdminStorage is what signs the user in. getValueOrThrow makes a
        // failed write fail the test at once.
        adminStorage.storeAuthenticationTokensForResult(AuthenticationTokens(
            AccessToken("access-1", expiryTime = 9_000), IDToken("id-1", 9_000), RefreshToken("refresh-1"),
            TokenRefreshTimestamp(1_000), UserCore(displayName = "Sam", ageBracket = "o18", pseudonym = "p1"), null, RefreshTokenClientId(null)
        )).getValueOrThrow()

        assertTrue(authManager.isSignedIn)
        assertEquals("Sam", authManager.signedInUser.displayName())
        assertEquals(UserType.ACCOUNT, authManager.signedInUser.userType)
        // The metadata is a single Cookie header built from the stored access token value.
        assertEquals(mapOf("Cookie" to "ckns_atkn=access-1"), authManager.createAuthenticatedRequestMetadata().headers)

        val signedOut = mutableListOf<SignedOutEvent>()
        val listener = object : AuthorizationEventListener {
            override fun onSignOut(event: SignedOutEvent) {
                signedOut += event
            }
        }
        authManager.addListener(listener)
        authManager.signOut()
        // The sign-out event arrives through the main looper, so the looper is idled until it
        // comes or the ten-second limit in idleMainLooperUntil passes.
        idleMainLooperUntil { signedOut.isNotEmpty() }
        authManager.removeListener(listener)

        // single() also checks that exactly one event was sent; signOut() with no arguments
        // reports reason 1.
        assertEquals(1, signedOut.single().reason)
        assertFalse(authManager.isSignedIn)
        assertNull(authManager.signedInUser)
    }

    @Test
    fun aRefreshWithNothingStoredFailsAtOnceWithReason2() {
        // The assertions below run without idling, so refreshToken must call back before it
        // returns when no refresh token is stored.
        var failed: RefreshTokenFailedEvent? = null
        authManager.refreshToken(object : RefreshEventListener {
            override fun onRefreshTokenCompleted(event: RefreshTokenCompletedEvent) {}
            override fun onRefreshTokenFailed(event: RefreshTokenFailedEvent) {
                failed = event
            }
        })

        assertEquals(2, failed?.errorCode)
        assertEquals("Refresh token not found in store", failed?.reason)
    }

    @Test
    fun anUpliftSignInAsTheFirstAttemptReportsItsCancel() {
        val cancelled = mutableListOf<SignInCancelledEvent>()
        val listener = object : AuthorizationEventListener {
            override fun onSignInCancelled(event: SignInCancelledEvent) {
                cancelled += event
            }
        }
        authManager.addListener(listener)
        // Starting the uplift sign-in leaves a callback on SignInDependencyProvider. Calling
        // onCancel on it drives the cancel path directly, with no sign-in UI.
        authManager.signInWithUplift("uplift")
        SignInDependencyProvider.signInCallback!!.onCancel()
        idleMainLooperUntil { cancelled.isNotEmpty() }
        authManager.removeListener(listener)

        // Exactly one cancel event is reported.
        assertEquals(1, cancelled.size)
    }
}
