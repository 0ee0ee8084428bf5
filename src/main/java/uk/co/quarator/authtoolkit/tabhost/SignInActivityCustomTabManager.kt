/*
 * Starts SignInActivity with the browser package under the "pkg" extra. FLAG_ACTIVITY_NEW_TASK is
 * set because Android requires it when startActivity is called from a context that is not an
 * activity.
 */
package uk.co.quarator.authtoolkit.tabhost

import android.content.Context
import android.content.Intent
import uk.co.quarator.authtoolkit.tabhost.interfaces.CustomTabManager

/**
 * Starts the custom tab host, telling it which browser package shows the tab.
 */
internal class SignInActivityCustomTabManager(private val context: Context) : CustomTabManager {
    override fun launchCustomTab(packageName: String) {
        context.startActivity(
            Intent(context, SignInActivity::class.java)
                .putExtra("pkg", packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
