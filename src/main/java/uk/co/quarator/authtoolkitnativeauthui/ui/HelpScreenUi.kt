/*
 * Builds a help screen: a centred column with a 40 dp header block, a large title and smaller link
 * text, then a navigation bar whose click leaves the screen. The caller supplies the NavController
 * and both strings. The view model is optional, so previews can render the screen without one.
 */
package uk.co.quarator.authtoolkitnativeauthui.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import uk.co.quarator.authtoolkitnativeauthui.NativeSignInViewModel
import uk.co.quarator.authtoolkitnativeauthui.theme.NativeSignInTheme
import uk.co.quarator.authtoolkitnativeauthui.ui.navigation.NavigationBar

@Composable
fun HelpScreenUi(
    navController: NavController,
    model: NativeSignInViewModel? = null,
    titleText: String,
    linkText: String,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BBCBlocks(
            modifier =
                Modifier
                    .padding(top = 32.dp, bottom = 24.dp)
                    .fillMaxWidth()
                    .height(40.dp),
        )
        Text(
            text = titleText,
            modifier =
                Modifier
                    .padding(top = 8.dp),
            style = MaterialTheme.typography.displayLarge,
        )
        // linkText is only displayed here and nothing makes it clickable. TextAlign.Start affects
        // lines within the text's own width, while the column still centres the element.
        Text(
            text = linkText,
            modifier =
                Modifier
                    .padding(top = 32.dp),
            textAlign = TextAlign.Start,
            style = MaterialTheme.typography.displayMedium,
        )
    }
    // The back stack is popped first and the error state cleared second. With a null model, only
    // the pop happens.
    NavigationBar(
        onclick = {
            navController.popBackStack()
            model?.clearErrorState()
        },
    )
}

@Composable
@Preview(showBackground = true)
fun AutomotiveHelpPreview() {
    // The automotive flag is set, so the preview shows the theme used on those devices.
    NativeSignInTheme(
        isAutomotive = true,
    ) {
        HelpScreenUi(
            rememberNavController(),
            titleText = "Title text",
            linkText = "Link text",
        )
    }
}

@Composable
@Preview(showBackground = true)
fun HelpPreview() {
    // Positional arguments fill navController, a null model, titleText and linkText. There is no
    // NativeSignInTheme wrapper, so default theming applies.
    HelpScreenUi(rememberNavController(), null, "Get help with", "https://i.am.a/link")
}
