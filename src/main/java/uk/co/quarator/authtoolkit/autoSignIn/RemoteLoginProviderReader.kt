/*
 * Wraps every getContentData call in runCatching, so any exception becomes a missing result.
 */
package uk.co.quarator.authtoolkit.autoSignIn

import android.content.Context
import uk.co.quarator.authtoolkit.autoSignIn.interfaces.LoginProviderReader
import uk.co.quarator.authtoolkit.monitoring.Reporter

/**
 * Reads the sign-ins that the family's apps share through their content providers. An app that
 * is not installed, or whose provider cannot be read, is skipped.
 */
class RemoteLoginProviderReader(
    private val applicationContext: Context,
    private val reporter: Reporter,
) : LoginProviderReader {

    /**
     * Keeps packageList order minus failures: three packages with the second failing give two
     * entries.
     */
    override fun readTokens(packageList: List<String>): List<AutoSignInUserData> =
        packageList.mapNotNull { packageName ->
            runCatching { getContentData(packageName, applicationContext) }.getOrNull()
        }

    /**
     * Reads this app's own provider; any failure gives null.
     */
    override fun readGlobalSignOut(): AutoSignInUserData? =
        runCatching { getContentData(applicationContext.packageName, applicationContext) }.getOrNull()
}
