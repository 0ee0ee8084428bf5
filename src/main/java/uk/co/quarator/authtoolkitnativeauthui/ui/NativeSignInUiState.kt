package uk.co.quarator.authtoolkitnativeauthui.ui

import uk.co.quarator.authtoolkitnativeauthui.ui.error.SignInError

/**
 * One whole screen state: the error shown, whether the screen should close, and the auto sign-in
 * offer. Every field defaults to "nothing to show".
 */
data class NativeSignInUiState(
    val errorState: SignInError = SignInError.empty(),
    val finishActivity: Boolean = false,
    val autoSignInState: AutoSignInUiState = AutoSignInUiState()
)

/**
 * showNeverButton adds the "never" choice, offered once the user has already said "not now".
 */
data class AutoSignInUiState(
    val showAutoSignInScreen: Boolean = false,
    val showNeverButton: Boolean = false
)
