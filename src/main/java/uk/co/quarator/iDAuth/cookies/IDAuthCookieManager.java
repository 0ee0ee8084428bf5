/*
 * Clears browser cookies through a facade. clearCookies wipes every cookie unless the auth
 * configuration is hybrid, and syncs either way. clearBlockListedCookies expires each block-listed
 * cookie name for the last known sign-in URL. Each of those cookies is scoped to a dot-prefixed
 * domain that getCookieDomain picks by matching the sign-in host against two preferred domains.
 */
package uk.co.quarator.iDAuth.cookies;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import uk.co.quarator.authtoolkit.idctaConfig.IdctaConfigRepo;
import uk.co.quarator.iDAuth.AuthConfig;

public final class IDAuthCookieManager implements CookieClearer {
    private final CookieManagerFacade cookieManager;
    private final AuthConfig authConfiguration;
    private final IdctaConfigRepo idctaConfigRepo;
    private final List<String> cookieBlockList;

    public IDAuthCookieManager(CookieManagerFacade cookieManager,
                               AuthConfig authConfiguration,
                               IdctaConfigRepo idctaConfigRepo,
                               List<String> cookieBlockList) {
        this.cookieManager = cookieManager;
        this.authConfiguration = authConfiguration;
        this.idctaConfigRepo = idctaConfigRepo;
        this.cookieBlockList = cookieBlockList;
    }

    public void clearCookies() {
        // Hybrid configurations keep their cookies, but the sync below still runs in both cases.
        if (!authConfiguration.isHybrid()) {
            cookieManager.removeAllCookies();
        }
        cookieManager.sync();
    }

    public void clearBlockListedCookies() {
        final String domain = getCookieDomain();
        for (final String cookieName : cookieBlockList) {
            // The sign-in URL is looked up again from the config repo for each cookie, while the
            // domain is resolved once before the loop.
            cookieManager.removeSpecificCookie(idctaConfigRepo
                    .getLastKnownNmaEndpoints()
                    .getSignInUrl(), cookieName, "." + domain);
        }
    }

    /**
     * Returns the first preferred domain contained in the host, so list order decides ties. For
     * example, host "id.broadcaster-global.example" does not contain "broadcaster.example" (a
     * hyphen follows "broadcaster"), so it matches the second entry. An unparseable URL falls back
     * to the first domain, and a host matching neither returns null.
     */
    private String getCookieDomain() {
        List<String> preferredDomains = new ArrayList();
        preferredDomains.add("broadcaster.example");
        preferredDomains.add("broadcaster-global.example");
        URI uri = null;
        try {
            uri = new URI(idctaConfigRepo
                    .getLastKnownNmaEndpoints()
                    .getSignInUrl());
            String host = uri.getHost();
            for (String domain : preferredDomains) {
                if (host.contains(domain)) {
                    return domain;
                }
            }

        } catch (URISyntaxException e) {
            return "broadcaster.example";
        }

        return null;
    }

}
