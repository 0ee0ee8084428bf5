/*
 * Gathers the collaborators that the coordinator tests pass to constructors by hand, all built
 * over one Context so that a value written through one object is read back through another. Errors
 * sent to the fixture's Reporter are kept in reported for assertions. signIn seeds the store with
 * a known token set. idleMainLooperUntil waits for results posted to the main looper, and the
 * endpoints repo takes its sign-out and refresh URLs from the test so they can point at a local
 * server.
 */
package uk.co.quarator.iDAuth

import android.content.Context
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import uk.co.quarator.authtoolkit.AndroidStorage
import uk.co.quarator.authtoolkit.AppKey
import uk.co.quarator.authtoolkit.Config
import uk.co.quarator.authtoolkit.ConfigRepo
import uk.co.quarator.authtoolkit.FlagpolesAvailability
import uk.co.quarator.authtoolkit.idctaConfig.IdctaConfig
import uk.co.quarator.authtoolkit.idctaConfig.IdctaConfigRepo
import uk.co.quarator.authtoolkit.idctaConfig.IdctaNmaEndpoints
import uk.co.quarator.authtoolkit.monitoring.ErrorCode
import uk.co.quarator.authtoolkit.monitoring.Reporter
import uk.co.quarator.httpclient.BBCHttpClient
import uk.co.quarator.httpclient.bbchttpclient.okclient.OkHttpClientBuilder
import uk.co.quarator.httpclient.cookies.CookieStorage
import uk.co.quarator.iDAuth.v5.AuthenticationTokens
import uk.co.quarator.iDAuth.v5.RefreshTokenClientId
import uk.co.quarator.iDAuth.v5.TokenRefreshTimestamp
import uk.co.quarator.iDAuth.v5.accesstoken.AccessToken
import uk.co.quarator.iDAuth.v5.accesstoken.IDToken
import uk.co.quarator.iDAuth.v5.accesstoken.RefreshToken
import uk.co.quarator.iDAuth.v5.refresh.AdminStorage
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStore
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStoreFactory
import uk.co.quarator.iDAuth.v5.usercore.UserCore

/**
 * The parts the auth jobs are built from in tests: the app's token store, an HTTP client and
 * IDCTA endpoints pointing at a local server.
 */
internal class AuthFixture(private val context: Context) {
    /**
     * The arguments are positional; the second, "app-client", is the client id the tests expect in
     * request query strings.
     */
    val config = V5AuthConfig("https://app.example/cb", "app-client", "origin", "https://idcta.example/config", "ctx", false, false)
    val reported = mutableListOf<ErrorCode>()
    val reporter = object : Reporter {
        override fun reportError(code: ErrorCode, message: String?) {
            reported += code
        }
    }
    /**
     * The same instance is passed to DefaultLoginProviderWriter in SignOutCoordinatorTest, so the
     * store and the writer share one set of preferences.
     */
    val autoSignInStorage = AndroidStorage(context, AndroidStorage.SharedPreferenceName.AUTO_SIGN_IN_STORAGE)
    val store: SimpleStore = run {
        // The app key is set inside the same initialiser, just before the store is built, so it is
        // always in place first.
        AppKey.setAppKey("test-app-key")
        SimpleStoreFactory.buildSimpleStoreWithReporter(context, reporter, autoSignInStorage)
    }
    /**
     * No cookie is ever kept or offered, so any Cookie header a test asserts on is set by the
     * request itself, not replayed from an earlier response.
     */
    val httpClient: BBCHttpClient = OkHttpClientBuilder(context).withCookieStorage(object : CookieStorage {
        override fun setCookie(url: String, setCookieValue: String) {}
        override fun getCookie(url: String): String? = null
    }).build()
    /**
     * Never fetches: its last-known config always has scope "openid", which is where scope=openid
     * in the refresh query comes from.
     */
    val configRepo = object : ConfigRepo {
        override fun getLastKnownConfig() = Config(scope = "openid")
        override fun getStoredConfigVersion(): String? = null
        override fun refreshConfig() {}
        override suspend fun performBlockingConfigRefresh() {}
    }

    /** Signs the account holder in with tokens "old-access" / "old-refresh". */
    internal fun signIn(): AdminStorage = AdminStorage(store).also {
        // getValueOrThrow turns a failed write into an exception, so setUp fails rather than
        // running a test against an empty store.
        it.storeAuthenticationTokensForResult(AuthenticationTokens(
            AccessToken("old-access", expiryTime = 1_000), IDToken("old-id", 1_000), RefreshToken("old-refresh"),
            TokenRefreshTimestamp(0), UserCore(ageBracket = "o18", pseudonym = "p1"), null, RefreshTokenClientId(null)
        )).getValueOrThrow()
    }

    /**
     * Only getLastKnownNmaEndpoints returns data; its second and third arguments are the sign-out
     * and refresh URLs. Unused URLs default to empty, and the other lookups either do nothing or
     * throw, so any call the tests don't expect fails loudly.
     */
    fun idctaRepo(signOutUrl: String = "", refreshUrl: String = "") = object : IdctaConfigRepo {
        override fun getLastKnownNmaEndpoints() = IdctaNmaEndpoints("", signOutUrl, refreshUrl, "", null)
        override fun getLastKnownFlagpoles() = FlagpolesAvailability.DEFAULT
        override fun requestFlagpoles() {}
        override fun requestIdctaConfig() {}
        override fun blockingRequestIdctaConfig(): IdctaConfig = error("not used")
        override fun getLastKnownFederatedEndpoints() = error("not used")
        override fun getLastKnownProfilesEndpoints() = error("not used")
        override fun getLastKnownEndpoints() = error("not used")
    }

    /**
     * Exposed on the fixture so tests holding only the fixture can wait.
     */
    fun idleUntil(done: () -> Boolean) = idleMainLooperUntil(done)
}

/** Runs the main looper, where HTTP callbacks arrive, until done() or 10 s. */
internal fun idleMainLooperUntil(done: () -> Boolean) {
    // The ten-second deadline keeps a callback that never comes from hanging the test; the
    // caller's assertions then fail instead.
    val deadline = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < deadline) {
        // Robolectric's main looper runs posted work only when idled, so each pass drains it and
        // then sleeps to let background threads post more.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}
