/*
 * Receives the typeface that the toolkit's screens should use.
 */
package uk.co.quarator.iDAuth.authorisationUi

import android.graphics.Typeface

interface FontProvider {
    fun updateFont(font: Typeface)
}
