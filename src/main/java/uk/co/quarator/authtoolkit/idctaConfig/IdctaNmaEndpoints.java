/*
 * Immutable set of NMA URLs from the IDCTA config, held exactly as passed in.
 */
package uk.co.quarator.authtoolkit.idctaConfig;

import androidx.annotation.Nullable;

public class IdctaNmaEndpoints {
    private final String signInUrl;
    private final String signOutUrl;
    private final String refreshUrl;
    private final String userDetailsUrl;
    private final String profileCreationUrl;

    /**
     * Five positional Strings, filled by IdctaConfigJson in this order; reordering them still
     * compiles but mixes up the URLs.
     */
    public IdctaNmaEndpoints(String signInUrl, String signOutUrl, String refreshUrl, String userDetailsUrl, String profileCreationUrl) {
        this.signInUrl = signInUrl;
        this.signOutUrl = signOutUrl;
        this.refreshUrl = refreshUrl;
        this.userDetailsUrl = userDetailsUrl;
        this.profileCreationUrl = profileCreationUrl;
    }

    public String getSignInUrl() {
        return signInUrl;
    }

    public String getSignOutUrl() {
        return signOutUrl;
    }

    public String getRefreshUrl() {
        return refreshUrl;
    }

    public String getUserDetailsUrl() {
        return userDetailsUrl;
    }

    /**
     * Only this URL is marked nullable. When it is null, IdctaConfigJson.write leaves its key out,
     * and a later parse takes the fallback's value.
     */
    @Nullable
    public String getProfileCreationUrl() {
        return profileCreationUrl;
    }
}
