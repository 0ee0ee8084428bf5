/*
 * Shows a settings page in a WebView inside a dialog fragment, loading the base URL of a view
 * model obtained from SettingsDependencyProvider. onCreate fetches that view model; if it throws
 * IllegalStateException the host activity is finished and onCreateView returns no view.
 * onViewCreated shows a spinner, routes both the toolbar arrow and the back handler to the shared
 * view model's backFromSettings, then builds the WebView. The first finished page load hides the
 * spinner and attaches the WebView, and onDestroyView destroys it.
 */
package uk.co.quarator.authtoolkit.profiles.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels

import uk.co.quarator.authtoolkit.profiles.domain.SettingsDependencyProvider
import uk.co.quarator.authtoolkitlibrary.R
import uk.co.quarator.authtoolkitshared.setSafePadding

internal class SettingsFragment : DialogFragment() {

    private val sharedProfileViewModel: SharedViewModel by
        activityViewModels()

    private lateinit var settingsViewModel: SettingsViewModel

    private lateinit var loadingSpinner: ProgressBar

    private lateinit var settingsWebView: WebView

    /**
     * Set to false by the first onPageFinished, so the WebView is added to its holder once; later
     * page loads such as link clicks or redirects do not add it again.
     */
    private var initialLoad = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            settingsViewModel = SettingsDependencyProvider.getViewModel(this) as SettingsViewModel
        } catch (e: IllegalStateException) {
            // If no view model can be provided, finish the activity; no view is made then.
            activity?.finish()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returning null here means onViewCreated is not called, so the lateinit fields below are
        // never read without the view model.
        if (!::settingsViewModel.isInitialized) return null
        return inflater.inflate(R.layout.authtoolkit_settings_webview_holder, container, false)
    }

    override fun onDestroyView() {
        // Each view makes its own WebView, so the old one is released with its view.
        if (::settingsWebView.isInitialized) settingsWebView.destroy()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setSafePadding()

        loadingSpinner = requireView().findViewById(R.id.settings_loading_spinner)
        loadingSpinner.visibility = View.VISIBLE

        val toolbar: Toolbar = requireView().findViewById(R.id.settingsToolbar)
        toolbar.setNavigationIcon(R.drawable.authtoolkit_arrow_back_24)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        showSettingsView()

        // Set toolkit own back press handling callback
        onBackPressHandler {
            onBackPressed()
        }
    }

    private fun onBackPressed() {
        sharedProfileViewModel.backFromSettings()
    }

    private fun showSettingsView() {
        // Built in code rather than inflated, and kept detached until its first page finishes, so
        // only the spinner is visible while it loads.
        settingsWebView = WebView(requireContext())
        settingsWebView.settings.javaScriptEnabled = true
        settingsWebView.webViewClient = object : WebViewClient() {

            override fun onPageFinished(webView: WebView?, url: String?) {
                super.onPageFinished(webView, url)
                if (initialLoad) {
                    initialLoad = false
                    loadingSpinner.visibility = View.GONE
                    // view is null if the page finishes after the view is gone; the ?. calls then
                    // skip attaching the WebView.
                    val webviewHolder = view?.findViewById<ViewGroup>(R.id.settings_webview)
                    val params = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    // MATCH_PARENT in both directions makes the WebView fill the holder.
                    settingsWebView.layoutParams = params
                    webviewHolder?.addView(settingsWebView)
                }
            }
        }
        settingsWebView.loadUrl(settingsViewModel.baseUrl)
    }
}
