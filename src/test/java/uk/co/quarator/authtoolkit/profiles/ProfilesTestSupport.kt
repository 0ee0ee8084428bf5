/*
 * Provides the shared setup for the profiles tests. `ProfilesFixture` builds a real store, saves
 * signed-in tokens for the account holder in it, and starts a local server. It then builds
 * `ProfileDependencies` whose collaborators record what the screens ask for, in counters and lists
 * the tests read afterwards. `awaitMain` polls a condition while running the main looper.
 * `withoutDependencies` empties the static providers for the length of a block and then restores
 * them.
 */
package uk.co.quarator.authtoolkit.profiles

import android.os.Looper
import java.net.InetAddress
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.quarator.authtoolkit.AndroidStorage
import uk.co.quarator.authtoolkit.AppKey
import uk.co.quarator.authtoolkit.EventConsumerProvider
import uk.co.quarator.authtoolkit.monitoring.ErrorCode
import uk.co.quarator.authtoolkit.monitoring.Reporter
import uk.co.quarator.authtoolkit.profiles.domain.ActiveProfileId
import uk.co.quarator.authtoolkit.profiles.domain.AgeBracketResult
import uk.co.quarator.authtoolkit.profiles.domain.PerformSignOutResult
import uk.co.quarator.authtoolkit.profiles.domain.ProfileDependencies
import uk.co.quarator.authtoolkit.profiles.domain.ProfileDependencyProvider
import uk.co.quarator.authtoolkit.profiles.domain.SignOutPerformer
import uk.co.quarator.authtoolkit.profiles.listeners.ActiveUserChangedListener
import uk.co.quarator.httpclient.bbchttpclient.okclient.OkHttpClientBuilder
import uk.co.quarator.iDAuth.ProfileSelectionTokenRefresher
import uk.co.quarator.iDAuth.RefreshEventListener
import uk.co.quarator.iDAuth.TokenRefresher
import uk.co.quarator.iDAuth.cookies.CookieClearer
import uk.co.quarator.iDAuth.events.RefreshTokenCompletedEvent
import uk.co.quarator.iDAuth.v5.AuthenticationTokens
import uk.co.quarator.iDAuth.v5.TokenRefreshTimestamp
import uk.co.quarator.iDAuth.v5.accesstoken.AccessToken
import uk.co.quarator.iDAuth.v5.accesstoken.IDToken
import uk.co.quarator.iDAuth.v5.accesstoken.RefreshToken
import uk.co.quarator.iDAuth.v5.refresh.AdminStorage
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStore
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStoreFactory
import uk.co.quarator.iDAuth.v5.usercore.UserCore

/**
 * A signed-in account holder ("Sam", o18) in a real store, a local profiles server, and
 * recorders for what the profile screens tell the auth manager.
 */
class ProfilesFixture {
    /**
     * Bound to loopback on port 0, so a free port is picked. Tests queue responses on it or shut
     * it down to simulate being offline.
     */
    val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Ignores every error report.
     */
    private val reporter = object : Reporter {
        override fun reportError(code: ErrorCode, message: String?) {}
    }
    val store: SimpleStore = run {
        // The app key is set inside the same initializer, just before the store is built.
        AppKey.setAppKey("test-app-key")
        SimpleStoreFactory.buildSimpleStoreWithReporter(
            context, reporter, AndroidStorage(context, AndroidStorage.SharedPreferenceName.AUTO_SIGN_IN_STORAGE)
        )
    }
    /**
     * These recorders are written by the refresher, cookie clearer, listener and sign-out
     * performer below, and tests read them directly.
     */
    var refreshedProfile: ActiveProfileId? = null
    var activeUserChanges = 0
    var adminRefreshes = 0
    var blockListedCookieClears = 0
    val signOuts = mutableListOf<String>()

