/*
 * Decides whether the federated flow is enabled: a toggle set through setLocalFlag overrides the
 * remote config until it is set back to UNSET, while OTSI always follows the remote config.
 */
package uk.co.quarator.authtoolkit.federatedFlow

import uk.co.quarator.authtoolkit.ConfigRepo

class FederatedAuthenticationFlow(
    private val remoteConfigRepo: ConfigRepo
) {

    /**
     * Held only in this instance and starts as UNSET.
     */
    private var localFeatureToggle: LocalFeatureToggle = LocalFeatureToggle.UNSET

    fun isEnabled() = when (localFeatureToggle) {
        LocalFeatureToggle.UNSET -> remoteConfigRepo.lastKnownConfig.federatedAuthEnabled
        LocalFeatureToggle.ON -> true
        LocalFeatureToggle.OFF -> false
    }

    internal fun isOtsiEnabled(): Boolean {
        return remoteConfigRepo.lastKnownConfig.isOtsiEnabled
    }

    fun setLocalFlag(localFeatureToggle: LocalFeatureToggle) {
        this.localFeatureToggle = localFeatureToggle
    }
}
