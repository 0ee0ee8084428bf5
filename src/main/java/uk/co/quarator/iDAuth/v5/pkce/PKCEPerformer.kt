/*
 * Holds one PKCE verifier and derives its challenge from it.
 */
package uk.co.quarator.iDAuth.v5.pkce

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Proof key for the code exchange (RFC 7636, S256): the sign-in URL carries the challenge, the
 * token exchange the verifier. One verifier per instance, so the URL builder and the exchange
 * must share the instance.
 */
class PKCEPerformer {
    /**
     * 32 random bytes encode to a 43-character verifier, the shortest length RFC 7636 allows.
     */
    private val verifier: String = encode(ByteArray(VERIFIER_BYTES).also { SecureRandom().nextBytes(it) })

    fun getVerifier(): String = verifier

    /**
     * Recomputed on each call, but always the same because the verifier never changes. The SHA-256
     * digest is also 32 bytes, so the challenge is 43 characters too.
     */
    fun getChallenge(): String =
        encode(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    /**
     * Uses the URL-safe alphabet with no = padding and no line breaks, so both values can go into
     * a URL unescaped.
     */
    private fun encode(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    private companion object {
        const val VERIFIER_BYTES = 32
    }
}
