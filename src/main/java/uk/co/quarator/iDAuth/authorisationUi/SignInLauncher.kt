/*
 * Lets the coordinator open each sign-in screen without knowing the activity classes behind it.
 */
package uk.co.quarator.iDAuth.authorisationUi

import android.app.Activity

/**
 * Opens the sign-in screens; each screen reads its callback from its dependency provider.
 */
interface SignInLauncher {
    fun launchOneTapSignIn()
    fun launchNativeSignIn()
    fun launchFallbackSignIn()
    fun launchFallbackSignIn(activity: Activity)
}
