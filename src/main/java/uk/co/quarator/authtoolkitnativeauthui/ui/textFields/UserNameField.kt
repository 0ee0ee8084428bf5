/*
 * Sets up the shared TextField for the username: its label, the device's field height, an email
 * keyboard, and no visual transformation or trailing icon. The error state and its clear hook are
 * passed through unchanged.
 */
package uk.co.quarator.authtoolkitnativeauthui.ui.textFields

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import uk.co.quarator.authtoolkitnativeauthui.R
import uk.co.quarator.authtoolkitnativeauthui.ui.NativeSignInUiState
import uk.co.quarator.authtoolkitnativeauthui.ui.components.DeviceType

/**
 * Email or username input; Next moves the focus on to the password field.
 */
@Composable
fun UserNameField(
    username: String,
    onUsernameChange: (String) -> Unit,
    deviceType: DeviceType,
    errorUiState: NativeSignInUiState,
    clearErrorState: () -> Unit
) {
    // Read once per composition; the onNext action uses it to move focus down to the field below.
    val focusManager = LocalFocusManager.current
    // An email keyboard with a Next action rather than Done, so the keyboard offers to move on
    // instead of submitting.
    TextField(
        label = stringResource(R.string.authtoolkit_username),
        value = username,
        onFieldChange = onUsernameChange,
        fieldHeight = deviceType.fieldHeight,
        errorUiState = errorUiState,
        clearErrorState = clearErrorState,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
        keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
        visualTransformation = VisualTransformation.None,
        trailingIcon = null
    )
}
