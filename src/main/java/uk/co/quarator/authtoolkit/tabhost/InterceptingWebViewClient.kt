/*
 * Any URL beginning with redirectUrl is kept from loading and passed to the callback, while every
 * other URL loads as usual. Both shouldOverrideUrlLoading overloads go through intercept, so the
 * older and newer WebView call paths act alike.
 */
package uk.co.quarator.authtoolkit.tabhost

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

interface WebViewRedirectCallback {
    fun onInterceptedWebViewUrl(url: String)
}

/**
 * Lets the web view load sign-in pages, and stops at the redirect URL, handing it to the callback
 * instead.
 */
class InterceptingWebViewClient(private val redirectUrl: String) : WebViewClient() {
    private var callback: WebViewRedirectCallback? = null

    fun setCallback(callback: WebViewRedirectCallback?) {
        this.callback = callback
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        intercept(request.url.toString())

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = intercept(url)

    private fun intercept(url: String): Boolean {
        if (!url.startsWith(redirectUrl)) return false
        // The load is cancelled even when no callback is set, so a redirect that arrives before
        // setCallback is dropped.
        callback?.onInterceptedWebViewUrl(url)
        return true
    }
}
