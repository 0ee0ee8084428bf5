/*
 * Holds the single profiles-list URL from the IDCTA config, stored as given.
 */
package uk.co.quarator.authtoolkit.idctaConfig;

public class IdctaProfilesEndpoints {
    private final String profilesListUrl;

    public IdctaProfilesEndpoints(String profilesListUrl) {
        this.profilesListUrl = profilesListUrl;
    }

    public String getProfilesListUrl() {
        return profilesListUrl;
    }
}
