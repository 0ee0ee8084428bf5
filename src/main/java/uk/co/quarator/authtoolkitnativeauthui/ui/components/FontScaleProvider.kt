/*
 * A one-method seam for the font scale, so layout sizing can read the system value or, in
 * previews, a fixed 1.
 */
package uk.co.quarator.authtoolkitnativeauthui.ui.components

import android.content.Context

fun interface FontScaleProvider {
    fun getFontScale(): Float
}

/**
 * The user's system font scale.
 */
class DefaultFontScaleProvider(private val context: Context) : FontScaleProvider {
    override fun getFontScale(): Float = context.resources.configuration.fontScale
}

val previewFontScaleProvider = FontScaleProvider { 1f }
