/*
 * Runs the sign-in flow for the UI. It checks the credentials, asks the host's
 * NativeSignInCallback to sign in and then to exchange the returned code, and publishes each
 * outcome as a new NativeSignInUiState on uiState. The other public methods forward UI events to
 * the callback, and some of them also end the screen through dismiss. Every emit builds a fresh
 * state, so an error, dialog flag or finish flag never carries over into the next state.
 */
package uk.co.quarator.authtoolkitnativeauthui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import uk.co.quarator.authtoolkitnativeauthui.ui.AutoSignInUiState
import uk.co.quarator.authtoolkitnativeauthui.ui.NativeSignInUiState
import uk.co.quarator.authtoolkitnativeauthui.ui.error.SignInError
import uk.co.quarator.authtoolkitnativeauthui.ui.error.SignInErrorException
import uk.co.quarator.authtoolkitnativeauthui.ui.error.SignInErrorType
import uk.co.quarator.authtoolkitshared.AutoSignInOption

class NativeSignInViewModel(dependencies: NativeSignInDependencies) : ViewModel() {

    /**
     * These settings are copied once from the dependencies at construction. The callback may be
     * null, and then each call made on it is skipped.
     */
    val signInCallback: NativeSignInCallback? = dependencies.signInCallback
    val isAutomotive = dependencies.isAutomotive
    val autoSignInEnabled = dependencies.autoSignInEnabled
    val autoSignInOption = dependencies.autoSignInOption
    val hideUnder13Registration = dependencies.hideUnder13Registration
    val needHelpUrl = dependencies.needHelpUrl
    val registerUrl = dependencies.registerUrl

    private val _uiState = MutableStateFlow(NativeSignInUiState())
    val uiState: StateFlow<NativeSignInUiState> = _uiState.asStateFlow()

    fun signIn(username: String, password: String) {
        // An empty username or password shows the no-credentials error without calling the
        // callback.
        if (username.isEmpty() || password.isEmpty()) {
            displayNoCredentialError()
            return
        }

        viewModelScope.launch {
            // Without a callback the coroutine just ends and no state is emitted.
            val signInCallback = signInCallback ?: return@launch

            val resultSignIn = signInCallback.signIn(username, password)

            resultSignIn
                .onFailure { exception -> displayServerError(exception) }
                .onSuccess { authCode ->
                    val resultExchange = signInCallback.exchange(authCode)

                    resultExchange
                        .onFailure { displayServerError(SignInErrorException(SignInError.serverError())) }
                        .onSuccess { mayOfferAutoSignIn ->
                            signInCallback.onSuccess()

                            // The dialog appears only for a user who may be offered it, with auto
                            // sign-in enabled, the option not NEVER and not automotive; every other
                            // success dismisses.
                            if (mayOfferAutoSignIn && autoSignInEnabled) {
                                if (autoSignInOption == AutoSignInOption.NEVER || isAutomotive) {
                                    dismiss()
                                } else {
                                    displayAutoSignInDialog()
                                }
                            } else {
                                dismiss()
                            }
                        }
                }
        }
    }

    fun clearErrorState() {
        // Builds a new state, so every field other than the error returns to its
        // NativeSignInUiState default.
        _uiState.tryEmit(NativeSignInUiState(errorState = SignInError.empty()))
    }

    fun displaySignInScreen() {
        signInCallback?.onSignInViewed()
    }

    fun dismissSignInScreen() {
        // The cancel is reported to the callback before the finish state is emitted.
        signInCallback?.onCancel()
        dismiss()
    }

    fun displayHelpScreen(helpText: String) {
        signInCallback?.onHelpViewed(helpText)
    }

    fun displayRegistrationScreen() {
        signInCallback?.onRegistrationViewed()
    }

    fun showOrHidePasswordClicked(itemName: String) {
        signInCallback?.showOrHideToggleClicked(itemName)
    }

    fun onErrorEvent(message: String, signInErrorType: SignInErrorType, errorType: String? = null) {
        signInCallback?.onError(message, signInErrorType, errorType)
    }

    fun shareSignIn(autoSignInOptInChoice: AutoSignInOption, autoSignInOptionText: String) {
        // The callback receives the user's opt-in choice and its text before the screen closes.
        signInCallback?.onSignInShare(autoSignInOptInChoice, autoSignInOptionText)
        dismiss()
    }

    private fun dismiss() {
        // Only finishActivity is set, and all other fields take their defaults.
        _uiState.tryEmit(NativeSignInUiState(finishActivity = true))
    }

    private fun displayNoCredentialError() {
        _uiState.tryEmit(
            NativeSignInUiState(
                errorState = SignInError(
                    isError = true,
                    errorType = SignInErrorType.NO_CREDENTIALS_ERROR_MESSAGE,
                ),
            ),
        )
    }

    private fun displayAutoSignInDialog() {
        // For example, the option NOT_NOW opens the dialog with the Never button. Any other
        // non-NEVER option that reaches here opens it without that button.
        _uiState.tryEmit(
            NativeSignInUiState(
                autoSignInState = AutoSignInUiState(
                    showAutoSignInScreen = true,
                    showNeverButton = autoSignInOption == AutoSignInOption.NOT_NOW,
                ),
            ),
        )
    }

    private fun displayServerError(exception: Throwable) {
        if (exception is SignInErrorException) {
            // The exception's SignInError becomes the first constructor argument of the new state.
            _uiState.tryEmit(NativeSignInUiState(exception.signInError))
        }
    }
}
