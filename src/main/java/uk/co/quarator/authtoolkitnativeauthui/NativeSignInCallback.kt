/*
 * signIn and exchange are the only suspend calls, and they return Result so that failure comes
 * back as a value. The code from a successful signIn is what exchange takes. Every other method
 * returns nothing and only tells the coordinator what the screen did.
 */
package uk.co.quarator.authtoolkitnativeauthui

import uk.co.quarator.authtoolkitnativeauthui.ui.error.SignInErrorType
import uk.co.quarator.authtoolkitshared.AutoSignInOption

/**
 * The sign-in coordinator's side of the native screen: the two network steps and the events the
 * screen reports for stats and outcome.
 */
interface NativeSignInCallback {
    /** Sends the credentials; success carries the authorisation code. */
    suspend fun signIn(username: String, password: String): Result<String>

    /** Exchanges the code for tokens; success carries whether the user may be offered auto sign-in. */
    suspend fun exchange(authCode: String): Result<Boolean>
    fun onSuccess()
    fun onSignInShare(autoSignInOptInChoice: AutoSignInOption, autoSignInOptionText: String)
    fun onCancel()
    fun onHelpViewed(helpText: String)
    fun onRegistrationViewed()
    fun onSignInViewed()
    fun showOrHideToggleClicked(itemName: String)
    fun onError(message: String, signInErrorType: SignInErrorType, errorType: String?)
}
