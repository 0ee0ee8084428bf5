/*
 * Shows a full-size WebView that loads the given url, with a navigation bar whose click pops the
 * back stack and clears the optional model's error state.
 */
package uk.co.quarator.authtoolkitnativeauthui.ui

import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import uk.co.quarator.authtoolkitnativeauthui.NativeSignInViewModel
import uk.co.quarator.authtoolkitnativeauthui.ui.navigation.NavigationBar

@Composable
fun WebViewUi(
    navController: NavController,
    model: NativeSignInViewModel? = null,
    url: String,
) {
    AndroidView(
        factory = { context -> WebView(context) },
        modifier = Modifier.fillMaxSize(),
        update = { webView ->
            webView.loadUrl(url)
        },
    )
    NavigationBar(
        true,
        onclick = {
            navController.popBackStack()
            model?.clearErrorState()
        },
    )
}
