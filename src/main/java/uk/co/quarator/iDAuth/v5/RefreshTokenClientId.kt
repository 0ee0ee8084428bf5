package uk.co.quarator.iDAuth.v5

/**
 * The client id the refresh token was issued to, when it is not the app's own.
 */
data class RefreshTokenClientId(val value: String?)
