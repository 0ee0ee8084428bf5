/*
 * Holds the target of one cookie removal and writes the expiring cookie each time invoke is
 * called.
 */
package uk.co.quarator.iDAuth.cookies.android;

import android.webkit.CookieManager;

/**
 * Replaces one cookie by an empty one that expired in 1970, which makes the cookie store drop it.
 */
final class CookieExpirer {
    private final String url;
    private final String cookieName;
    private final CookieManagerProvider cookieManagerProvider;
    private final String domain;

    CookieExpirer(String url, String cookieName, CookieManagerProvider cookieManagerProvider, String domain) {
        this.url = url;
        this.cookieName = cookieName;
        this.cookieManagerProvider = cookieManagerProvider;
        this.domain = domain;
    }

    /**
     * The cookie manager is fetched anew on each call, and nothing happens when there is none. For
     * example, name "a" and domain "d" give "a=; Expires=…; Domain=d; Path=/", which replaces only
     * a stored cookie with that same name, domain and path.
     */
    void invoke() {
        CookieManager cookieManager = cookieManagerProvider.getCookieManager();
        if (cookieManager != null) {
            cookieManager.setCookie(url, cookieName + "=; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Domain=" + domain + "; Path=/");
        }
    }
}
