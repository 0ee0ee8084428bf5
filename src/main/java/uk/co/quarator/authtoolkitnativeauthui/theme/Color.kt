/*
 * Named colours for the native sign-in screens, built from ARGB hex values.
 */
package uk.co.quarator.authtoolkitnativeauthui.theme

import androidx.compose.ui.graphics.Color

val blue = Color(0xFF1C5BD9)
val lightBlue = Color(0xFF7EB0FF)
val gray = Color(0xFFA0A0A0)
val darkGray = Color(0xFF545658)
val bbcBlue = Color(0xFF0068C8)
val errorCore = Color(0xFFD4351C)
