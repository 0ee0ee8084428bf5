/*
 * Carries out sign out for an integer reason code after sending the toolkit version stat. Code 3
 * and code 5 run on the calling thread. Any other code runs on signOutRunnableExecutor and goes on
 * only when the registered pre sign-out task succeeds. The flows share these steps: a sign-out
 * request that carries the stored refresh token, a storage clear that first updates connected apps
 * on a global sign out, a cookie clear and an event sent through the dispatcher singleton. The
 * request reads the refresh token and client id from the store, so it always runs before
 * clearStorage.
 */
package uk.co.quarator.iDAuth.v5.signout

import com.google.gson.Gson

import uk.co.quarator.authtoolkit.AuthToolkitVersionStatSender
import uk.co.quarator.authtoolkit.ConfigRepo
import uk.co.quarator.authtoolkit.EventConsumerProvider
import uk.co.quarator.authtoolkit.autoSignIn.AutoSignInUserDataDTO
import uk.co.quarator.authtoolkit.autoSignIn.interfaces.LoginProviderWriter
import uk.co.quarator.authtoolkit.idctaConfig.IdctaConfigRepo
import uk.co.quarator.authtoolkit.monitoring.ErrorCode
import uk.co.quarator.authtoolkit.monitoring.Reporter
import uk.co.quarator.authtoolkitshared.AutoSignInOption
import uk.co.quarator.httpclient.BBCHttpClient
import uk.co.quarator.httpclient.request.BBCHttpRequestBuilder
import uk.co.quarator.iDAuth.AuthConfig
import uk.co.quarator.iDAuth.AuthorizationEventDispatcherSingleton
import uk.co.quarator.iDAuth.SignOutRunnableExecutor
import uk.co.quarator.iDAuth.cookies.CookieClearer
import uk.co.quarator.iDAuth.events.SignOutFailedEvent
import uk.co.quarator.iDAuth.events.SignedOutEvent
import uk.co.quarator.iDAuth.v5.RefreshTokenClientId
import uk.co.quarator.iDAuth.v5.accesstoken.RefreshToken
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStore
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStoreException
import uk.co.quarator.iDAuth.v5.usercore.UserCore

