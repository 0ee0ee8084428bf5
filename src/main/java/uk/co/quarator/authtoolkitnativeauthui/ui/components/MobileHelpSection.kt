/*
 * Renders a full-width, horizontally centred column of sign-in help actions: a help button, and,
 * unless the view model's hideUnder13Registration flag is set, a divider, a no-account prompt and
 * a sign-up button. Each button first navigates to its web view route and then tells the view
 * model which screen is being shown.
 */
package uk.co.quarator.authtoolkitnativeauthui.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import uk.co.quarator.authtoolkitnativeauthui.NativeSignInViewModel
import uk.co.quarator.authtoolkitnativeauthui.R
import uk.co.quarator.authtoolkitnativeauthui.ui.navigation.Routes

@Composable
fun MobileHelpSection(
    navController: NavController,
    signInViewModel: NativeSignInViewModel
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Resolved here because stringResource is composable and cannot be called inside the
        // onClick lambda; the same text is both the button label and the argument to
        // displayHelpScreen.
        val helpText = stringResource(id = R.string.authtoolkit_need_help)
        // The button is 52dp tall and 90% of the column's width, the same size as the sign-up
        // button below.
        TextButton(
            onClick = {
                navController.navigate(Routes.HelpWebViewUi.route)
                signInViewModel.displayHelpScreen(helpText)
            },
            modifier = Modifier.height(52.dp).fillMaxWidth(fraction = 0.9f),
            content = {
                Text(
                    text = helpText,
                    color = MaterialTheme.colorScheme.primaryContainer,
                    style = MaterialTheme.typography.displayMedium
                )
            }
        )
        // The divider, prompt and sign-up button are all skipped together when the flag is true,
        // leaving only the help button.
        if(!signInViewModel.hideUnder13Registration) {
            // The padding puts 16dp above and below the divider and no horizontal inset.
            HorizontalDivider(
                modifier = Modifier.fillMaxWidth().padding(0.dp, 16.dp),
                thickness = 1.dp,
                color = MaterialTheme.colorScheme.secondary
            )
            val registrationText = stringResource(id = R.string.authtoolkit_no_account)
            Text(
                text = registrationText,
                style = MaterialTheme.typography.displayMedium
            )
            // Unlike the help action, displayRegistrationScreen takes no text, so the sign-up
            // label is resolved only inside the button content.
            TextButton(
                onClick = {
                    navController.navigate(Routes.RegisterWebViewUi.route)
                    signInViewModel.displayRegistrationScreen()
                },
                modifier = Modifier.height(52.dp).fillMaxWidth(fraction = 0.9f),
                content = {
                    val signUpText = stringResource(id = R.string.authtoolkit_signup_cta)
                    Text(
                        text = signUpText,
                        color = MaterialTheme.colorScheme.primaryContainer,
                        style = MaterialTheme.typography.displayMedium
                    )
                }
            )
        }
    }
}
