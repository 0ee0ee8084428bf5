/*
 * Stores the last font given; only updateFont can change it, and each call replaces the previous
 * font.
 */
package uk.co.quarator.iDAuth.authorisationUi

import android.graphics.Typeface

/**
 * Keeps the font the app set for the toolkit's screens; null until one is set.
 */
class SimpleFontProvider : FontProvider {
    var font: Typeface? = null
        private set

    override fun updateFont(font: Typeface) {
        this.font = font
    }
}
