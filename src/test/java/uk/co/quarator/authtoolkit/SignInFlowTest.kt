/*
 * Tests the sign-in pieces on their own: SignInViewModel turning a redirect deep link into an
 * exchange and a UI model, CustomTabHostPresenter across resumes, InterceptingWebViewClient
 * matching the redirect URL, and AndroidIdctaConfigRepo fetching and keeping its config. Callback
 * logs each call as a string, so the tests compare the exact calls and their order.
 */
package uk.co.quarator.authtoolkit

import android.os.Looper
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.quarator.authtoolkit.domain.AuthResponse
import uk.co.quarator.authtoolkit.domain.DeepLinkUri
import uk.co.quarator.authtoolkit.idctaConfig.AndroidIdctaConfigRepo
import uk.co.quarator.authtoolkit.idctaConfig.AndroidIdctaConfigStore
import uk.co.quarator.authtoolkit.startup.interfaces.SignInCallBack
import uk.co.quarator.authtoolkit.tabhost.CCTSignInModel
import uk.co.quarator.authtoolkit.tabhost.CustomTabHostPresenter
import uk.co.quarator.authtoolkit.tabhost.InterceptingWebViewClient
import uk.co.quarator.authtoolkit.tabhost.SignInViewModel
import uk.co.quarator.authtoolkit.tabhost.WebViewRedirectCallback
import uk.co.quarator.authtoolkit.tabhost.interfaces.CustomTabManager
import uk.co.quarator.authtoolkitshared.AutoSignInOption
import uk.co.quarator.httpclient.bbchttpclient.okclient.OkHttpClientBuilder
import uk.co.quarator.iDAuth.V5AuthConfig

