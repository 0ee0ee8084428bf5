/*
 * Picks the browser package that will host sign-in in a custom tab, or reports why none can be
 * used. The app-link check runs first and short-circuits everything else. After it, the default
 * browser is accepted if its name is on the allow list; otherwise the provider's packages are
 * searched for the allow list's fallback package. Each outcome is a CustomTabCapability pairing a
 * status with the chosen package, and the package is null for every not-capable status.
 */
package uk.co.quarator.authtoolkit.capability

import uk.co.quarator.authtoolkit.capability.CustomTabCapabilityStatus.CAPABLE
import uk.co.quarator.authtoolkit.capability.CustomTabCapabilityStatus.NOT_CAPABLE_APP_LINKS_UNVERIFIED
import uk.co.quarator.authtoolkit.capability.CustomTabCapabilityStatus.NOT_CAPABLE_NO_CUSTOM_TAB
import uk.co.quarator.authtoolkit.capability.CustomTabCapabilityStatus.NOT_CAPABLE_UNSUPPORTED_CUSTOM_TAB
import uk.co.quarator.authtoolkit.capability.interfaces.CustomTabAllowListProvider

class CustomTabCapabilityChecker(
    private val allowListProvider: CustomTabAllowListProvider,
    private val customTabPackageProvider: uk.co.quarator.authtoolkit.capability.interfaces.CustomTabPackageProvider,
    private val appLinkVerifier: uk.co.quarator.authtoolkit.capability.interfaces.AppLinkVerifier,
) : uk.co.quarator.authtoolkit.capability.interfaces.CustomTabCapabilityChecker {
    override fun checkCapability(): CustomTabCapability {
        return if (!appLinkVerifier.canOpenAppLinks()) {
            CustomTabCapability(NOT_CAPABLE_APP_LINKS_UNVERIFIED, null)
        } else {
            val validList = allowListProvider.allowList
            val defaultPackage = customTabPackageProvider.defaultBrowserPackage
            // A null default browser yields a null name, so it is accepted only if the allow list
            // holds null.
            if (defaultPackage?.name in validList) {
                CustomTabCapability(status = CAPABLE, defaultPackage)
            } else {
                val internalList = customTabPackageProvider.packages
                // With no packages from the provider, the fallback package is not looked up.
                if (internalList.isEmpty()) {
                    CustomTabCapability(status = NOT_CAPABLE_NO_CUSTOM_TAB, null)
                } else {
                    val fallBackPackage =
                        allowListProvider.fallBackPackage
                    // Only the fallback package is tried from the provider's list, not other
                    // allow-listed names; if several entries share its name, first returns the
                    // earliest.
                    if (internalList.map { packageInfo -> packageInfo.name }
                            .contains(fallBackPackage)) {
                        CustomTabCapability(
                            status = CAPABLE,
                            internalList.first { packageInfo -> packageInfo.name == fallBackPackage },
                        )

                    } else {
                        CustomTabCapability(status = NOT_CAPABLE_UNSUPPORTED_CUSTOM_TAB, null)
                    }
                }
            }
        }
    }
}
