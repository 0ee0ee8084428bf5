/*
 * Wraps the cookie store calls: sync, clear all, remove one cookie, and read the cookies for a
 * URL.
 */
package uk.co.quarator.iDAuth.cookies;

public interface CookieManagerFacade {
    void sync();

    void removeAllCookies();

    void removeSpecificCookie(String url, String cookieName, String domain);

    String getCookie(String url);
}