@RunWith(RobolectricTestRunner::class)
class SignInFlowTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * exchange returns the result given at construction and logs the code and marketing opt-in it
     * received; the other calls log one word each.
     */
    private class Callback(private val exchanged: Result<Boolean>) : SignInCallBack {
        val events = mutableListOf<String>()
        override suspend fun exchange(authResponse: AuthResponse) = exchanged.also { events += "exchange ${authResponse.code} ${authResponse.marketingOptIn}" }
        override fun onSuccess(authResponse: AuthResponse, autoSignInOptInChoice: AutoSignInOption?, autoSignInOptionText: String?) {
            events += "success"
        }
        override fun onFailure() {
            events += "failure"
        }
        override fun onCancel() {
            events += "cancel"
        }
    }

    /**
     * Each redirect gets a new view model. Draining the main looper lets the work posted there
     * finish before the UI model is read, which is null if none was posted.
     */
    private fun redirect(callback: Callback, url: String): CCTSignInModel? {
        val viewModel = SignInViewModel(true, callback, "https://idp.example/signin", null, true, AutoSignInOption.NOT_NOW)
        viewModel.handleDeepLinkUri(DeepLinkUri(url))
        shadowOf(Looper.getMainLooper()).idle()
        return viewModel.uiModelLiveData.value
    }

    @Test
    fun customTabRedirectIsExchangedAndAFailureIsReported() {
        val ok = Callback(Result.success(true))
        // A redirect carrying a code is exchanged, and a successful exchange ends in
        // NEVER_SHOW_CREDENTIALS_PROMPT with no "success" logged so far.
        assertEquals(CCTSignInModel.NEVER_SHOW_CREDENTIALS_PROMPT, redirect(ok, "https://app.example/cb?code=c1&marketingOptIn=on"))
        assertEquals(listOf("exchange c1 on"), ok.events)

        val refused = Callback(Result.failure(Exception("refused")))
        assertEquals(CCTSignInModel.FINISH_POST_FAILURE, redirect(refused, "https://app.example/cb?code=c2"))
        // With no marketingOptIn parameter the opt-in reads as null, and a failed exchange is
        // reported as a failure.
        assertEquals(listOf("exchange c2 null", "failure"), refused.events)

        val noCode = Callback(Result.success(true))
        // Without a code no exchange is attempted and the failure is reported straight away.
        assertEquals(CCTSignInModel.FINISH_POST_FAILURE, redirect(noCode, "https://app.example/cb?error=denied"))
        assertEquals(listOf("failure"), noCode.events)
    }

    @Test
    fun returningToTheNeverOptionPromptIsNoCancel() {
        val events = mutableListOf<String>()
        val presenter = CustomTabHostPresenter(object : CustomTabManager {
            override fun launchCustomTab(packageName: String) {}
        })
        presenter.launch("com.browser.example", { _, _, _ -> events += "success" }, { events += "failure" }, { events += "cancel" })
        presenter.viewDidResume(null) // the host starts
        presenter.relaunched() // the redirect comes back
        presenter.viewDidResume(null)
        presenter.viewDidResume(CCTSignInModel.NEVER_SHOW_CREDENTIALS_PROMPT) // back from the background behind the prompt
        // Clears the presenter held in a static field so it does not carry over into other tests.
        CustomTabHostPresenter.presenter = null
        // None of the sequence above counts as a success, a failure or a cancel.
        assertEquals(emptyList<String>(), events)
    }

    @Test
    fun webViewStopsAtTheRedirectOnly() {
        val intercepted = mutableListOf<String>()
        // Any URL that starts with this redirect URL, query included, is intercepted.
        val client = InterceptingWebViewClient("https://app.example/cb")
        client.setCallback(object : WebViewRedirectCallback {
            override fun onInterceptedWebViewUrl(url: String) {
                intercepted += url
            }
        })
        @Suppress("DEPRECATION")
        assertFalse(client.shouldOverrideUrlLoading(WebView(context), "https://idp.example/signin"))
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(WebView(context), "https://app.example/cb?code=c1"))
        assertEquals(listOf("https://app.example/cb?code=c1"), intercepted)
    }

    @Test
    fun idctaConfigIsFetchedKeptAcrossRestartsAndOtherwiseTheBuiltInOne() {
        val server = MockWebServer()
        // Only one response is queued, so the test makes only one fetch.
        server.enqueue(MockResponse().setBody("""{"nma":{"refreshUrl":"https://idp.example/tokens"},"flagpoles":{"signIn":"RED"}}"""))
        val config = V5AuthConfig("https://app.example/cb", "app-client", "origin", server.url("/idcta").toString(), "ctx", false, false)
        val http = OkHttpClientBuilder(context).withCookieStorage(SetOnlyCookieStorage()).build()
        val storage = AndroidStorage(context, AndroidStorage.SharedPreferenceName.IDCTA_CONFIG_REPO_SHARED_PREFS_NAME)
        val first = AndroidIdctaConfigRepo(AndroidIdctaConfigStore(storage), http, config)
        // Before any fetch the repo gives its built-in values: signIn GREEN and the default
        // refresh URL.
        assertEquals(FlagpoleState.GREEN, first.getLastKnownFlagpoles().signIn)
        assertEquals("https://session.idp.co.uk.example/session/tokens", first.lastKnownNmaEndpoints.refreshUrl)

        // The fetch is synchronous and stores the response in the SharedPreferences file shared
        // with the next repo.
        first.blockingRequestIdctaConfig()
        // A second repo on the same storage stands for a restart and reads what the first one
        // stored.
        val restarted = AndroidIdctaConfigRepo(AndroidIdctaConfigStore(storage), http, config)
        assertEquals(FlagpoleState.RED, restarted.getLastKnownFlagpoles().signIn)
        assertEquals("https://idp.example/tokens", restarted.lastKnownNmaEndpoints.refreshUrl)
        // The response has no federated endpoints, so the built-in sign-in endpoint stays.
        assertEquals("https://account.idp.com.example/signin/federated", restarted.lastKnownFederatedEndpoints.signInEndpoint)
        server.shutdown()
    }
}