internal class SignOutCoordinator(
    private val authConfiguration: AuthConfig,
    private val store: SimpleStore,
    private val httpClient: BBCHttpClient,
    private val idctaConfigRepo: IdctaConfigRepo,
    private val cookieClearer: CookieClearer,
    private val eventConsumerProvider: EventConsumerProvider,
    private val authToolkitVersionStatSender: AuthToolkitVersionStatSender,
    private val preSignOutTaskRegistry: PreSignOutTaskRegistry,
    private val signOutRunnableExecutor: SignOutRunnableExecutor,
    private val reporter: Reporter,
    private val loginProviderWriter: LoginProviderWriter,
    private val configRepo: ConfigRepo
) {

    /**
     * The version stat is sent before any flow, including the test one.
     */
    fun onReady(signOutReason: Int, isGlobalSignOut: Boolean) {
        authToolkitVersionStatSender.sendAuthToolkitVersionStat()

        // 3: token revoked, 5: test auto sign-in, anything else: user-requested sign out
        when (signOutReason) {
            3 -> executeTokenRevokedSignOut(isGlobalSignOut)
            5 -> executeTestAutoSignIn()
            else -> executeUserRequestedSignOut(isGlobalSignOut)
        }
    }

    private fun executeTestAutoSignIn() {
        // The test flow sends no request, sets no login-provider flag and updates no connected
        // apps; it clears the store with false.
        store.clearStore(false)
        clearCookies()
        notifyEvent(SignedOutEvent(authConfiguration.clientId, 1))
    }

    private fun executeTokenRevokedSignOut(isGlobalSignOut: Boolean) {
        sendTokenRevokedStat()
        // The request is sent whatever isGlobalSignOut is, and before clearStorage, because
        // getClientId and getHeaders read from the store that clearStorage then clears.
        performRequest()
        clearStorage(isGlobalSignOut)
        clearCookies()
        notifyEvent(SignedOutEvent(authConfiguration.clientId, 3))
    }

    private fun executeUserRequestedSignOut(globalSignOut: Boolean) {
        signOutRunnableExecutor.execute {
            // When the task returns false, nothing is cleared; only the failure stat, the error
            // report and a SignOutFailedEvent follow.
            if (preSignOutTaskRegistry.getPreSignOutTask().doTask()) {
                // In this flow the request is sent only for a global sign out.
                if (globalSignOut)
                    performRequest()
                clearStorage(globalSignOut)
                clearCookies()
                notifyEvent(SignedOutEvent(authConfiguration.clientId, 1))
                sendSignOutSuccessStat()
            } else {
                sendSignOutFailureStat()
                notifyEvent(SignOutFailedEvent(
                    authConfiguration.clientId,
                    "The AuthManager prevents sign out when de-registration from Personal Push Notifications fails.",
                    1
                ))
            }
        }
    }

    private fun clearCookies() {
        // Hybrid configurations clear only the block-listed cookies and leave the rest.
        if (authConfiguration.isHybrid) cookieClearer.clearBlockListedCookies() else cookieClearer.clearCookies()
    }

    private fun clearStorage(globalSignOutInvoked: Boolean) {
        try {
            if(globalSignOutInvoked){

                // With no stored USER_CORE, the connected-apps update and the local database
                // delete are skipped, while the flag and the store clear below still run.
                store.retrieveObjectForClass("USER_CORE", UserCore::class.java)?.let { userCore ->

                    val autoSignInUserDataDTO = AutoSignInUserDataDTO(
                        token = "",
                        tokenStoredTimestamp = 0,
                        userPseudonym = userCore.pseudonym(),
                        autoSignInOption = AutoSignInOption.ENABLE,
                        globalSignOutCalled = true,
                        clientId = ""
                    )
                    // For example, the pseudonym "p1" gives a payload with an empty token, stored
                    // timestamp 0, option ENABLE and globalSignOutCalled true.
                    val jsonString = Gson().toJson(autoSignInUserDataDTO)

                    // The payload and the package list from the last known config go to the writer
                    // together with the same pseudonym.
                    loginProviderWriter.updateConnectedAppsDatabase(
                        allConnectedApps = configRepo.getLastKnownConfig().autoSignInPackageList,
                        accTokenRevokeJsonString = jsonString!!,
                        pseudonym = userCore.pseudonym()
                    )
                    // The local database is deleted only after the connected-apps update has
                    // returned.
                    loginProviderWriter.deleteLocalDatabase()
                }

            }
        } catch (e: SimpleStoreException) {
            // storage errors are ignored during sign out
        }
        // The flag is true only for a local sign out. A store error above skips only the update of
        // connected apps, not this call and the clear.
        loginProviderWriter.setLocalSignOutFlag(!globalSignOutInvoked)
        // The store is cleared after the flag is set, with the same global flag passed on.
        store.clearStore(globalSignOutInvoked)
    }

    private fun notifyEvent(signedOutEvent: SignedOutEvent) {
        // Events go through the process-wide dispatcher singleton, not through a constructor
        // dependency.
        AuthorizationEventDispatcherSingleton.getInstance().onSignOut(signedOutEvent)
    }

    private fun notifyEvent(signOutFailedEvent: SignOutFailedEvent) {
        AuthorizationEventDispatcherSingleton.getInstance().onSignOutFailed(signOutFailedEvent)
    }

    private fun performRequest() {
        // Example: signOutUrl + "?clientId=abc&realm=NMARealm&cassoClientId=xyz". clientId is the
        // stored refresh-token client id when one can be read, otherwise the configured id.
        val request = BBCHttpRequestBuilder
            .to(idctaConfigRepo.getLastKnownNmaEndpoints().signOutUrl + "?clientId=${getClientId()}&realm=NMARealm&cassoClientId=${authConfiguration.clientId}")
            .withHeaders(getHeaders())
            .build()
        // Both callbacks are empty, so the outcome of the request has no effect on the steps that
        // follow.
        httpClient.sendRequest(request, { }, { })
    }

    @Suppress("SwallowedException", "WhenCaseWithoutElse")
    private fun getClientId(): String {
        return try {
            // A stored client id "abc" gives "abc"; a missing entry or a null value falls back to
            // the configured client id.
            when (val clientId = store.retrieveObjectForClass("REFRESH_TOKEN_CLIENT_ID", RefreshTokenClientId::class.java)?.value) {
                is String -> clientId
                else -> authConfiguration.clientId
            }
        } catch (e: SimpleStoreException) {
            // the request is sent with the configured id
            authConfiguration.clientId
        }
    }

    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    private fun getHeaders(): Map<String, String> {
        // A Cookie header is added only when a refresh token can be read, and Accept is always
        // added.
        val headers = mutableMapOf<String, String>()
        try {
            store.retrieveObjectForClass("REFRESH_TOKEN", RefreshToken::class.java)?.let { refreshToken ->
                headers += mapOf("Cookie" to "ckns_rtkn=${refreshToken.tokenValue}")
            }
        } catch (e: SimpleStoreException) {
            // the request is sent without the refresh token cookie
        }
        // Accept is added after the catch, so it is present even when the token read fails.
        headers += mapOf("Accept" to "application/json")
        return headers
    }

    private fun sendTokenRevokedStat() {
        sendUserActionEvent("auth.revocation")
    }

    private fun sendSignOutSuccessStat() {
        sendUserActionEvent("auth.success")
    }

    private fun sendSignOutFailureStat() {
        sendUserActionEvent("auth.failure")
        // Only the failure path also reports an error code; the success and revocation stats send
        // user action events alone.
        reporter.reportError(ErrorCode.SIGNED_OUT_FAILED_DUE_TO_REGISTRAR_ERROR, "signed-out-failed-due-to-registrar-error")
    }

    private fun sendUserActionEvent(actionName: String) {
        // When no event consumer is set, the stat is dropped without any error.
        eventConsumerProvider.eventConsumer?.userActionEvent("signing-out", actionName)
    }
}
