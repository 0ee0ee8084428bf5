/*
 * Turns an ID token into user details by decoding its middle segment and handing the resulting
 * JSON to ResponseUserDetailExtractor.
 */
package uk.co.quarator.authtoolkit.federatedFlow

import uk.co.quarator.iDAuth.v5.usercore.android.AndroidBase64Decoder

interface UserDetailsExtractor {
    fun extract(idToken: String): UserDetails?
}

/**
 * Reads the user details from the claims of an ID token (a JWT): the payload is the JSON the
 * token endpoints otherwise send alongside the tokens.
 */
class IdentityTokenUserDetailsExtractor(private val base64Decoder: AndroidBase64Decoder) : UserDetailsExtractor {
    override fun extract(idToken: String): UserDetails? {
        // A token with no dot, such as "abc", has no index 1 and gives null; "a.b.c" yields "b".
        val payload = idToken.split(".").getOrNull(1) ?: return null
        val json = runCatching { String(base64Decoder.decode(payload)) }.getOrNull() ?: return null
        return ResponseUserDetailExtractor.extractFromResponse(json)
    }
}
