/*
 * Fallback sign-in screen that loads the view model's sign-in URL in a JavaScript-enabled WebView
 * and waits for the view model's intercepting client to report a redirect. The activity sets
 * itself as that client's callback when the WebView is built and clears it in onDestroy, because
 * the client is held by the view model rather than by the activity. When a redirect carries an
 * auth code, the code is exchanged through the view model's sign-in callback, which then receives
 * success or failure. Back navigation reports cancellation.
 */
package uk.co.quarator.authtoolkit.fallback

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

import uk.co.quarator.authtoolkit.domain.AuthResponse
import uk.co.quarator.authtoolkit.domain.DeepLinkUri
import uk.co.quarator.authtoolkit.tabhost.InterceptingWebViewClient
import uk.co.quarator.authtoolkit.tabhost.SignInDependencyProvider
import uk.co.quarator.authtoolkit.tabhost.SignInViewModel
import uk.co.quarator.authtoolkit.tabhost.WebViewRedirectCallback
import uk.co.quarator.authtoolkitshared.setSafePadding
import uk.co.quarator.authtoolkitwebui.R

internal class FallbackSignInActivity : AppCompatActivity(), WebViewRedirectCallback {

    /**
     * Kept so onDestroy can detach this activity from the client; it stays null when the view
     * model supplies no client, and the WebView then keeps its default client.
     */
    private var webViewClient: InterceptingWebViewClient? = null
    private lateinit var authUrl: String
    private lateinit var fallbackSignInViewModel: SignInViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.authtoolkit_new_sign_in_layout)
        // The cast throws ClassCastException if the provider returns another kind of view model.
        fallbackSignInViewModel =
            SignInDependencyProvider.getViewModel(this) as SignInViewModel
        authUrl = fallbackSignInViewModel.url
        presentWebView()
    }

    private fun presentWebView() {
        setContentView(R.layout.authtoolkit_new_sign_in_layout)
        setUpToolBar()
        val webViewContainer = findViewById<View>(R.id.authWebView)
        webViewContainer.setSafePadding()

        val webView = createWebView()
        val client = fallbackSignInViewModel.webViewClient
        // apply returns the client itself, so the field holds the same instance that now calls
        // back here.
        webViewClient = client?.apply { setCallback(this@FallbackSignInActivity) }
        webViewClient?.let {
            webView.webViewClient = it
        }
        // Loading starts only after the client is attached, so even the first navigation passes
        // through interception.
        webView.loadUrl(authUrl)
    }

    private fun setUpToolBar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = resources.getString(R.string.authtoolkit_bbc_account)
    }

    private fun createWebView(): WebView {
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        val parentViewGroup: ViewGroup = findViewById(R.id.authViewContainer)
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        )
        webView.layoutParams = layoutParams
        parentViewGroup.addView(webView)
        return webView
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * super.onBackPressed finishes the activity before cancellation is reported;
     * onSupportNavigateUp routes here, so the toolbar's up arrow also cancels.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        fallbackSignInViewModel.signInCallback?.onCancel()
    }

    override fun onDestroy() {
        webViewClient?.setCallback(null)
        super.onDestroy()
    }

    override fun onInterceptedWebViewUrl(url: String) {
        val uri = DeepLinkUri(url)
        val authCode = uri.authCode

        if (authCode != null) {
            val response = AuthResponse(authCode, uri.marketingOptIn)
            lifecycleScope.launch {
                // A null callback skips the exchange entirely, and the callback is read again
                // afterwards, so the outcome goes to whatever callback the view model holds at
                // that moment.
                val callback = fallbackSignInViewModel.signInCallback ?: return@launch
                callback.exchange(response).also { result ->
                    if (result.isFailure) {
                        fallbackSignInViewModel.signInCallback?.onFailure()
                    }
                    if (result.isSuccess){
                        fallbackSignInViewModel.signInCallback?.onSuccess(response, null, null)
                    }
                }
            }
        }
        // Finishes on every intercepted URL; one without an auth code reports neither success,
        // failure nor cancel.
        finish()
    }
}
