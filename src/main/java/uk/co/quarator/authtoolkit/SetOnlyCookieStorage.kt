package uk.co.quarator.authtoolkit

import uk.co.quarator.httpclient.cookies.CookieStorage

/**
 * The toolkit's own HTTP client sends no cookies: the server may set them, but none is kept to
 * go back. Credentials travel in the headers the toolkit adds.
 */
class SetOnlyCookieStorage : CookieStorage {
    override fun setCookie(url: String, setCookieValue: String) {}

    override fun getCookie(url: String): String? = null
}
