package uk.co.quarator.authtoolkitnativeauthui.ui

import androidx.compose.runtime.Composable
import androidx.navigation.compose.rememberNavController

/**
 * Renders the help screen with a new nav controller, a null second argument, and a fixed heading
 * and link.
 */
internal object HelpScreenUiLambda1 {
    val lambda: @Composable () -> Unit = { HelpScreenUi(rememberNavController(), null, "Get help with", "https://i.am.a/link") }
}
