/*
 * An ID token whose hashedUserId is always null.
 */
package uk.co.quarator.iDAuth.v5.accesstoken

import uk.co.quarator.iDAuth.Token

data class IDToken(override val tokenValue: String, override val expiryTime: Long) : Token {
    override val hashedUserId: String?
        get() = null
}
