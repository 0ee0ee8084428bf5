/*
 * Contracts for auto sign-in: a performer that signs in when shared tokens are found, a reader and
 * a writer for content provider data, and an OS version source.
 */
package uk.co.quarator.authtoolkit.autoSignIn.interfaces

import android.content.ContentValues
import uk.co.quarator.authtoolkit.autoSignIn.AutoSignInUserData
import uk.co.quarator.authtoolkitshared.AutoSignInOption

interface AutoSignInPerformer {
    var autoSignInHasHappened: Boolean
    val isAutoSignInEnabled: Boolean
    val mostRecentAutoSignInOption: AutoSignInOption
    fun autoSignInIfTokensAvailable()
    fun getGlobalSignOutOption(): Boolean
}

interface LoginProviderReader {
    /**
     * Returns entries for the packages read; how failures are handled is up to the implementation.
     */
    fun readTokens(packageList: List<String>): List<AutoSignInUserData>
    fun readGlobalSignOut(): AutoSignInUserData?
}

interface LoginProviderWriter {
    fun insert(contentValues: ContentValues)
    fun deleteLocalDatabase()
    fun updateConnectedAppsDatabase(allConnectedApps: List<String>, accTokenRevokeJsonString: String, pseudonym: String)
    fun setLocalSignOutFlag(localSignOutFlag: Boolean)
}

interface OsVersionProvider {
    val deviceOsVersion: Int
}
