/*
 * Checks which status and package CustomTabCapabilityChecker picks from an allow list, the browser
 * packages on the device and whether app links are verified. check builds every part fresh for
 * each call, so the assertions share no state, and the allow list reaches the checker only through
 * ConfigReporter's listener.
 */
package uk.co.quarator.authtoolkit

import org.junit.Assert.assertEquals
import org.junit.Test
import uk.co.quarator.authtoolkit.capability.CustomTabCapability
import uk.co.quarator.authtoolkit.capability.CustomTabCapabilityChecker
import uk.co.quarator.authtoolkit.capability.CustomTabCapabilityStatus.CAPABLE
import uk.co.quarator.authtoolkit.capability.CustomTabCapabilityStatus.NOT_CAPABLE_APP_LINKS_UNVERIFIED
import uk.co.quarator.authtoolkit.capability.CustomTabCapabilityStatus.NOT_CAPABLE_NO_CUSTOM_TAB
import uk.co.quarator.authtoolkit.capability.CustomTabCapabilityStatus.NOT_CAPABLE_UNSUPPORTED_CUSTOM_TAB
import uk.co.quarator.authtoolkit.capability.CustomTabPackage
import uk.co.quarator.authtoolkit.capability.interfaces.AppLinkVerifier
import uk.co.quarator.authtoolkit.capability.interfaces.CustomTabPackageProvider
import uk.co.quarator.authtoolkit.domain.ConfigAllowListProvider

/** Which browser, if any, shows the federated sign-in: the rules of the custom-tab check. */
class CustomTabCapabilityTest {

    /**
     * The defaults give verified app links, no default browser and nothing installed; each
     * assertion overrides only what it tests.
     */
    private fun check(verified: Boolean = true, default: String? = null, installed: List<String> = emptyList()): CustomTabCapability {
        val reporter = ConfigReporter()
        // The first argument is the allow list. The second is the package name that the fallback
        // test expects to be chosen.
        reporter.report(listOf("com.allowed.browser"), "com.x.browser.beta")
        // Added after the report: the allow list still arrives.
        val allowList = ConfigAllowListProvider().also { reporter.addListener(it) }
        val packages = object : CustomTabPackageProvider {
            override val defaultBrowserPackage = default?.let { CustomTabPackage(it) }
            override val packages = installed.map { CustomTabPackage(it) }
        }
        val links = object : AppLinkVerifier {
            override fun canOpenAppLinks() = verified
        }
        return CustomTabCapabilityChecker(allowList, packages, links).checkCapability()
    }

    @Test
    fun statusFollowsAppLinksDefaultBrowserAndFallback() {
        // Unverified app links decide the status even when the default browser is on the allow
        // list.
        assertEquals(NOT_CAPABLE_APP_LINKS_UNVERIFIED, check(verified = false, default = "com.allowed.browser").status)
        assertEquals(CustomTabCapability(CAPABLE, CustomTabPackage("com.allowed.browser")), check(default = "com.allowed.browser"))
        // A default browser off the allow list, with nothing installed, gives NO_CUSTOM_TAB.
        assertEquals(NOT_CAPABLE_NO_CUSTOM_TAB, check(default = "com.other").status)
        // With no default browser, installed packages that don't match the reported fallback give
        // UNSUPPORTED_CUSTOM_TAB.
        assertEquals(NOT_CAPABLE_UNSUPPORTED_CUSTOM_TAB, check(installed = listOf("com.other")).status)
    }

    @Test
    fun fallbackIsTheInstalledPackageOfExactlyThatName() {
        // "com.x.browser" is installed and is a prefix of the fallback name, but only the exact
        // name is chosen.
        val capability = check(installed = listOf("com.x.browser", "com.x.browser.beta"))
        assertEquals(CustomTabCapability(CAPABLE, CustomTabPackage("com.x.browser.beta")), capability)
    }
}
