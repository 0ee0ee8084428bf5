package uk.co.quarator.authtoolkitnativeauthui.ui

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.navigation.compose.rememberNavController
import uk.co.quarator.authtoolkitnativeauthui.ui.components.DeviceType
import uk.co.quarator.authtoolkitnativeauthui.ui.components.previewFontScaleProvider

internal object NativeSignInScreenUiLambda4 {
    /**
     * Matches Lambda2 except that the second DeviceType argument is true, so comparing the two
     * isolates that one change.
     */
    val lambda: @Composable () -> Unit = {
        val signInViewModel = previewSignInViewModel()
        Surface {
            NativeSignIn(
                signInViewModel,
                rememberNavController(),
                DeviceType(signInViewModel, true, 1, previewFontScaleProvider),
                {}
            )
        }
    }
}
