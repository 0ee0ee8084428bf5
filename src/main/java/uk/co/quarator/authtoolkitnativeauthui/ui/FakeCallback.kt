/*
 * A stateless object implementing every NativeSignInCallback method. The report methods do
 * nothing, and the suspend ones return at once without suspending.
 */
package uk.co.quarator.authtoolkitnativeauthui.ui

import uk.co.quarator.authtoolkitnativeauthui.NativeSignInCallback
import uk.co.quarator.authtoolkitnativeauthui.ui.error.SignInErrorType
import uk.co.quarator.authtoolkitshared.AutoSignInOption

/**
 * Callback for previews only: nothing is sent and both network steps succeed at once.
 */
object FakeCallback : NativeSignInCallback {
    /**
     * Succeeds with an empty code whatever username and password are given, so no credential is
     * ever checked.
     */
    override suspend fun signIn(username: String, password: String): Result<String> = Result.success("")
    /**
     * Returns false, so a preview is never offered auto sign-in.
     */
    override suspend fun exchange(authCode: String): Result<Boolean> = Result.success(false)
    override fun onSuccess() {}
    override fun onSignInShare(autoSignInOptInChoice: AutoSignInOption, autoSignInOptionText: String) {}
    override fun onCancel() {}
    override fun onHelpViewed(helpText: String) {}
    override fun onRegistrationViewed() {}
    override fun onSignInViewed() {}
    override fun showOrHideToggleClicked(itemName: String) {}
    override fun onError(message: String, signInErrorType: SignInErrorType, errorType: String?) {}
}
