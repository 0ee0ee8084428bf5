/*
 * Registers a back handler on a fragment that calls onBackPressed, using the platform
 * OnBackInvokedDispatcher on API 33 and above and the AndroidX OnBackPressedDispatcher below it.
 * Both paths tie the callback to the fragment's view lifecycle, so it must be called once the view
 * exists, because viewLifecycleOwner throws before that.
 */
package uk.co.quarator.authtoolkit.profiles.view

import android.os.Build
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

fun Fragment.onBackPressHandler(onBackPressed: () -> Unit) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val backCallback = OnBackInvokedCallback { onBackPressed() }
        requireActivity().onBackInvokedDispatcher.registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback
        )

        // The platform dispatcher is not lifecycle-aware, so the callback is unregistered by hand
        // when the view is destroyed; otherwise it would outlive the view.
        viewLifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                requireActivity().onBackInvokedDispatcher.unregisterOnBackInvokedCallback(backCallback)
            }
        })
    } else {
        // Passing the view lifecycle owner lets AndroidX remove the callback on destroy, and it
        // starts enabled so it intercepts back until removed.
        requireActivity().onBackPressedDispatcher.addCallback(
            this.viewLifecycleOwner, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    onBackPressed()
                }
            }
        )
    }
}
