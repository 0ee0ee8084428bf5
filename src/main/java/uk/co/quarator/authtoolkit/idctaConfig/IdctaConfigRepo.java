/*
 * Contract behind which the IDCTA config is fetched and cached.
 */
package uk.co.quarator.authtoolkit.idctaConfig;

import uk.co.quarator.authtoolkit.Flagpoles;

/**
 * The IDCTA config (endpoints and flagpoles): the last one known, and requests for a newer one.
 */
public interface IdctaConfigRepo extends Flagpoles {
    /**
     * Starts a fetch but returns no config; a newer config is seen only through the getLastKnown
     * getters.
     */
    void requestIdctaConfig();

    /** Fetches the config on the calling thread; the last known one when the fetch fails. */
    IdctaConfig blockingRequestIdctaConfig();

    IdctaNmaEndpoints getLastKnownNmaEndpoints();

    IdctaFederatedEndpoints getLastKnownFederatedEndpoints();

    IdctaProfilesEndpoints getLastKnownProfilesEndpoints();

    IdctaEndpoints getLastKnownEndpoints();
}
