/*
 * Immutable pair of account URLs from the IDCTA config, stored as given, nulls included.
 */
package uk.co.quarator.authtoolkit.idctaConfig;

public class IdctaEndpoints {
    private final String settingsUrl;
    private final String accessTokenUrl;

    public IdctaEndpoints(String settingsUrl, String accessTokenUrl) {
        this.settingsUrl = settingsUrl;
        this.accessTokenUrl = accessTokenUrl;
    }

    public String getSettingsUrl() {
        return settingsUrl;
    }

    public String getAccessTokenUrl() {
        return accessTokenUrl;
    }
}
