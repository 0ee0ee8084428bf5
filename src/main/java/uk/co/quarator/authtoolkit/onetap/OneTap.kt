/*
 * Types shared between the sign-in screen's view model and its host: the states the screen shows,
 * why sign-in failed, and the callback that does the actual work.
 */
package uk.co.quarator.authtoolkit.onetap

import uk.co.quarator.authtoolkitshared.AutoSignInOption

enum class OneTapUIModel {
    SIGN_IN_FAILED,
    SHARE_SIGN_IN_PROMPT,
    SHARE_SIGN_IN_PROMPT_WITH_NEVER_OPTION,
    FINISH,
}

sealed class OneTapSignInFailureType {
    object NoCredentialFailure : OneTapSignInFailureType()
    object OneTapCanceled : OneTapSignInFailureType()
    object AuthCodeFailure : OneTapSignInFailureType()
}

interface OneTapCallBack {
    fun onFailure(failureType: OneTapSignInFailureType)
    fun onSuccess()
    suspend fun signIn(username: String, password: String): Result<String>
    /**
     * The view model reads true as the case in which it may offer to share the sign-in.
     */
    suspend fun exchange(authCode: String): Result<Boolean>
    fun onSignInShare(autoSignInOptInChoice: AutoSignInOption, autoSignInOptionText: String)
}
