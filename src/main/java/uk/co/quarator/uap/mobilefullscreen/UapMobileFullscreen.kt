/*
 * Keeps the host activity's window in immersive fullscreen. load applies the flags once, then a
 * system UI visibility listener reapplies them whenever the fullscreen bit is cleared, for example
 * after the user swipes the bars in. observeKeyboard adds a second path that reapplies fullscreen
 * when a gap at the bottom of the visible frame closes.
 */
package uk.co.quarator.uap.mobilefullscreen

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "MobileFullscreen")
class UapMobileFullscreen : Plugin() {
	override fun load() {
		super.load()

    fullscreen()

		// Runs after every system UI visibility change; fullscreen() returns early when the bit is
		// already set, so repeated callbacks change nothing.
		activity.window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
			if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
				this.fullscreen()
			}
		}
	}

	private fun fullscreen() {
		if (activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0) {
			// already full screen
			return
		}

		activity.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
		activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
		activity.window
			.decorView
			.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
			View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
			View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
			View.SYSTEM_UI_FLAG_FULLSCREEN or
			View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
			View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
	}

	private fun observeKeyboard() {
    val view = activity.window.decorView
    view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
      var isShowing = false

      override fun onGlobalLayout() {
				val r = Rect()
				activity.window.decorView.getWindowVisibleDisplayFrame(r)
				// A gap of more than 10 pixels between the root view's height and the visible
				// frame's bottom counts as showing; for example, a height of 2000 and a bottom of
				// 1200 give 800, so this is true.
				val isNowShowing = activity.window.decorView.rootView.height - r.bottom>10

        // Only changes of state act, and fullscreen is reapplied only on the change from showing
        // to hidden.
        if (isNowShowing != isShowing) {
					isShowing = isNowShowing
					if (!isNowShowing) {
						fullscreen()
					}
				}
      }
    })
  }
}
