/*
 * Seeds the toolkit's stored remote config, registers the page for onSignedOut with callback id
 * signedOut, calls signOut, and checks that the callback is evaluated and that isUserSignedIn then
 * reports false.
 */
package uk.co.quarator.uap.uap_auth

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.quarator.cbeebiesgoexplore.BridgeHarness

/**
 * The UapAuth plugin as the page reaches it through the bridge, on a launch after one that
 * fetched the toolkit's remote config: the toolkit starts from assets/config.json and a sign-out
 * comes back to the page as onSignedOut.
 */
@RunWith(RobolectricTestRunner::class)
class UapAuthPluginTest {

    @Test
    fun aSignOutFromThePageComesBackAsOnSignedOut() {
        // commit() writes synchronously, so the stored config is in place before BridgeHarness
        // starts the app and its toolkit.
        RuntimeEnvironment.getApplication().getSharedPreferences("authtoolkit_config_repo", Context.MODE_PRIVATE).edit()
            .putString("REMOTE_CONFIG_VERSION", "25.9.0").putString("REMOTE_CONFIG", """{"scope":"openid"}""").commit()
        val harness = BridgeHarness()
        harness.post(BridgeHarness.message("signedOut", "UapAuth", "addListener", """{"eventName":"onSignedOut"}"""))
        // Marks where the signOut's effects begin, so the await below ignores anything evaluated
        // earlier.
        val from = harness.evaluated.size

        harness.call("UapAuth", "signOut", "{}")

        assertNotNull(harness.await("\"callbackId\":\"signedOut\"", from, 30_000))
        val signedIn = BridgeHarness.result(harness.call("UapAuth", "isUserSignedIn", "{}"))
        assertEquals(false, signedIn.getJSONObject("data").getBoolean("value"))
        harness.controller.pause().stop().destroy() // resets the toolkit, as a new process has it
    }
}
