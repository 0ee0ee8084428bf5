package uk.co.quarator.authtoolkitshared

import android.view.View

/**
 * Extension form of setSafePadding(view); it lives in its own file because both compile to the
 * same static signature.
 */
fun View.setSafePadding() = setSafePadding(this)
