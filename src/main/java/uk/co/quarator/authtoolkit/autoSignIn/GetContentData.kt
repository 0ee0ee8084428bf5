/*
 * Reads the last row of the content provider whose authority is the given package name and parses
 * its refreshToken column into user data, returning null when no cursor or no row comes back.
 */
package uk.co.quarator.authtoolkit.autoSignIn

import android.content.Context
import android.net.Uri

import com.google.gson.Gson

internal fun getContentData(packageName: String, context: Context): AutoSignInUserData? {
    val actualUri = Uri.parse("content://$packageName/contentProvider")
    val conResolver = context.contentResolver
    return conResolver?.query(actualUri, null, null, null, null)
        ?.use { cursor ->
            if (cursor.moveToLast()) {
                // A missing refreshToken column makes getColumnIndexOrThrow throw, and a null
                // value in it fails the non-null assertion below.
                val refreshToken =
                    cursor.getString(cursor.getColumnIndexOrThrow("refreshToken"))
                AutoSignInUserDataHelpers()
                    .parseAutoSignInUserData(refreshToken!!, Gson())
            } else {
                null
            }
        }
}
