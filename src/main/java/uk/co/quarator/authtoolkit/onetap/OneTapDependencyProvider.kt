/*
 * Passes the callback and the auto sign-in settings to OneTapSignInViewModel through process-wide
 * fields, which the factory reads when it builds the view model.
 */
package uk.co.quarator.authtoolkit.onetap

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import uk.co.quarator.authtoolkitshared.AutoSignInOption

/**
 * What the coordinator hands to the One Tap screen before it starts it.
 */
object OneTapDependencyProvider {
    var oneTapCallBack: OneTapCallBack? = null
    var autoSignInEnabled: Boolean = false
    var autoSignInOption: AutoSignInOption? = null

    /**
     * The fields are read only when the view model is first created for this owner.
     * ViewModelProvider returns the existing instance after that, so the fields must be set before
     * the first call.
     */
    fun getViewModel(activity: ViewModelStoreOwner): ViewModel {
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                OneTapSignInViewModel(oneTapCallBack, autoSignInEnabled, autoSignInOption) as T
        }
        return ViewModelProvider(activity, factory)[OneTapSignInViewModel::class.java]
    }
}
