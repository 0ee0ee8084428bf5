/*
 * Both properties query the package manager on every read, so installs and removals show up at
 * once.
 */
package uk.co.quarator.authtoolkit.capability

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import uk.co.quarator.authtoolkit.capability.interfaces.CustomTabPackageProvider

/**
 * Asks the package manager which installed apps offer the custom tabs service, and which app is
 * the default browser.
 */
class AndroidCustomTabPackageProvider(private val context: Context) : CustomTabPackageProvider {

    override val defaultBrowserPackage: CustomTabPackage?
        get() {
            // Any web browser handles a bare browsable https link, so resolving one finds the
            // default browser.
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://"))
                .addCategory(Intent.CATEGORY_BROWSABLE)
            val packageName = context.packageManager
                .resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY)
                ?.activityInfo?.packageName
            // When nothing resolves, the result is null, not an empty package.
            return packageName?.let { CustomTabPackage(it) }
        }

    /**
     * Flags 0 means no filtering; a listed app offers the service whether or not it is the default
     * browser.
     */
    override val packages: List<CustomTabPackage>
        get() = context.packageManager
            .queryIntentServices(Intent(ACTION_CUSTOM_TABS_CONNECTION), 0)
            .map { CustomTabPackage(it.serviceInfo.packageName) }

    private companion object {
        const val ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService"
    }
}
