/*
 * Lays out a full-width row holding a register button and a help button, each 76 by 230 dp, with
 * SpaceBetween pushing them to opposite edges. A click first navigates the given NavController to
 * the matching route, then calls the matching NativeSignInViewModel method, so one tap changes
 * both the back stack and the view model's screen state.
 */
package uk.co.quarator.authtoolkitnativeauthui.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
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
fun AutomotiveHelpSection(navController: NavController, signInViewModel: NativeSignInViewModel) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // stringResource is composable and cannot run inside the onClick lambda, so the help text
        // is resolved here once and reused both as the button label and as the argument to
        // displayHelpScreen.
        val help = stringResource(R.string.authtoolkit_get_help)
        // Register goes to RegisterScreenUi, then calls displayRegistrationScreen with no
        // arguments.
        TextButton(
            modifier = Modifier
                .height(76.dp)
                .width(230.dp),
            onClick = {
                navController.navigate(Routes.RegisterScreenUi.route)
                signInViewModel.displayRegistrationScreen()
            },
        ) {
            Text(
                text = stringResource(R.string.authtoolkit_register),
                style = androidx.compose.material3.MaterialTheme.typography.displayMedium,
                color = androidx.compose.material3.MaterialTheme.colorScheme.primaryContainer,
            )
        }
        // Help goes to HelpScreenUi, then passes its own label text to the view model.
        TextButton(
            modifier = Modifier
                .height(76.dp)
                .width(230.dp),
            onClick = {
                navController.navigate(Routes.HelpScreenUi.route)
                signInViewModel.displayHelpScreen(help)
            },
        ) {
            Text(
                text = help,
                style = androidx.compose.material3.MaterialTheme.typography.displayMedium,
                color = androidx.compose.material3.MaterialTheme.colorScheme.primaryContainer,
            )
        }
    }
}
