/*
 * Maps each launch request to one of the three sign-in activity classes and starts that activity
 * through an Intent.
 */
package uk.co.quarator.iDAuth.authorisationUi

import android.app.Activity
import android.content.Context
import android.content.Intent
import uk.co.quarator.authtoolkit.fallback.FallbackSignInActivity
import uk.co.quarator.authtoolkit.onetap.OneTapSignInActivity
import uk.co.quarator.authtoolkitnativeauthui.NativeSignInActivity

/**
 * Starts the sign-in activities from the application context, so they open in a new task unless
 * an activity to start from is given.
 */
class SignInActivityLauncher(private val context: Context) : SignInLauncher {

    override fun launchOneTapSignIn() = start(OneTapSignInActivity::class.java)

    override fun launchNativeSignIn() = start(NativeSignInActivity::class.java)

    override fun launchFallbackSignIn() = start(FallbackSignInActivity::class.java)

    /**
     * Starts from the given activity without NEW_TASK, so the screen joins that activity's task
     * and Back returns to it.
     */
    override fun launchFallbackSignIn(activity: Activity) {
        activity.startActivity(Intent(activity, FallbackSignInActivity::class.java))
    }

    private fun start(activityClass: Class<out Activity>) {
        // The stored context is generally not an Activity, and Android requires
        // FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context.
        context.startActivity(Intent(context, activityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
