package uk.co.quarator.iDAuth.v5

import uk.co.quarator.iDAuth.v5.accesstoken.AccessToken
import uk.co.quarator.iDAuth.v5.accesstoken.IDToken
import uk.co.quarator.iDAuth.v5.accesstoken.RefreshToken
import uk.co.quarator.iDAuth.v5.hasheduserid.ComscoreHashedUserID
import uk.co.quarator.iDAuth.v5.usercore.UserCore

/**
 * Everything one token exchange or refresh gives, stored together.
 */
data class AuthenticationTokens(
    val accessToken: AccessToken,
    val idToken: IDToken,
    val refreshToken: RefreshToken,
    val tokenRefreshTimestamp: TokenRefreshTimestamp,
    val userCore: UserCore,
    val comscoreHashedUserID: ComscoreHashedUserID?,
    val refreshTokenClientId: RefreshTokenClientId?
)
