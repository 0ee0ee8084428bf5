/*
 * Puts the callback in SafetyLockActivity's companion field before starting the activity, so its
 * onCreate can find it. A second request before the first activity finishes overwrites the earlier
 * callback.
 */
package uk.co.quarator.uap.uap_auth

import android.app.Activity
import android.content.Intent
import uk.co.quarator.authtoolkit.profiles.AccountSwitchAuthoriser
import uk.co.quarator.authtoolkit.profiles.AuthorisedAccountSwitchCallBack

/**
 * Asks for the PIN safety lock before a switch back to the account holder: the dialog runs in its
 * own transparent activity, which it finishes when it closes.
 */
class SafetyLockAuthoriser(private val activity: Activity) : AccountSwitchAuthoriser {
    override fun authoriseSwitch(callback: AuthorisedAccountSwitchCallBack) {
        SafetyLockActivity.pendingCallback = callback
        activity.startActivity(Intent(activity, SafetyLockActivity::class.java))
    }
}
