/*
 * Visibility shortcuts for views; show and hide switch between visible and gone.
 */
package uk.co.quarator.authtoolkit.profiles.view

import android.view.View

// Extension forms of show(view) and hide(view); they need their own file, as both compile to the
// same static signatures.

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    // GONE also gives up the view's layout space.
    visibility = View.GONE
}

/** Hidden but still taking its layout space. */
fun View.invisible() {
    visibility = View.INVISIBLE
}
