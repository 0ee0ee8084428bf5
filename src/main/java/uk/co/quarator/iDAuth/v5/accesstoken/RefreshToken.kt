/*
 * A refresh token value, with no expiry of its own.
 */
package uk.co.quarator.iDAuth.v5.accesstoken

data class RefreshToken(val tokenValue: String)
