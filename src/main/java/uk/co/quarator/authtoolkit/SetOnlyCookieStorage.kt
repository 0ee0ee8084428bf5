/*
 * Passes every cookie set to the platform cookie manager and answers every read with null.
 */
package uk.co.quarator.authtoolkit

import uk.co.quarator.httpclient.cookies.CookieStorage
import uk.co.quarator.iDAuth.cookies.android.CookieManagerProvider

/**
 * The cookies the sign-in service sets go into the device's WebView cookie store, which the app's
 * WebViews share (the account settings page, the fallback sign-in). The toolkit's own HTTP client
 * sends none back: credentials travel in the headers the toolkit adds.
 */
class SetOnlyCookieStorage : CookieStorage {
    override fun setCookie(url: String, setCookieValue: String) {
        // A new provider is made on every call; with no cookie manager, the cookie is dropped
        // without error.
        CookieManagerProvider().cookieManager?.setCookie(url, setCookieValue)
    }

    override fun getCookie(url: String): String? = null
}
