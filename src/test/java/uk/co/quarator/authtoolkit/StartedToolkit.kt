/*
 * Shared helpers for Robolectric tests that need a running toolkit. startToolkit builds the
 * factory's dependencies with the config repo and HTTP client sent to a local server and
 * initialises them off the main thread through awaitOffMain. signIn writes tokens straight into
 * storage, and stopToolkit clears the singleton, which must happen before another start because a
 * second initialisation throws.
 */
package uk.co.quarator.authtoolkit

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.RuntimeEnvironment
import uk.co.quarator.authtoolkit.AndroidStorage.SharedPreferenceName
import uk.co.quarator.httpclient.bbchttpclient.okclient.OkHttpClientBuilder
import uk.co.quarator.iDAuth.V5AuthConfig
import uk.co.quarator.iDAuth.idleMainLooperUntil
import uk.co.quarator.iDAuth.v5.AuthenticationTokens
import uk.co.quarator.iDAuth.v5.RefreshTokenClientId
import uk.co.quarator.iDAuth.v5.TokenRefreshTimestamp
import uk.co.quarator.iDAuth.v5.accesstoken.AccessToken
import uk.co.quarator.iDAuth.v5.accesstoken.IDToken
import uk.co.quarator.iDAuth.v5.accesstoken.RefreshToken
import uk.co.quarator.iDAuth.v5.refresh.AdminStorage
import uk.co.quarator.iDAuth.v5.usercore.UserCore

/**
 * The toolkit started as an app starts it (off the main thread), its remote config and IDCTA
 * config fetched from a local server; `change` may swap dependencies built from the same parts.
 */
internal fun startToolkit(
    server: MockWebServer,
    change: (AuthToolkitDependencies, RemoteConfigRepo) -> AuthToolkitDependencies = { d, _ -> d },
): StartedToolkit {
    val context = RuntimeEnvironment.getApplication()
    val config = V5AuthConfig("https://app.example/cb", "app-client", "origin", server.url("/idcta/config").toString(), "ctx", false, false)
    val built = AuthToolkitDependencyFactory().getDependencies(context, "test-key", config)
    val local = LocalRoute(OkHttpClientBuilder(context).withCookieStorage(SetOnlyCookieStorage()).build(), server)
    val remoteConfig = RemoteConfigRepo(AndroidStorage(context, SharedPreferenceName.CONFIG_REPO_SHARED_PREFS_NAME), local, DefaultBuildConfigProvider(), ConfigReporter())
    // change receives the rewired dependencies and the same RemoteConfigRepo, so a replaced part
    // can share the repo that initialisation uses.
    val dependencies = change(built.copy(configRepo = remoteConfig, bbcHttpClient = local), remoteConfig)
    return StartedToolkit(awaitOffMain { AuthToolkit.internalInitialiseToolkit(dependencies) }, dependencies)
}

internal class StartedToolkit(val api: AuthToolkitAPI, val dependencies: AuthToolkitDependencies)

/** Runs block on another thread, as callers do, while the main looper delivers HTTP callbacks. */
internal fun <T> awaitOffMain(block: suspend () -> T): T {
    var result: Result<T>? = null
    /**
     * runCatching keeps a failure of block, so getOrThrow raises it on the test thread instead of
     * it dying on the worker thread.
     */
    Thread { result = runCatching { runBlocking { block() } } }.start()
    /**
     * The main looper is drained until the worker finishes; if the wait ends first, the !! below
     * throws.
     */
    idleMainLooperUntil { result != null }
    return result!!.getOrThrow()
}

/** Stores the account holder's tokens and user, as a sign-in does. */
internal fun signIn(dependencies: AuthToolkitDependencies, ageBracket: String = "o18") {
    // The access token expires an hour from now, and the refresh-token client id matches the
    // config's client id.
    AdminStorage(dependencies.simpleStore).storeAuthenticationTokensForResult(AuthenticationTokens(
        AccessToken("access-1", expiryTime = System.currentTimeMillis() + 3_600_000), IDToken("id-1", 0), RefreshToken("refresh-1"),
        TokenRefreshTimestamp(System.currentTimeMillis()),
        UserCore(displayName = "Sam Parent", ageBracket = ageBracket, pseudonym = "p1", credential = "sam@example.com"), null, RefreshTokenClientId("app-client")
    )).getValueOrThrow()
}

internal fun stopToolkit() {
    // Nulls AuthToolkit's private static "shared" field by reflection so the next startToolkit can
    // initialise.
    AuthToolkit::class.java.getDeclaredField("shared").apply { isAccessible = true }.set(null, null)
}
