/*
 * Renders a password input on top of the shared TextField composable, adding a show/hide toggle
 * and keyboard-triggered sign-in. A saved visibility flag drives both the trailing icon and
 * whether the text is masked. Typed text goes straight to onPasswordChange, and error display and
 * clearing are handed through to TextField unchanged.
 */
package uk.co.quarator.authtoolkitnativeauthui.ui.textFields

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

import uk.co.quarator.authtoolkitnativeauthui.R
import uk.co.quarator.authtoolkitnativeauthui.ui.NativeSignInUiState
import uk.co.quarator.authtoolkitnativeauthui.ui.components.DeviceType

@Composable
fun PasswordField(
    username: String,
    password: String,
    onPasswordChange: (String) -> Unit,
    deviceType: DeviceType,
    errorUiState: NativeSignInUiState,
    clearErrorState: () -> Unit,
    signIn: (String, String) -> Unit,
    showOrHidePassword: (String) -> Unit
) {
    // rememberSaveable keeps the choice across recompositions and saved-state restores; the field
    // starts masked.
    var isPasswordVisible by rememberSaveable { mutableStateOf(false) }
    // Reads isPasswordVisible, so the icon and its description swap whenever the flag flips.
    val trailingIcon: @Composable () -> Unit = {
        val image = if (isPasswordVisible) {
            // While the text is shown, the icon offers hiding it.
            R.drawable.authtoolkit_password_visibility_off_icon
        } else {
            R.drawable.authtoolkit_password_visibility_icon
        }
        val passwordContentDescription = stringResource(
            if (isPasswordVisible) {
                // The description is chosen before the click toggles the flag, so
                // showOrHidePassword gets the action just taken: clicking while visible masks the
                // text and passes the hide-password string.
                R.string.authtoolkit_hide_password
            } else {
                R.string.authtoolkit_show_password
            }
        )
        IconButton(
            onClick = {
                isPasswordVisible = !isPasswordVisible
                showOrHidePassword(passwordContentDescription)
            },
        ) {
            Icon(painter = painterResource(image), contentDescription = passwordContentDescription)
        }
    }
    // Hidden passwords are masked with a black circle character
    val visualTransformation = if (isPasswordVisible) {
        VisualTransformation.None
    } else {
        PasswordVisualTransformation('\u25cf')
    }
    // Captured here during composition because the onDone lambda runs later, outside composition.
    val focusManager = LocalFocusManager.current
    val keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done)
    // Done submits the username and password from this composition's parameters, then takes focus
    // off the field.
    val keyboardActions = KeyboardActions(onDone = {
        signIn(username, password)
        focusManager.clearFocus()
    })

    // Field height depends on the device type.
    TextField(
        label = stringResource(R.string.authtoolkit_password),
        value = password,
        onFieldChange = onPasswordChange,
        fieldHeight = deviceType.fieldHeight,
        errorUiState = errorUiState,
        clearErrorState = clearErrorState,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        visualTransformation = visualTransformation,
        trailingIcon = trailingIcon
    )
}
