/*
 * Shows a modal prompt about automatic sign-in, with a title, body text and two or three
 * full-width text buttons, all from string resources. Each button calls the caller's share
 * callback with an AutoSignInOption and the label the user saw. getDisplayText resolves resource
 * ids, and DialogButton gives every button the same size and colour. The dialog keeps no state, so
 * it stays on screen for as long as the caller keeps composing it.
 */
package uk.co.quarator.authtoolkitshared

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun AutoSignInDialog(
    showThirdButton: Boolean,
    share: (AutoSignInOption, String) -> Unit
) {
    // onDismissRequest is an empty lambda, so a tap outside the dialog asks for dismissal but
    // nothing changes; only the caller can remove the dialog.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnClickOutside = true
        )
    ) {
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.Center
        ) {
            // The 4dp padding comes first, then the clip to 8dp corners, then the background, so
            // the fill follows the rounded shape. Putting background before clip would paint
            // square corners.
            Box(
                Modifier
                    .graphicsLayer { }
                    .padding(4.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(color = MaterialTheme.colorScheme.background),
                contentAlignment = Alignment.TopStart
            ) {

                Column(modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {

                    val title = stringResource(R.string.authtoolkit_autosignin_dialog_title)

                    Text(
                        text = title,
                        modifier = Modifier
                            .padding(bottom = 4.dp)
                            .fillMaxWidth(),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.displaySmall,
                        color = MaterialTheme.colorScheme.onPrimary,
                    )

                    val body = stringResource(R.string.authtoolkit_autosignin_dialog_body)
                    val textStyle = MaterialTheme.typography.bodyMedium.copy(lineHeight = 21.sp)

                    Text(
                        text = body,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 4.dp),
                        style = textStyle,
                        color = MaterialTheme.colorScheme.onPrimary,
                    )

                    // Labels are resolved once here so that the same string is shown on each
                    // button and passed to share; the click lambdas capture these values.
                    val turnOnSignInTextDisplay = getDisplayText(R.string.authtoolkit_turn_on_autosignin_button)
                    val dismissTextDisplay = getDisplayText(R.string.authtoolkit_not_now_button)
                    val neverDisplay = getDisplayText(R.string.authtoolkit_never)

                    // Each button reports the chosen option together with its displayed label
                    DialogButton(
                        text = turnOnSignInTextDisplay,
                        onClick = { share(AutoSignInOption.ENABLE, turnOnSignInTextDisplay) }
                    )
                    DialogButton(
                        text = dismissTextDisplay,
                        onClick = { share(AutoSignInOption.NOT_NOW, dismissTextDisplay) }
                    )
                    // When showThirdButton is false, NEVER cannot be chosen, and only ENABLE and
                    // NOT_NOW remain.
                    if (showThirdButton) {
                        DialogButton(
                            text = neverDisplay,
                            onClick = { share(AutoSignInOption.NEVER, neverDisplay) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * stringResource only works during composition, which is why the labels are read in the Column and
 * not inside the click lambdas.
 */
@Composable
fun getDisplayText(@StringRes ref: Int) = stringResource(id = ref)

@Composable
fun DialogButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Height is fixed at 42dp and the 4dp bottom padding falls inside that height, leaving a 38dp
    // content area rather than adding a gap. The caller's modifier comes first in the chain.
    TextButton(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(42.dp)
            .padding(bottom = 4.dp),
        colors = ButtonDefaults.textButtonColors(
            contentColor = MaterialTheme.colorScheme.secondaryContainer
        )
    ) {
        Text(text = text)
    }
}
