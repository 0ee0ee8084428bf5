/*
 * Maps the error state's type to a localised message, adds a header for a locked account, and
 * hands both to ErrorMessageUi along with the stat callback.
 */
package uk.co.quarator.authtoolkitnativeauthui.ui.error

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import uk.co.quarator.authtoolkitnativeauthui.R

/**
 * Shows the general (not per-field) error for the current state, if any. Field validation errors
 * are drawn under their fields instead.
 */
@Composable
fun ErrorCodeHandler(
    errorState: SignInError,
    hideUnder13Registration: Boolean,
    onErrorEvent: (String, SignInErrorType, String?) -> Unit
) {
    // Nothing is drawn unless a type is set and isError is true; both must hold.
    val type = errorState.errorType ?: return
    if (!errorState.isError) return
    val message = when (type) {
        // Returning from inside the when leaves the composable without drawing anything.
        SignInErrorType.USERNAME_VALIDATION_ERROR, SignInErrorType.PASSWORD_VALIDATION_ERROR -> return
        SignInErrorType.NO_CREDENTIALS_ERROR_MESSAGE -> stringResource(R.string.authtoolkit_no_credentials_error)
        SignInErrorType.AUTHENTICATION_ERROR -> stringResource(R.string.authtoolkit_authentication_error)
        SignInErrorType.ACCOUNT_LOCKED_ERROR -> stringResource(R.string.authtoolkit_account_locked_error)
        // hideUnder13Registration picks which not-found message is used; true picks the plain one.
        SignInErrorType.USER_NOT_FOUND_ERROR -> stringResource(
            if (hideUnder13Registration) R.string.authtoolkit_user_not_found_error else R.string.authtoolkit_user_not_found_register_error
        )
        SignInErrorType.SERVER_ERROR -> stringResource(R.string.authtoolkit_server_error)
        // A server message is used only when it is non-empty; null or an empty message falls back
        // to the server error text.
        SignInErrorType.FAILURE_WITH_ERROR_MESSAGE ->
            errorState.errorMessage?.takeIf { it.isNotEmpty() } ?: stringResource(R.string.authtoolkit_server_error)
    }
    val header = if (type == SignInErrorType.ACCOUNT_LOCKED_ERROR) stringResource(R.string.authtoolkit_account_locked_error_header) else null
    ErrorMessageUi(message = message, errorHeader = header, signInErrorType = type, invokeErrorMessage = onErrorEvent)
}
