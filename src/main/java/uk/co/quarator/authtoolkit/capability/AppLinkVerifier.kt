/*
 * Decides whether the app can receive its redirect URI as an app link. Two checks must both pass:
 * the system must record the redirect host as verified or user-selected for this package, and a
 * browsable VIEW intent for that URI must resolve to one of this app's own activities. Both read
 * live system state on each call, so the answer can change between calls.
 */
package uk.co.quarator.authtoolkit.capability

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.verify.domain.DomainVerificationManager
import android.content.pm.verify.domain.DomainVerificationUserState
import android.net.Uri
import android.os.Build

import java.net.URL

class AppLinkVerifier(
    private val context: Context,
    private val redirectUri: String,
) : uk.co.quarator.authtoolkit.capability.interfaces.AppLinkVerifier {
    override fun canOpenAppLinks(): Boolean {
        return appLinksVerified() && canOpenLinksByDefault()
    }

    /**
     * DomainVerificationManager exists only from Android 12 (S), so on older versions this check
     * passes and intent resolution alone decides.
     */
    private fun appLinksVerified(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val domainVerificationManager = context.getSystemService(DomainVerificationManager::class.java)
            val domainVerificationUserState =
                domainVerificationManager.getDomainVerificationUserState(context.packageName)
            val domain = domainVerificationUserState
                ?.hostToStateMap
                ?.filter {
                    (it.value == DomainVerificationUserState.DOMAIN_STATE_VERIFIED) ||
                            (it.value == DomainVerificationUserState.DOMAIN_STATE_SELECTED)
                }?.filter { it.key == URL(redirectUri).host }?.isNotEmpty()
            // A null at any step, such as no user state for the package, gives false.
            domain ?: false
        } else true

    private fun canOpenLinksByDefault(): Boolean {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(redirectUri))
        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE)
        // MATCH_DEFAULT_ONLY keeps only activities that declare the DEFAULT category.
        val resolveInfoList = context.packageManager.queryIntentActivities(
            browserIntent, PackageManager.MATCH_DEFAULT_ONLY,
        )
        for (info in resolveInfoList) {
            if (info.activityInfo.packageName == context.packageName) return true
        }
        return false
    }
}
