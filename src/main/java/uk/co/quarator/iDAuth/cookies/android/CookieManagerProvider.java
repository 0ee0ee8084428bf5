/*
 * Wraps the platform cookie-manager lookup so that callers get null instead of an exception.
 */
package uk.co.quarator.iDAuth.cookies.android;

import android.util.Log;
import android.webkit.CookieManager;

/**
 * The WebView cookie store, or null where no WebView is installed (getInstance throws then).
 */
public class CookieManagerProvider {
    /**
     * Not cached: each call tries getInstance again and logs any failure under this class's tag.
     */
    public CookieManager getCookieManager() {
        try {
            return CookieManager.getInstance();
        } catch (Exception e) {
            Log.e("CookieManagerProvider", "No cookie manager: " + e.getMessage());
            return null;
        }
    }
}
