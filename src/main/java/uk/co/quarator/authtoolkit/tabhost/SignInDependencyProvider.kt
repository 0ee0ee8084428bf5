/*
 * Process-wide mutable state: the values set here are read when a sign-in screen calls
 * getViewModel. They stay until overwritten, so one sign-in's settings remain for the next unless
 * they are reset.
 */
package uk.co.quarator.authtoolkit.tabhost

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import uk.co.quarator.authtoolkit.startup.interfaces.SignInCallBack
import uk.co.quarator.authtoolkitshared.AutoSignInOption

/**
 * What the coordinator hands to the sign-in screens (custom tab host and web view) before it
 * starts them.
 */
object SignInDependencyProvider {
    var customTab: Boolean = false
    var signInCallback: SignInCallBack? = null
    lateinit var url: String
    var autoSignInEnabled: Boolean = false
    var readAutoSignInOption: AutoSignInOption? = null
    var webViewClient: InterceptingWebViewClient? = null

    fun getViewModel(activity: ViewModelStoreOwner): ViewModel {
        // url is read here, not in create, so an unset url throws
        // UninitializedPropertyAccessException on every call, even when a model already exists.
        val signInUrl = url
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = SignInViewModel(
                isCustomTab = customTab,
                signInCallback = signInCallback,
                url = signInUrl,
                webViewClient = webViewClient,
                autoSignInEnabled = autoSignInEnabled,
                readAutoSignInOption = readAutoSignInOption,
            ) as T
        }
        // ViewModelProvider returns the owner's existing SignInViewModel when there is one. In
        // that case create does not run, and later changes to these fields are not seen.
        return ViewModelProvider(activity, factory)[SignInViewModel::class.java]
    }
}
