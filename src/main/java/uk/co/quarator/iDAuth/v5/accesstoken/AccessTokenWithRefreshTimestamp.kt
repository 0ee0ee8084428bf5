/*
 * Pairs an access token with the time it was fetched.
 */
package uk.co.quarator.iDAuth.v5.accesstoken

import uk.co.quarator.iDAuth.v5.TokenRefreshTimestamp

data class AccessTokenWithRefreshTimestamp(val accessToken: AccessToken, val tokenRefreshTimestamp: TokenRefreshTimestamp)
