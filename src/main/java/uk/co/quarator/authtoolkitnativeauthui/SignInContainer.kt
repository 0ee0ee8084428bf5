/*
 * Hosts the native sign-in navigation graph. Every route in Routes gets a destination, and all of
 * them share the one NativeSignInViewModel. NativeSignIn receives the nav controller so its links
 * can move to the help and registration routes.
 */
package uk.co.quarator.authtoolkitnativeauthui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import uk.co.quarator.authtoolkitnativeauthui.ui.HelpScreenUi
import uk.co.quarator.authtoolkitnativeauthui.ui.NativeSignIn
import uk.co.quarator.authtoolkitnativeauthui.ui.WebViewUi
import uk.co.quarator.authtoolkitnativeauthui.ui.components.DeviceType
import uk.co.quarator.authtoolkitnativeauthui.ui.navigation.Routes

/**
 * The screens of the native flow: the sign-in form, and the help and registration pages it links
 * to (web pages on phones and tablets, plain text screens on automotive).
 */
@Composable
fun SignInContainer(signInViewModel: NativeSignInViewModel, deviceType: DeviceType) {
    // Remembered, so the back stack survives recomposition.
    val navController = rememberNavController()
    // as? gives null when the composition's context is not an Activity; finishing is then skipped
    // instead of throwing.
    val activity = LocalContext.current as? Activity
    NavHost(navController = navController, startDestination = Routes.SignInUi.route) {
        composable(Routes.SignInUi.route) {
            // System back on the form cancels sign-in the same way as the back arrow.
            BackHandler { signInViewModel.dismissSignInScreen() }
            // The trailing lambda gives the form a way to finish the hosting activity.
            NativeSignIn(signInViewModel, navController, deviceType) { activity?.finish() }
        }
        composable(Routes.HelpScreenUi.route) {
            // The help and register text screens share one composable and differ only in title and
            // URL.
            HelpScreenUi(navController, signInViewModel, stringResource(R.string.authtoolkit_get_help), signInViewModel.needHelpUrl)
        }
        composable(Routes.RegisterScreenUi.route) {
            HelpScreenUi(navController, signInViewModel, stringResource(R.string.authtoolkit_register), signInViewModel.registerUrl)
        }
        composable(Routes.HelpWebViewUi.route) {
            // Both web view routes use the same WebViewUi and differ only in the URL they load.
            WebViewUi(navController, signInViewModel, signInViewModel.needHelpUrl)
        }
        composable(Routes.RegisterWebViewUi.route) {
            WebViewUi(navController, signInViewModel, signInViewModel.registerUrl)
        }
    }
}
