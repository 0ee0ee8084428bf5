/*
 * Offers two ways to get fresh tokens: a callback-based refresh of the stored tokens, and a
 * suspending sign-in from a refresh token.
 */
package uk.co.quarator.iDAuth.v5.refresh

import uk.co.quarator.authtoolkit.profiles.domain.ActiveProfileId
import uk.co.quarator.iDAuth.RefreshEventListener
import uk.co.quarator.iDAuth.v5.accesstoken.AccessToken
import uk.co.quarator.iDAuth.v5.accesstoken.RefreshToken
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStore

interface RefreshCoordinator {
    /**
     * Returns nothing itself. In TokenRefreshCoordinator it returns at once, and the outcome
     * reaches callback later from the executor.
     */
    fun refresh(
        authenticationTokensStorage: AuthenticationTokensStorage,
        refreshToken: RefreshToken,
        accessToken: AccessToken,
        callback: RefreshEventListener,
        profileId: ActiveProfileId?,
        clientId: String?
    )

    /**
     * Signs in with a refresh token shared by another app; true when the new tokens are stored.
     */
    suspend fun signInAndSaveRefreshToken(
        authenticationTokensStorage: AuthenticationTokensStorage,
        refreshToken: RefreshToken,
        simpleStore: SimpleStore,
        clientId: String
    ): Boolean
}
