/*
 * Writes this app's auto sign-in data through content providers addressed by package name. insert
 * and deleteLocalDatabase target the app's own provider. updateConnectedAppsDatabase pushes the
 * same user JSON to every other listed package, appending the user pseudonym so the receiving
 * AuthToolkitLoginProvider.update overwrites only matching data. Failures are reported to Reporter
 * and logged rather than thrown.
 */
package uk.co.quarator.authtoolkit.autoSignIn

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.util.Log

import uk.co.quarator.authtoolkit.Storage
import uk.co.quarator.authtoolkit.autoSignIn.interfaces.LoginProviderWriter
import uk.co.quarator.authtoolkit.monitoring.ErrorCode
import uk.co.quarator.authtoolkit.monitoring.Reporter

class DefaultLoginProviderWriter(
    val context: Context,
    val storage: Storage,
    val reporter: Reporter,
) : LoginProviderWriter {

    override fun insert(contentValues: ContentValues) {
        // The authority is the app's own package name, the same form AuthToolkitLoginProvider
        // builds for its insert result.
        val contentProviderUri =
            Uri.parse("content://${context.packageName}/contentProvider")
        try {
            context.contentResolver.insert(
                contentProviderUri,
                contentValues,
            )
        } catch (e: Exception){
            reporter.reportError(ErrorCode.AUTO_SIGN_IN_WRITE_ERROR, "${context.packageName}inserting error")
            Log.d("AUTHTOOLKIT", "Unable to write to app's content provider")
        }
    }

    override fun deleteLocalDatabase() {
        val contentProviderUri =
            Uri.parse("content://${context.packageName}/contentProvider")
        try {
            // No selection is passed; the receiving provider deletes its whole file in any case.
            context.contentResolver.delete(
                contentProviderUri,
                null,
                null,
            )
        } catch (e: Exception){
            reporter.reportError(ErrorCode.AUTO_SIGN_IN_WRITE_ERROR, "${context.packageName}error while deleting db")
            Log.d("AUTHTOOLKIT", "Unable to delete app's content provider")
        }
    }

    override fun updateConnectedAppsDatabase(
        packageList: List<String>,
        userDataJson: String,
        userPseudonym: String,
    ) {
        // The app's own package is skipped, so only other apps receive the update.
        packageList.filter { it != context.packageName }.forEach {
            val contentProviderUriWithUserPseudonym = Uri.parse("content://$it/contentProvider/$userPseudonym")
            val contentValues = ContentValues()
            // The JSON goes under the same column name the provider reads in update.
            contentValues.put(AuthToolkitLoginProvider.COLUMN_NAME, userDataJson)
            try {
                context.contentResolver.update(
                    contentProviderUriWithUserPseudonym,
                    contentValues,
                    null,
                    null
                )
            }catch (e: Exception){
                // Apps without the provider installed are expected to fail with "Unknown URI"
                if (e.message?.contains("Unknown URI") == false) {
                    reporter.reportError(ErrorCode.AUTO_SIGN_IN_WRITE_ERROR, "${context.packageName}error while updating another app's db")
                    Log.d("AUTHTOOLKIT", "Unable to write to another app's content provider")
                }
            }
        }
    }

    override fun setLocalSignOutFlag(localSignOutFlag: Boolean) {
        // The flag is kept as the string "true" or "false".
        storage.setString("local_sign_out_flag", localSignOutFlag.toString())
    }
}
