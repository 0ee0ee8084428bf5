/*
 * Hosts the native sign-in flow. It gets the view model from NativeSignInDependencyProvider and
 * closes itself if that fails. It then builds the Compose screen from the screen size, orientation
 * and font scale. A window insets listener keeps that content above the keyboard.
 */
package uk.co.quarator.authtoolkitnativeauthui

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import uk.co.quarator.authtoolkitnativeauthui.theme.NativeSignInTheme
import uk.co.quarator.authtoolkitnativeauthui.ui.components.DefaultFontScaleProvider
import uk.co.quarator.authtoolkitnativeauthui.ui.components.DeviceType

class NativeSignInActivity : ComponentActivity() {

    lateinit var signInViewModel: NativeSignInViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        try {
            // Any exception is caught below, including a failed cast. Finishing and returning
            // keeps setContent from running while signInViewModel is still uninitialised.
            signInViewModel = NativeSignInDependencyProvider.getViewModel(this) as NativeSignInViewModel
        } catch (e: Exception) {
            finish()
            return
        }

        setContent {
            // The infix `and` binds tighter than `>=`, so the masked size class is compared with
            // LARGE, and both large and extra-large screens count as large.
            val isLargeDevice = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
            val orientation = resources.configuration.orientation
            val deviceType = DeviceType(signInViewModel, isLargeDevice, orientation, DefaultFontScaleProvider(applicationContext))

            // Reports that the sign-in screen was viewed to the callback, if one is set.
            signInViewModel.displaySignInScreen()

            NativeSignInTheme(isAutomotive = signInViewModel.isAutomotive, isTablet = deviceType.isTablet) {
                Surface(color = MaterialTheme.colorScheme.background) {
                    SignInContainer(signInViewModel = signInViewModel, deviceType = deviceType)
                }
            }
        }

        // Pad the content by the IME inset so it stays above the keyboard
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content)) { view, insets ->
            val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
            // The bottom padding equals the keyboard's inset height, so it drops to zero when the
            // keyboard is hidden.
            view.updatePadding(bottom = imeInsets.bottom)
            // Returning the insets unconsumed lets child views still receive them.
            insets
        }
    }
}