    /**
     * Runs after `store` has been initialised, because Kotlin runs property initializers and
     * `init` blocks in declaration order. `getValueOrThrow` makes constructing the fixture fail if
     * the tokens cannot be stored.
     */
    init {
        AdminStorage(store).storeAuthenticationTokensForResult(
            AuthenticationTokens(
                AccessToken("admin-access", expiryTime = 0), IDToken("id", 0), RefreshToken("admin-refresh"),
                TokenRefreshTimestamp(1_000), UserCore(displayName = "Sam", ageBracket = "o18", pseudonym = "p", enablePersonalisation = true),
                null, null
            )
        ).getValueOrThrow()
    }

    /**
     * One object serves as both the profile refresher and the account holder's refresher. It
     * records each call and completes it synchronously, before returning.
     */
    private val refresher = object : ProfileSelectionTokenRefresher, TokenRefresher {
        override fun refreshTokenForProfile(activeProfileId: ActiveProfileId, callback: RefreshEventListener) {
            refreshedProfile = activeProfileId
            callback.onRefreshTokenCompleted(RefreshTokenCompletedEvent("client"))
        }

        override fun refreshToken(callback: RefreshEventListener) {
            adminRefreshes++
            callback.onRefreshTokenCompleted(RefreshTokenCompletedEvent("client"))
        }
    }

    /**
     * Each call builds a new `ProfileDependencies` that shares this fixture's store, server URLs
     * and recorders. Tests use `copy` to swap out single fields.
     */
    fun dependencies(ageBracket: String = "o18") = ProfileDependencies(
        profilesListUrl = server.url("/profiles").toString(),
        profilesCreateUrl = server.url("/profile").toString(),
        settingsUrl = server.url("/settings").toString(),
        httpClient = OkHttpClientBuilder(context).build(),
        cookieClearer = object : CookieClearer {
            override fun clearCookies() {}
            // Counts block-listed cookie clears, while `clearCookies` records nothing.
            override fun clearBlockListedCookies() {
                blockListedCookieClears++
            }
        },
        adminUserAgeBracketResult = AgeBracketResult.Success(ageBracket),
        authConfigClientId = "client",
        profileTokenRefresher = refresher,
        tokenRefresher = refresher,
        simpleStore = store,
        activeUserChangedListener = object : ActiveUserChangedListener {
            override fun onActiveUserChanged() {
                activeUserChanges++
            }
        },
        signOutPerformer = object : SignOutPerformer {
            // Records "global" or "local" according to the flag, then reports Success at once.
            override fun performUserSelectedSignOut(callback: (PerformSignOutResult) -> Unit, isGlobalSignOut: Boolean) {
                signOuts += if (isGlobalSignOut) "global" else "local"
                callback(PerformSignOutResult.Success)
            }

            override fun performForcedSignOut(error: Throwable) {
                signOuts += "forced"
            }
        },
        profilePickerResultListener = null,
        profileCreationFlagpoleIsGreen = true,
        tokenRefreshFlagpoleIsGreen = true,
        defaultMoniker = "Your Account",
        eventConsumerProvider = EventConsumerProvider { null },
        accountSwitchAuthoriser = null,
        shouldShowDobInfo = false,
        activateCampaign = {},
        sendEvent = {},
        onTokenRevoked = {}
    )
}

/** Runs the main looper until the condition holds (HTTP callbacks are posted to it). */
fun awaitMain(condition: () -> Boolean) {
    // The deadline is five seconds, after which `check` throws "timed out".
    val end = System.currentTimeMillis() + 5_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Runs any tasks already posted to the main looper. The 5 ms sleep gives background
        // threads time to post their callbacks before the next check.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Runs the block with the providers' dependencies unset, as before the auth manager sets them; puts them back after. */
fun withoutDependencies(vararg providers: ProfileDependencyProvider, block: () -> Unit) {
    // `dependencies` is declared in `ProfileDependencyProvider`, so one Field object can read and
    // write it on every provider passed in.
    val field = ProfileDependencyProvider::class.java.getDeclaredField("dependencies").apply { isAccessible = true }
    // The current values are captured before anything is nulled, so they can be restored in the
    // same order.
    val saved = providers.map { it.dependencies }
    providers.forEach { field.set(it, null) }
    try {
        block()
    } finally {
        providers.zip(saved).forEach { (provider, dependencies) -> field.set(provider, dependencies) }
    }
}
