/*
 * Runs the sign-in on viewModelScope and tells the screen what to show by posting OneTapUIModel
 * values. signIn calls the callback's signIn and then exchange, stopping at the first failure.
 * shareSignIn forwards the user's choice and then finishes.
 */
package uk.co.quarator.authtoolkit.onetap

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import uk.co.quarator.authtoolkitshared.AutoSignInOption

/**
 * Signs in with the saved credentials One Tap returned: the credentials give an auth code, the
 * code is exchanged for tokens, then the user may be asked whether to share the sign-in.
 */
class OneTapSignInViewModel(
    val oneTapCallBack: OneTapCallBack?,
    private val autoSignInEnabled: Boolean,
    private val autoSignInOption: AutoSignInOption?,
) : ViewModel() {

    private val _oneTapUIModel = MutableLiveData<OneTapUIModel>()
    val oneTapUIModel: LiveData<OneTapUIModel> = _oneTapUIModel

    var showSignIn: Boolean = false

    fun signIn(username: String, password: String) {
        viewModelScope.launch {
            // With no callback nothing happens and no state is posted, so the screen keeps
            // whatever it showed.
            val callBack = oneTapCallBack ?: return@launch
            // A failure in either step posts SIGN_IN_FAILED and skips onSuccess.
            val authCode = callBack.signIn(username, password).getOrElse {
                _oneTapUIModel.postValue(OneTapUIModel.SIGN_IN_FAILED)
                return@launch
            }
            val isNewUser = callBack.exchange(authCode).getOrElse {
                _oneTapUIModel.postValue(OneTapUIModel.SIGN_IN_FAILED)
                return@launch
            }
            callBack.onSuccess()
            // For a new user with auto sign-in enabled, NOT_NOW shows the prompt with a never
            // choice, NEVER goes straight to FINISH, and null or any other option shows the plain
            // prompt. Every other case ends in FINISH.
            _oneTapUIModel.postValue(
                if (isNewUser && autoSignInEnabled) {
                    when (autoSignInOption) {
                        AutoSignInOption.NOT_NOW -> OneTapUIModel.SHARE_SIGN_IN_PROMPT_WITH_NEVER_OPTION
                        AutoSignInOption.NEVER -> OneTapUIModel.FINISH
                        else -> OneTapUIModel.SHARE_SIGN_IN_PROMPT
                    }
                } else {
                    OneTapUIModel.FINISH
                }
            )
        }
    }

    fun shareSignIn(option: AutoSignInOption, text: String) {
        oneTapCallBack?.onSignInShare(option, text)
        // FINISH is posted even when there is no callback to receive the choice.
        _oneTapUIModel.postValue(OneTapUIModel.FINISH)
    }
}
