/*
 * A refresh token together with the client it was issued to, when that is known.
 */
package uk.co.quarator.iDAuth.v5.accesstoken

import uk.co.quarator.iDAuth.v5.RefreshTokenClientId

data class RefreshTokenWithClientId(val refreshToken: RefreshToken, val clientId: RefreshTokenClientId?)
