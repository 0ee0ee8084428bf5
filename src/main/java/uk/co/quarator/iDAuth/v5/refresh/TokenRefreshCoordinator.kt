/*
 * Bridges refresh requests to the token provider. The callback form hands the work to the executor
 * and turns the provider's success and failure into listener events. The suspending form calls the
 * provider directly and reduces its result to a Boolean. Only failures are also broadcast through
 * the process-wide dispatcher; a success reaches the caller's listener alone.
 */
package uk.co.quarator.iDAuth.v5.refresh

import java.util.concurrent.ScheduledExecutorService
import uk.co.quarator.authtoolkit.ConfigRepo
import uk.co.quarator.authtoolkit.federatedFlow.TokenProvider
import uk.co.quarator.authtoolkit.profiles.domain.ActiveProfileId
import uk.co.quarator.iDAuth.AuthConfig
import uk.co.quarator.iDAuth.AuthorizationEventDispatcherSingleton
import uk.co.quarator.iDAuth.RefreshEventListener
import uk.co.quarator.iDAuth.cookies.CookieClearer
import uk.co.quarator.iDAuth.events.RefreshTokenCompletedEvent
import uk.co.quarator.iDAuth.events.RefreshTokenFailedEvent
import uk.co.quarator.iDAuth.v5.accesstoken.AccessToken
import uk.co.quarator.iDAuth.v5.accesstoken.RefreshToken
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStore

/**
 * Runs token refreshes one at a time on its executor, with the scope of the latest remote config.
 * A failure reaches the caller's listener and the auth event listeners; its error code is the HTTP
 * status, or 1000 when no response came back.
 */
class TokenRefreshCoordinator(
    private val cookieClearer: CookieClearer,
    private val authConfig: AuthConfig,
    private val executor: ScheduledExecutorService,
    private val configRepo: ConfigRepo,
    private val tokenProvider: TokenProvider
) : RefreshCoordinator {

    override fun refresh(
        authenticationTokensStorage: AuthenticationTokensStorage,
        refreshToken: RefreshToken,
        accessToken: AccessToken,
        callback: RefreshEventListener,
        profileId: ActiveProfileId?,
        clientId: String?
    ) {
        // Everything below runs on the executor, including reading the last known config. The
        // scope sent is therefore the one current when the task runs, not when refresh was called.
        executor.execute {
            tokenProvider.refresh(
                authenticationTokensStorage,
                refreshToken,
                accessToken,
                {
                    // A profile switch changes whose tokens the web content would carry.
                    if (profileId != null) cookieClearer.clearBlockListedCookies()
                    // Events carry authConfig.clientId, the app's own id, even when a different
                    // clientId argument was passed for the refresh.
                    callback.onRefreshTokenCompleted(RefreshTokenCompletedEvent(authConfig.clientId))
                },
                { errorCode, errorMessage ->
                    val event = RefreshTokenFailedEvent(authConfig.clientId, errorMessage, errorCode ?: NO_RESPONSE)
                    // The listener is called first, then the dispatcher, both with the same event
                    // object. For example, a refusal with status 401 gives errorCode 401, and no
                    // response at all gives 1000.
                    callback.onRefreshTokenFailed(event)
                    AuthorizationEventDispatcherSingleton.getInstance().onRefreshTokenFailed(event)
                },
                profileId,
                configRepo.getLastKnownConfig().scope,
                clientId
            )
        }
    }

    /**
     * Runs on the caller's coroutine rather than the executor. It sends no access token or
     * profile, raises no events and clears no cookies, and any failure simply becomes false.
     */
    override suspend fun signInAndSaveRefreshToken(
        authenticationTokensStorage: AuthenticationTokensStorage,
        refreshToken: RefreshToken,
        simpleStore: SimpleStore,
        clientId: String
    ): Boolean = tokenProvider.refresh(
        authenticationTokensStorage,
        refreshToken,
        null,
        null,
        configRepo.getLastKnownConfig().scope,
        clientId
    ).isSuccess

    private companion object {
        const val NO_RESPONSE = 1000
    }
}
