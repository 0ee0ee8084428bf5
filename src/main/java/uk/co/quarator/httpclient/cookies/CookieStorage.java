/*
 * Two-method cookie store that StorageCookieJar in OkHttpClientBuilder reads and writes.
 */
package uk.co.quarator.httpclient.cookies;

/**
 * Where the client's cookie jar keeps cookies, in the form of android.webkit.CookieManager:
 * each Set-Cookie value of a response goes in with its URL, and the Cookie header for a request
 * comes out ("a=1; b=2", or null for none).
 */
public interface CookieStorage {

    void setCookie(String url, String setCookieValue);

    /**
     * A null answer is read as no cookies.
     */
    String getCookie(String url);
}
