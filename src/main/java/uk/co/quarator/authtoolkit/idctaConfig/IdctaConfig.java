/*
 * Read-only view of one IDCTA config: its endpoint groups, its flagpoles and the URL it was
 * fetched from.
 */
package uk.co.quarator.authtoolkit.idctaConfig;

import uk.co.quarator.authtoolkit.FlagpolesAvailability;

public interface IdctaConfig {
    IdctaNmaEndpoints getNmaEndpoints();

    IdctaFederatedEndpoints getFederatedEndpoints();

    IdctaProfilesEndpoints getProfilesEndpoints();

    IdctaEndpoints getEndpoints();

    FlagpolesAvailability getFlagpoles();

    String getIdctaConfigEndpointUrl();
}
