/*
 * Sets, reads and deletes cookies for a domain in a web view's store.
 */
package uk.co.quarator.echo.interfaces;

public interface WebviewCookieManager {
    void setCookie(String domain, String name, String value);
    String getCookie(String domain);
    void deleteCookieWithName(String domain, String name);
}
