/*
 * Shows a sign-in error by inflating a view-binding layout inside Compose. It hides or shows
 * header and icon views depending on whether a header is given, renders the HTML message with
 * tappable links, and reports the error to the caller's callback.
 */
package uk.co.quarator.authtoolkitnativeauthui.ui.error

import android.text.method.LinkMovementMethod
import android.view.View
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidViewBinding
import androidx.core.text.HtmlCompat
import uk.co.quarator.authtoolkitnativeauthui.R
import uk.co.quarator.authtoolkitnativeauthui.databinding.AuthtoolkitErrorUiBackgroundBinding

@Composable
fun ErrorMessageUi(
    message: String,
    errorType: String? = null,
    errorHeader: String? = null,
    isGeneralError: Boolean = true,
    signInErrorType: SignInErrorType,
    invokeErrorMessage: (message: String, signInErrorType: SignInErrorType, errorType: String?) -> Unit
) {

    AndroidViewBinding(
        factory = AuthtoolkitErrorUiBackgroundBinding::inflate
    ) {

        // The triangle is only ever made visible here; for general errors it keeps whatever
        // visibility the layout gives it.
        if (!isGeneralError) {
            triangle.visibility = View.VISIBLE
        }
        // With no header, both header views hide and the body warning icon stays; with a header,
        // the body icon hides and the header shows instead.
        if (errorHeader.isNullOrEmpty()) {
            errorMessageHeader.visibility = View.GONE
            warningIconHeader.visibility = View.GONE
        } else {
            warningIconBody.visibility = View.GONE
            errorMessageHeader.text = HtmlCompat.fromHtml(errorHeader, HtmlCompat.FROM_HTML_MODE_LEGACY)

        }
        // This runs inside the update block, so it fires after inflation and again whenever the
        // block reruns, not just once.
        invokeErrorMessage(message, signInErrorType, errorType)
        errorMessage.text = HtmlCompat.fromHtml(
            message,
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        // Without this movement method, links in the HTML message would display but not respond to
        // taps.
        errorMessage.movementMethod = LinkMovementMethod.getInstance()
    }

}

@Preview(showBackground = true)
@Composable
private fun PreviewErrorUi() {
    Spacer(modifier = Modifier.height(24.dp))
    ErrorMessageUi(
        message = stringResource(id = R.string.authtoolkit_authentication_error),
        errorHeader = stringResource(id = R.string.authtoolkit_account_locked_error_header),
        isGeneralError = false,
        signInErrorType = SignInErrorType.SERVER_ERROR,
        invokeErrorMessage = { _, _, _ -> }
    )
}

@Preview(showBackground = true)
@Composable
private fun PreviewTextFieldErrorUi() {
    ErrorMessageUi(
        message = stringResource(id = R.string.authtoolkit_authentication_error),
        isGeneralError = true,
        signInErrorType = SignInErrorType.SERVER_ERROR,
        invokeErrorMessage = { _, _, _ -> },
    )
}
