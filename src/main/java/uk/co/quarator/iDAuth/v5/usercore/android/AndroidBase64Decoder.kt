/*
 * Wraps android.util.Base64 with URL-safe, unpadded, unwrapped flags; malformed input throws
 * IllegalArgumentException.
 */
package uk.co.quarator.iDAuth.v5.usercore.android

import android.util.Base64

/**
 * Decodes one base64url part of a token (padding optional).
 */
class AndroidBase64Decoder {
    fun decode(encoded: String): ByteArray = Base64.decode(encoded, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
