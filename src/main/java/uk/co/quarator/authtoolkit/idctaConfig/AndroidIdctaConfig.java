/*
 * Builds and holds the endpoint configuration for an identity toolkit: four groups of endpoint
 * URLs, a flagpole availability value and a config endpoint URL. defaultConfig derives a domain
 * suffix from the caller's URL and fills the session-host URL templates with it. It bundles those
 * and the fixed account-host URLs into the four groups, then passes them with the default
 * flagpoles to the constructor. An instance only stores what it is given and returns it through
 * the IdctaConfig getters, and none of it changes after construction.
 */
package uk.co.quarator.authtoolkit.idctaConfig;

import uk.co.quarator.authtoolkit.FlagpolesAvailability;

public class AndroidIdctaConfig implements IdctaConfig {
    private static final String DEFAULT_CONFIG_ENDPOINT_URL = "DEFAULT_CONFIG_ENDPOINT_URL";
    /**
     * Templates containing %s take the suffix from getDomainNameExtension in defaultConfig; the
     * rest are used as written, so only the session host varies with the domain.
     */
    private static final String DEFAULT_SIGNIN_URL = "https://session.idp%s.example/session";
    private static final String DEFAULT_FEDERATED_SIGNIN_URL = "https://account.idp.com.example/signin/federated";
    private static final String DEFAULT_FEDERATED_REGISTER_URL = "https://account.idp.com.example/register/federated";
    private static final String DEFAULT_FEDERATED_CALLBACK_URL = "https://session.idp%s.example/session/callback/federated";
    private static final String DEFAULT_FEDERATED_AUTHORISE_URL = "https://account.idp.com.example/signin/federated/authorise";
    private static final String DEFAULT_FEDERATED_NEED_HELP_URL = "https://account.idp.com.example/signin/federated/help";
    private static final String DEFAULT_SIGNOUT_URL = "https://session.idp%s.example/session/nma-signout";
    private static final String DEFAULT_REFRESH_URL = "https://session.idp%s.example/session/tokens";
    private static final String DEFAULT_USER_DETAILS_URL = "https://session.idp%s.example/session/user-details";
    private static final String DEFAULT_PROFILES_LIST_URL = "https://session.idp.com.example/session/profiles";
    private static final String DEFAULT_PROFILE_CREATION_URL = "https://account.idp.com.example/api/v4/profile";
    private static final String DEFAULT_SKIP_UNDER13_REGISTER_URL = "https://account.idp.com.example/auth/register/federated/email";
    private static final String DEFAULT_SETTINGS_URL = "https://account.idp.com.example/account/settings";
    private static final String DEFAULT_ACCESS_TOKEN_URL = "https://account.idp.com.example/external/v3/user/access_token";
    /**
     * Read once when the class is initialised and shared by every config that defaultConfig
     * builds.
     */
    private static final FlagpolesAvailability DEFAULT_FLAGPOLE_VALUE = FlagpolesAvailability.Companion.getDEFAULT();

    private final IdctaNmaEndpoints nmaEndpoints;
    private final IdctaFederatedEndpoints federatedEndpoints;
    private final IdctaProfilesEndpoints idctaProfilesEndpoints;
    private final IdctaEndpoints idctaEndpoints;

    @Override
    public IdctaNmaEndpoints getNmaEndpoints() {
        return nmaEndpoints;
    }

    @Override
    public IdctaFederatedEndpoints getFederatedEndpoints() {
        return federatedEndpoints;
    }

    private final String idctaConfigEndpointUrl;
    private final FlagpolesAvailability flagpoles;

    public static IdctaConfig defaultConfig(String url) {
        String domainNameExtension = getDomainNameExtension(url);
        String signinUrl = String.format(DEFAULT_SIGNIN_URL, domainNameExtension);
        String signoutUrl = String.format(DEFAULT_SIGNOUT_URL, domainNameExtension);
        String refreshUrl = String.format(DEFAULT_REFRESH_URL, domainNameExtension);
        String userDetailsUrl = String.format(DEFAULT_USER_DETAILS_URL, domainNameExtension);
        // This template has no format specifier, so String.format returns it unchanged and the
        // profile URL ignores the suffix.
        String profileUrl = String.format(DEFAULT_PROFILE_CREATION_URL);
        IdctaNmaEndpoints nmaEndpoints = new IdctaNmaEndpoints(signinUrl, signoutUrl, refreshUrl, userDetailsUrl, profileUrl);
        String callBackUrl = String.format(DEFAULT_FEDERATED_CALLBACK_URL, domainNameExtension);
        // Arguments must follow the IdctaFederatedEndpoints constructor's order; only the callback
        // URL takes the suffix.
        IdctaFederatedEndpoints federatedEndpoints = new IdctaFederatedEndpoints(DEFAULT_FEDERATED_SIGNIN_URL, DEFAULT_FEDERATED_REGISTER_URL, DEFAULT_SKIP_UNDER13_REGISTER_URL, callBackUrl, DEFAULT_FEDERATED_AUTHORISE_URL, DEFAULT_FEDERATED_NEED_HELP_URL);
        IdctaProfilesEndpoints profilesEndpoints = new IdctaProfilesEndpoints(DEFAULT_PROFILES_LIST_URL);
        IdctaEndpoints endpoints = new IdctaEndpoints(DEFAULT_SETTINGS_URL, DEFAULT_ACCESS_TOKEN_URL);
        // The config endpoint URL is the constant itself and is not derived from url.
        return new AndroidIdctaConfig(
                nmaEndpoints,
                federatedEndpoints,
                profilesEndpoints,
                endpoints,
                DEFAULT_FLAGPOLE_VALUE,
                DEFAULT_CONFIG_ENDPOINT_URL
        );
    }

    private static String getDomainNameExtension(String url) {
        // A substring test anywhere in the string, so ".com" in a path or in a longer host such as
        // ".company" also selects ".com"; every other string gets ".co.uk".
        return url.contains(".com") ? ".com" : ".co.uk";
    }

    /**
     * Stores each argument by reference without checks, so a null group is handed back as is by
     * its getter.
     */
    public AndroidIdctaConfig(
            IdctaNmaEndpoints nmaEndpoints,
            IdctaFederatedEndpoints federatedEndpoints,
            IdctaProfilesEndpoints profilesEndpoints,
            IdctaEndpoints idctaEndpoints,
            FlagpolesAvailability flagpoles,
            String idctaConfigEndpointUrl
    ) {
        this.nmaEndpoints = nmaEndpoints;
        this.federatedEndpoints = federatedEndpoints;
        this.idctaProfilesEndpoints = profilesEndpoints;
        this.idctaEndpoints = idctaEndpoints;
        this.flagpoles = flagpoles;
        this.idctaConfigEndpointUrl = idctaConfigEndpointUrl;
    }

    @Override
    public FlagpolesAvailability getFlagpoles() {
        return flagpoles;
    }

    @Override
    public String getIdctaConfigEndpointUrl() {
        return idctaConfigEndpointUrl;
    }

    @Override
    public IdctaProfilesEndpoints getProfilesEndpoints() {
        return idctaProfilesEndpoints;
    }

    @Override
    public IdctaEndpoints getEndpoints() {
        return idctaEndpoints;
    }
}
