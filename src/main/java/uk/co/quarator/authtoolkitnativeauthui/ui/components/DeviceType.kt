/*
 * All flags are fixed once, when the object is built from the view model's automotive flag, the
 * large-device flag and the orientation. Automotive takes priority, so isTablet and isMobile are
 * both false on any automotive device. For example, an automotive field at font scale 1.5 is 76 ×
 * 1.5 = 114dp.
 */
package uk.co.quarator.authtoolkitnativeauthui.ui.components

import android.content.res.Configuration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import uk.co.quarator.authtoolkitnativeauthui.NativeSignInViewModel

/**
 * Sorts the device into phone, tablet or automotive, and gives the layout sizes for it. A large
 * automotive screen shows the header; in landscape it also gets the fixed-width wide column.
 */
class DeviceType(
    signInViewModel: NativeSignInViewModel,
    isLargeDevice: Boolean,
    orientation: Int,
    fontScaleProvider: FontScaleProvider
) {
    private val isAutomotive = signInViewModel.isAutomotive
    private val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE

    /**
     * Exactly one of isTablet, isMobile and isAutomotive holds for any inputs.
     */
    val isTablet = !isAutomotive && isLargeDevice
    val isMobile = !isAutomotive && !isLargeDevice
    val isTabletLandscapeMode = isTablet && isLandscape
    val largeScreen = isAutomotive && isLargeDevice
    val wideScreen = largeScreen && isLandscape

    /**
     * The checks run in order: a tablet in landscape takes 0.5 before the general tablet case of
     * 0.7, and automotive, large or not, falls through to 0.8.
     */
    val widthPercent: Float = when {
        isMobile -> 0.9f
        isTabletLandscapeMode -> 0.5f
        isTablet -> 0.7f
        else -> 0.8f
    }

    // Leaves room for the navigation bar drawn over the top of the form.
    val topPadding: Dp = if (isMobile) 64.dp else 96.dp

    // Fields grow with the user's font scale so larger text still fits; they never shrink.
    val fieldHeight: Dp = ((if (isAutomotive) 76f else 56f) * maxOf(1f, fontScaleProvider.getFontScale())).dp
}
