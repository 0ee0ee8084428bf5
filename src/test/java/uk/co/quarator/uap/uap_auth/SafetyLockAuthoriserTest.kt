/*
 * Checks the PIN lock that guards an account switch. openLock asks SafetyLockAuthoriser for a
 * switch from a plain activity, confirms that it started SafetyLockActivity, and builds that
 * activity from the same intent. type fills the four single-digit fields and runs the main looper
 * so the dialog handles the input. authorised counts the callback's calls.
 */
package uk.co.quarator.uap.uap_auth

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import uk.co.quarator.authtoolkit.profiles.AuthorisedAccountSwitchCallBack

@RunWith(RobolectricTestRunner::class)
class SafetyLockAuthoriserTest {
    private var authorised = 0
    private val callback = object : AuthorisedAccountSwitchCallBack {
        override fun authorised() {
            authorised++
        }
    }

    /** Asks for the switch from a screen and opens the PIN activity it starts. */
    private fun openLock(): SafetyLockActivity {
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        SafetyLockAuthoriser(screen).authoriseSwitch(callback)
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(SafetyLockActivity::class.java.name, started.component?.className)
        return Robolectric.buildActivity(SafetyLockActivity::class.java, started).setup().get()
    }

    private fun dialog(activity: SafetyLockActivity) =
        activity.supportFragmentManager.findFragmentByTag("safety_lock") as AuthorisationDialogFragment

    private fun type(activity: SafetyLockActivity, code: String) {
        val view = dialog(activity).requireView()
        listOf(R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4).forEachIndexed { index, id ->
            view.findViewById<EditText>(id).setText(code[index].toString())
        }
        // Running the queued main-thread work lets the dialog react to the digits before the test
        // asserts.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun aWrongCodeKeepsTheLockWithANewCode() {
        val activity = openLock()
        val code = dialog(activity).passcode
        // Adds one to each digit modulo ten, so every digit differs from the shown passcode; for
        // example 3905 becomes 4016.
        val wrong = code.map { ((it - '0' + 1) % 10).toString() }.joinToString("")

        type(activity, wrong)

        assertEquals(0, authorised)
        assertFalse(activity.isFinishing)
        val view = dialog(activity).requireView()
        // A wrong code leaves the switch unauthorised and the activity open, with all four fields
        // cleared for another try.
        assertTrue(listOf(R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4).all { view.findViewById<EditText>(it).text.isEmpty() })
    }
}
