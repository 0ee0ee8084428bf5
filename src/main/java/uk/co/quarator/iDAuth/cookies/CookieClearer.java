/*
 * Removes either all cookies or only the block-listed ones.
 */
package uk.co.quarator.iDAuth.cookies;

public interface CookieClearer {
    void clearCookies();

    void clearBlockListedCookies();
}
