/*
 * Turns an access token into a single Cookie header that is rebuilt on each read; tokenValue "t"
 * gives "ckns_atkn=t".
 */
package uk.co.quarator.iDAuth

import uk.co.quarator.iDAuth.v5.accesstoken.AccessToken

/**
 * The access token goes as the ckns_atkn cookie.
 */
class TokenAuthorizedRequestMetadata(private val token: AccessToken) : AuthorizedRequestMetadata {
    override val headers: Map<String, String>
        get() = mapOf("Cookie" to "ckns_atkn=${token.tokenValue}")
}
