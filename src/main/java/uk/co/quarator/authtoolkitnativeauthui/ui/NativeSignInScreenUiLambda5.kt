package uk.co.quarator.authtoolkitnativeauthui.ui

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import uk.co.quarator.authtoolkitnativeauthui.SignInContainer
import uk.co.quarator.authtoolkitnativeauthui.ui.components.DeviceType
import uk.co.quarator.authtoolkitnativeauthui.ui.components.previewFontScaleProvider

internal object NativeSignInScreenUiLambda5 {
    /**
     * Shows the error state through SignInContainer rather than NativeSignIn, so no nav controller
     * is created here. DeviceType gets true and 2.
     */
    val lambda: @Composable () -> Unit = {
        val signInViewModel = previewSignInViewModel(isError = true)
        Surface {
            SignInContainer(
                signInViewModel,
                DeviceType(signInViewModel, true, 2, previewFontScaleProvider)
            )
        }
    }
}
