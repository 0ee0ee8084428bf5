/*
 * Shows one AuthorisationDialogFragment under a fixed tag and gives it the pending callback. The
 * callback lives in a companion field that SafetyLockAuthoriser sets and this activity clears only
 * when it finishes.
 */
package uk.co.quarator.uap.uap_auth

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import java.lang.ref.WeakReference
import uk.co.quarator.authtoolkit.profiles.AuthorisedAccountSwitchCallBack

/**
 * Hosts the PIN dialog. The dialog holds its callback weakly, so the callback is kept here until
 * the activity finishes (a recreated activity hands it to the restored dialog).
 */
class SafetyLockActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Looking up the tag first reuses the fragment restored after recreation instead of
        // showing a second dialog.
        val dialog = supportFragmentManager.findFragmentByTag(TAG) as? AuthorisationDialogFragment
            ?: AuthorisationDialogFragment().also { it.show(supportFragmentManager, TAG) }
        // Each onCreate wraps the callback in a new WeakReference; with no callback pending, the
        // dialog gets null.
        dialog.dialogCallBack = pendingCallback?.let { WeakReference(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // isFinishing tells a real close from a configuration change; clearing on rotation would
        // leave the restored dialog without a callback.
        if (isFinishing) pendingCallback = null
    }

    companion object {
        private const val TAG = "safety_lock"

        /**
         * Handed from SafetyLockAuthoriser to the activity it starts.
         */
        @Volatile
        internal var pendingCallback: AuthorisedAccountSwitchCallBack? = null
    }
}
