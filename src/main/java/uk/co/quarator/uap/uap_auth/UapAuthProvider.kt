/*
 * Seven operations the plugin calls without knowing the stack behind them. getSignedInUser may
 * return null, and the screen methods need an Activity to start from.
 */
package uk.co.quarator.uap.uap_auth

import android.app.Activity
import uk.co.quarator.iDAuth.AuthUser

/**
 * What the UapAuth plugin asks of the sign-in stack.
 */
interface UapAuthProvider {
    fun isSignedIn(): Boolean
    fun getSignedInUser(): AuthUser?
    fun startSignIn()
    fun signOut()
    fun register()
    fun showProfilePicker(activity: Activity)
    fun showAccountManagement(activity: Activity)
}
