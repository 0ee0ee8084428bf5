/*
 * Seams for the custom tab decision: app link verification, the overall check, the configured
 * allow list and fallback package, and the installed packages.
 */
package uk.co.quarator.authtoolkit.capability.interfaces

import uk.co.quarator.authtoolkit.capability.CustomTabCapability
import uk.co.quarator.authtoolkit.capability.CustomTabPackage

interface AppLinkVerifier {
    fun canOpenAppLinks(): Boolean
}

interface CustomTabCapabilityChecker {
    fun checkCapability(): CustomTabCapability
}

interface CustomTabAllowListProvider {
    val allowList: Collection<String>
    val fallBackPackage: String
}

interface CustomTabPackageProvider {
    val defaultBrowserPackage: CustomTabPackage?
    val packages: List<CustomTabPackage>
}
