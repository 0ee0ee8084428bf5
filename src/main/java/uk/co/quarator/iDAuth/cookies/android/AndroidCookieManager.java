/*
 * Adapts a cookie manager, fetched from a provider on every call, to the cookie facade. Each
 * operation does nothing, or returns null, when the provider has no manager. Removing one cookie
 * is delegated to CookieExpirer and followed by a flush so the change is written out.
 */
package uk.co.quarator.iDAuth.cookies.android;

import uk.co.quarator.iDAuth.cookies.CookieManagerFacade;

public final class AndroidCookieManager implements CookieManagerFacade {
    private final CookieManagerProvider mCookieManagerProvider;

    public AndroidCookieManager(CookieManagerProvider cookieManagerProvider){
        mCookieManagerProvider = cookieManagerProvider;
    }

    public void sync() {
        if(mCookieManagerProvider.getCookieManager() != null) {
            mCookieManagerProvider.getCookieManager().flush();
        }
    }

    public void removeAllCookies() {
        if(mCookieManagerProvider.getCookieManager() != null) {
            // Passes a null callback, so no completion result comes back to this class.
            mCookieManagerProvider.getCookieManager().removeAllCookies(null);
        }
    }

    public void removeSpecificCookie(String url, String cookieName, String domain) {
        new CookieExpirer(url, cookieName, mCookieManagerProvider, domain).invoke();

        // Flushes right after expiring so the removal is persisted, not just held in memory.
        sync();
    }

    public String getCookie(String url) {
       if(mCookieManagerProvider.getCookieManager() != null) {
           return mCookieManagerProvider.getCookieManager().getCookie(url);
       } else {
           return null;
       }
    }
}
