/*
 * Builds the Material 3 theme for the sign-in screens. One of two fixed colour schemes and one of
 * three typographies are picked from the device flags. They are then passed, with the shared
 * shapes, to MaterialTheme, which supplies them to the wrapped content.
 */
package uk.co.quarator.authtoolkitnativeauthui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val DarkColorPalette = darkColorScheme(
    primary = blue,
    onPrimary = Color.White,
    primaryContainer = lightBlue,
    secondary = gray,
    secondaryContainer = Color.White,
    background = Color.Black,
    onBackground = Color.White,
    surface = Color.Black,
    error = errorCore
)

/**
 * Unlike the dark scheme, onPrimary here is black, so anything tinted with onPrimary turns dark on
 * the white background.
 */
private val LightColorPalette = lightColorScheme(
    primary = blue,
    onPrimary = Color.Black,
    primaryContainer = blue,
    secondary = darkGray,
    secondaryContainer = bbcBlue,
    background = Color.White,
    onBackground = Color.Black,
    surface = Color.White,
    error = errorCore
)

@Composable
fun NativeSignInTheme(
    useDarkTheme: Boolean = isSystemInDarkTheme(),
    isAutomotive: Boolean = false,
    isTablet: Boolean = false,
    content: @Composable () -> Unit
) {
    // Automotive always uses the dark palette
    val colors = if (useDarkTheme || isAutomotive) {
        DarkColorPalette
    } else {
        LightColorPalette
    }
    // Automotive takes precedence over tablet when both flags are true: isAutomotive=true with
    // isTablet=true gives automotiveTypography.
    val typography = when {
        isAutomotive -> automotiveTypography
        isTablet -> tabletTypography
        else -> mobileTypography
    }
    MaterialTheme(
        colorScheme = colors,
        shapes = shapes,
        typography = typography,
        content = content
    )
}
