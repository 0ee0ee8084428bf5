/*
 * Route names for the native sign-in navigation graph; each string must be unique within the
 * NavHost.
 */
package uk.co.quarator.authtoolkitnativeauthui.ui.navigation

sealed class Routes(val route: String) {
    object SignInUi : Routes("sign_in")
    object HelpScreenUi : Routes("help_screen")
    object RegisterScreenUi : Routes("register_screen")
    object HelpWebViewUi : Routes("help_web_view")
    object RegisterWebViewUi : Routes("register_web_view")
}
