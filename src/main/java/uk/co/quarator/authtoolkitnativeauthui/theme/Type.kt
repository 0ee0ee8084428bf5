/*
 * Three Material typographies, one per device type, all built by the typography helper. Each sets
 * only four styles, so every other slot keeps Material's default.
 */
package uk.co.quarator.authtoolkitnativeauthui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Headings (displayLarge), button and link text (displayMedium), smaller labels (displaySmall) and
 * body text, at one size set per device type.
 */
private fun typography(large: TextUnit, medium: TextUnit, small: TextUnit, body: TextUnit) = Typography(
    displayLarge = TextStyle(fontSize = large, fontWeight = FontWeight.Bold),
    displayMedium = TextStyle(fontSize = medium, fontWeight = FontWeight.Medium),
    displaySmall = TextStyle(fontSize = small, fontWeight = FontWeight.Medium),
    bodyMedium = TextStyle(fontSize = body)
)

val mobileTypography = typography(24.sp, 16.sp, 14.sp, 14.sp)
val tabletTypography = typography(32.sp, 20.sp, 16.sp, 16.sp)
/**
 * Automotive sizes are the largest: body text is 24.sp here against 14.sp on phones.
 */
val automotiveTypography = typography(40.sp, 28.sp, 24.sp, 24.sp)
