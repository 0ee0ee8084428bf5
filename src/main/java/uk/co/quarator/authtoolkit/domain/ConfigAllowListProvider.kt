/*
 * Holds what ConfigReporter last passed in, for readers on any thread; the setters are private, so
 * only onConfig changes it.
 */
package uk.co.quarator.authtoolkit.domain

import uk.co.quarator.authtoolkit.ConfigReporter
import uk.co.quarator.authtoolkit.capability.interfaces.CustomTabAllowListProvider

/**
 * The custom tab allow list and fallback package from the latest remote config.
 */
class ConfigAllowListProvider : CustomTabAllowListProvider, ConfigReporter.Listener {
    /**
     * Empty until the first config arrives; volatile, so other threads see each new value.
     */
    @Volatile
    override var allowList: Collection<String> = emptyList()
        private set

    @Volatile
    override var fallBackPackage: String = ""
        private set

    override fun onConfig(allowList: List<String>, fallBackCustomTab: String) {
        this.allowList = allowList
        this.fallBackPackage = fallBackCustomTab
    }
}
