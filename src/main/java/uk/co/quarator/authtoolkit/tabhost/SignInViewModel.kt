/*
 * Finishes a browser or web-view sign-in: it checks the deep link carrying the auth code, has the
 * callback exchange it inside viewModelScope, and posts UI steps to uiModelLiveData for the screen
 * to act on. handleDeepLinkUri stores the deep link and signInSuccess reuses it, so they must be
 * called in that order.
 */
package uk.co.quarator.authtoolkit.tabhost

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import uk.co.quarator.authtoolkit.domain.AuthResponse
import uk.co.quarator.authtoolkit.domain.DeepLinkUri
import uk.co.quarator.authtoolkit.startup.interfaces.SignInCallBack
import uk.co.quarator.authtoolkitshared.AutoSignInOption

internal class SignInViewModel(
    val isCustomTab: Boolean,
    val signInCallback: SignInCallBack?,
    val url: String,
    val webViewClient: InterceptingWebViewClient?,
    private val autoSignInEnabled: Boolean,
    private val readAutoSignInOption: AutoSignInOption?,
) : ViewModel() {
    private lateinit var deepLinkUri: DeepLinkUri
    val uiModelLiveData = MutableLiveData<CCTSignInModel>()

    fun handleDeepLinkUri(deepLinkUri: DeepLinkUri?) {
        // A missing link and a link without authCode both end the flow at once: failure is
        // reported to the callback and FINISH_POST_FAILURE is posted.
        if (deepLinkUri?.authCode == null) {
            signInCallback?.onFailure()
            uiModelLiveData.postValue(CCTSignInModel.FINISH_POST_FAILURE)
            return
        }

        // Kept for signInSuccess; reading this lateinit field before the assignment throws
        // UninitializedPropertyAccessException.
        this.deepLinkUri = deepLinkUri
        viewModelScope.launch {
            signInCallback?.let {
                val response = AuthResponse(deepLinkUri.authCode.toString(), deepLinkUri.marketingOptIn)
                val result = signInCallback.exchange(response)

                if (result.exceptionOrNull() != null) {
                    signInCallback.onFailure()
                    uiModelLiveData.postValue(CCTSignInModel.FINISH_POST_FAILURE)
                }
                if (result.isSuccess) {
                    // Only a true result with auto sign-in enabled leads to the credentials
                    // prompt; any other successful result finishes. The stored option then picks
                    // the final state: NOT_NOW gives NEVER_SHOW_CREDENTIALS_PROMPT, NEVER gives
                    // FINISH, and anything else, null included, gives SAVE_CREDENTIALS_PROMPT.
                    if (result.getOrNull() == true && autoSignInEnabled) {
                        uiModelLiveData.postValue(CCTSignInModel.SAVE_CREDENTIALS_PROMPT)

                        when (readAutoSignInOption) {
                           AutoSignInOption.NOT_NOW -> uiModelLiveData.postValue(CCTSignInModel.NEVER_SHOW_CREDENTIALS_PROMPT)
                           AutoSignInOption.NEVER -> uiModelLiveData.postValue(CCTSignInModel.FINISH)
                            else -> uiModelLiveData.postValue(CCTSignInModel.SAVE_CREDENTIALS_PROMPT)
                        }

                    } else {
                        uiModelLiveData.postValue(CCTSignInModel.FINISH)
                    }
                }
            }
        }
    }

    fun signInSuccess(autoSignInOption: AutoSignInOption?, autoSignInOptionText: String?) {
        signInCallback?.onSuccess(
            AuthResponse(deepLinkUri.authCode.toString(), deepLinkUri.marketingOptIn),
            autoSignInOption,
            autoSignInOptionText
        )
    }
}
