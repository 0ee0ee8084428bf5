/*
 * Immutable set of federated sign-in URLs from the IDCTA config, stored exactly as passed in, with
 * no null or format checks.
 */
package uk.co.quarator.authtoolkit.idctaConfig;

public class IdctaFederatedEndpoints {
    private final String signInEndpoint;
    private final String registerEndpoint;
    private final String skipUnder13RegistrationEndpoint;
    private final String callbackEndpoint;
    private final String authoriseEndpoint;
    private final String needHelpSigningInUrl;

    /**
     * All six parameters are Strings and IdctaConfigJson passes them by position. Reordering them
     * here still compiles but silently swaps the URLs read from JSON and from storage.
     */
    public IdctaFederatedEndpoints(String signInEndpoint, String registerEndpoint, String skipUnder13RegistrationEndpoint,
                                   String callbackEndpoint, String authoriseEndpoint, String needHelpSigningInUrl) {
        this.signInEndpoint = signInEndpoint;
        this.registerEndpoint = registerEndpoint;
        this.skipUnder13RegistrationEndpoint = skipUnder13RegistrationEndpoint;
        this.callbackEndpoint = callbackEndpoint;
        this.authoriseEndpoint = authoriseEndpoint;
        this.needHelpSigningInUrl = needHelpSigningInUrl;
    }

    public String getSignInEndpoint() {
        return signInEndpoint;
    }

    public String getRegisterEndpoint() {
        return registerEndpoint;
    }

    public String getSkipUnder13RegistrationEndpoint() {
        return skipUnder13RegistrationEndpoint;
    }

    public String getCallbackEndpoint() {
        return callbackEndpoint;
    }

    public String getAuthoriseEndpoint() {
        return authoriseEndpoint;
    }

    public String getNeedHelpSigningInUrl() {
        return needHelpSigningInUrl;
    }
}
