/*
 * A check result is CAPABLE or one reason for not being capable, together with the chosen package,
 * which may be null.
 */
package uk.co.quarator.authtoolkit.capability

enum class CustomTabCapabilityStatus {
    CAPABLE,
    NOT_CAPABLE_APP_LINKS_UNVERIFIED,
    NOT_CAPABLE_NO_CUSTOM_TAB,
    NOT_CAPABLE_OLD_OS,
    NOT_CAPABLE_UNSUPPORTED_CUSTOM_TAB,
}

/**
 * An installed app, by package name, that can show custom tabs.
 */
data class CustomTabPackage(val name: String)

data class CustomTabCapability(val status: CustomTabCapabilityStatus, val customTabPackage: CustomTabPackage?)
