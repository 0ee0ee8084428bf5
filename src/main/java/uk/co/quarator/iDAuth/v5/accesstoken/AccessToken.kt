/*
 * hashedUserId defaults to null, so a Kotlin caller that skips it must pass expiryTime by name.
 */
package uk.co.quarator.iDAuth.v5.accesstoken

import uk.co.quarator.iDAuth.Token

data class AccessToken(
    override val tokenValue: String,
    override val hashedUserId: String? = null,
    override val expiryTime: Long
) : Token
