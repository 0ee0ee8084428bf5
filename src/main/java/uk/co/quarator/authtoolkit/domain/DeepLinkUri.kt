/*
 * Parses the string once; each property then reads one query parameter from it.
 */
package uk.co.quarator.authtoolkit.domain

import android.net.Uri

/**
 * The redirect a sign-in page ends on; it carries the auth code and the marketing choice as query
 * parameters.
 */
class DeepLinkUri(uri: String) {
    private val parsed = Uri.parse(uri)

    val authCode: String?
        get() = parsed.getQueryParameter("code")

    val marketingOptIn: String?
        get() = parsed.getQueryParameter("marketingOptIn")
}
