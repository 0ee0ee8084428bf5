/*
 * Renders a single-line Compose text input with a floating label, an optional trailing icon and a
 * custom bottom underline. Edits first call clearErrorState and then pass the new text to
 * onFieldChange, so the caller owns both the text and the error state. An interaction source
 * shared with the decoration box reports focus. The underline and the cursor brush are tinted with
 * the theme error colour while errorUiState reports an error, and with onPrimary otherwise.
 */
package uk.co.quarator.authtoolkitnativeauthui.ui.textFields

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import uk.co.quarator.authtoolkitnativeauthui.ui.NativeSignInUiState

@Composable
fun TextField(
    value: String,
    clearErrorState: () -> Unit,
    onFieldChange: (String) -> Unit,
    errorUiState: NativeSignInUiState,
    fieldHeight: Dp,
    trailingIcon: (@Composable () -> Unit)?,
    keyboardOptions: KeyboardOptions,
    keyboardActions: KeyboardActions,
    label: String,
    visualTransformation: VisualTransformation
) {
    val coroutineScope = rememberCoroutineScope()
    // This colour drives both the cursor brush and the underline, so an error retints both of them
    // together.
    val errorColor = if (errorUiState.errorState.isError) {
        MaterialTheme.colorScheme.error
    } else {
        MaterialTheme.colorScheme.onPrimary
    }

    val interactionSource = remember { MutableInteractionSource() }
    // This State<Boolean> is read inside drawWithContent, so a focus change redraws the underline.
    // The onFocusEvent lambda below shadows the name only within its own body.
    val focusState = interactionSource.collectIsFocusedAsState()
    // These colours reach only the decoration box's container and label; the typed text gets its
    // colour from the style below.
    val colors = TextFieldDefaults.colors(
        focusedTextColor = MaterialTheme.colorScheme.onPrimary,
        focusedContainerColor = MaterialTheme.colorScheme.background,
        unfocusedContainerColor = MaterialTheme.colorScheme.background,
        focusedLabelColor = MaterialTheme.colorScheme.onPrimary,
        unfocusedLabelColor = MaterialTheme.colorScheme.secondary
    )
    val style: TextStyle =
        LocalTextStyle.current.copy(color = MaterialTheme.colorScheme.onPrimary)
    val brush = SolidColor(errorColor)

    // The error is cleared before the new value is forwarded, so any edit to the text drops the
    // error underline once the caller updates errorUiState.
    BasicTextField(
        value = value,
        onValueChange = {
            clearErrorState()
            onFieldChange(it)
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(fieldHeight)
            .onFocusEvent { focusState ->
                if (focusState.isFocused) {
                    coroutineScope.launch {
                    }
                }
            }
            .drawWithContent {
                // The content is drawn first so that the underline is painted on top of the field.
                drawContent()
                // Underline shown while focused or while an error is present
                if (focusState.value || errorUiState.errorState.isError) {
                    // The stroke is centred on y, so placing y half a stroke above the bottom
                    // keeps the whole line inside the bounds. For a 56dp field, y is 54dp and the
                    // stroke covers 52dp to 56dp.
                    val indicatorWidth = 4.dp.toPx()
                    // With x at zero the line runs the full width, from 0 to size.width.
                    val x = 0.dp.toPx()
                    val y = size.height - (indicatorWidth / 2) // Draw at the bottom edge
                    drawLine(
                        color = errorColor,
                        start = Offset(x, y),
                        end = Offset(size.width - x, y),
                        strokeWidth = indicatorWidth
                    )
                }
            },
        textStyle = style,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        visualTransformation = visualTransformation,
        interactionSource = interactionSource,
        cursorBrush = brush,
        decorationBox = @Composable { innerTextField ->
            TextFieldDefaults.DecorationBox(
                value = value,
                innerTextField = innerTextField,
                enabled = true,
                singleLine = true,
                visualTransformation = visualTransformation,
                interactionSource = interactionSource,
                isError = false,
                label = { Text(label) },
                trailingIcon = trailingIcon,
                colors = colors,
                contentPadding = PaddingValues(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 10.dp)
            )
        }
    )
}
