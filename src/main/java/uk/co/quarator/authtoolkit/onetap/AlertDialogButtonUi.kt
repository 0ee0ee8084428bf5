/*
 * Builds plain platform buttons and a vertical container for them in code, rather than from
 * layouts.
 */
package uk.co.quarator.authtoolkit.onetap

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

/**
 * The buttons of the auto sign-in dialogs, stacked vertically inside the dialog's custom view.
 */
object AlertDialogButtonUi {

    fun createButton(context: Context, text: String, onClick: () -> Unit): View =
        Button(context).apply {
            this.text = text
            // Keeps the label's case as given instead of the theme's all-caps style.
            isAllCaps = false
            setOnClickListener { onClick() }
        }

    fun createVerticalButtonLayout(context: Context, vararg buttons: View): View =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            buttons.forEach {
                // Buttons appear in argument order, each full width and only as tall as its
                // content; with no buttons, the layout is empty.
                addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        }
}
