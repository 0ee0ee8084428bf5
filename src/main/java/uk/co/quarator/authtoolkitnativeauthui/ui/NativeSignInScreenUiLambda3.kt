package uk.co.quarator.authtoolkitnativeauthui.ui

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.navigation.compose.rememberNavController
import uk.co.quarator.authtoolkitnativeauthui.ui.components.DeviceType
import uk.co.quarator.authtoolkitnativeauthui.ui.components.previewFontScaleProvider

internal object NativeSignInScreenUiLambda3 {
    val lambda: @Composable () -> Unit = {
        val signInViewModel = previewSignInViewModel(isLoading = true)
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
