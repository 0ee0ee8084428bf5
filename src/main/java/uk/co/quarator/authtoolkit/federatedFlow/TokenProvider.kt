/*
 * Declares the token operations the sign-in flows call, each in the shape its caller needs:
 * suspend functions return a Result, while the callback forms report through onSuccess and
 * onFailure instead.
 */
package uk.co.quarator.authtoolkit.federatedFlow

import uk.co.quarator.authtoolkit.domain.AuthResponse
import uk.co.quarator.authtoolkit.profiles.domain.ActiveProfileId
import uk.co.quarator.iDAuth.v5.accesstoken.AccessToken
import uk.co.quarator.iDAuth.v5.accesstoken.RefreshToken
import uk.co.quarator.iDAuth.v5.refresh.AuthenticationTokensStorage

/**
 * The token endpoints: code exchange, refresh, native sign-in and access-token codes for
 * account linking.
 */
interface TokenProvider {
    suspend fun exchange(authResponse: AuthResponse, codeVerifier: String, scope: String): Result<Boolean>

    /**
     * Callback form of refresh; onFailure may get a null errorCode, so callers must not assume an
     * HTTP status is present.
     */
    fun refresh(
        authenticationTokensStorage: AuthenticationTokensStorage,
        refreshToken: RefreshToken,
        accessToken: AccessToken?,
        onSuccess: () -> Unit,
        onFailure: (errorCode: Int?, errorMessage: String) -> Unit,
        activeProfileId: ActiveProfileId?,
        scope: String,
        refreshTokenClientId: String?,
    )

    /**
     * Suspend form of the same refresh: success or failure comes back as the Result. accessToken,
     * activeProfileId and refreshTokenClientId may all be null.
     */
    suspend fun refresh(
        authenticationTokensStorage: AuthenticationTokensStorage,
        refreshToken: RefreshToken,
        accessToken: AccessToken?,
        activeProfileId: ActiveProfileId?,
        scope: String,
        refreshTokenClientId: String?,
    ): Result<Unit>

    fun requestAuthCode(
        clientId: String,
        redirectUri: String,
        onSuccess: (authorizationCode: String) -> Unit,
        onFailure: () -> Unit,
    )

    suspend fun authorise(username: String, password: String, url: String): Result<String>
}
