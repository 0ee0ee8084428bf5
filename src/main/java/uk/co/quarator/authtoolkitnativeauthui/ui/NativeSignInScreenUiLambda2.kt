package uk.co.quarator.authtoolkitnativeauthui.ui

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.navigation.compose.rememberNavController
import uk.co.quarator.authtoolkitnativeauthui.ui.components.DeviceType
import uk.co.quarator.authtoolkitnativeauthui.ui.components.previewFontScaleProvider

internal object NativeSignInScreenUiLambda2 {
    /**
     * Uses the default view model state with DeviceType false and 1. Lambda3 and Lambda4 each
     * change one of these, and the trailing callback does nothing.
     */
    val lambda: @Composable () -> Unit = {
        val signInViewModel = previewSignInViewModel()
        Surface {
            NativeSignIn(
                signInViewModel,
                rememberNavController(),
                DeviceType(signInViewModel, false, 1, previewFontScaleProvider),
                {}
            )
        }
    }
}
