/*
 * Base for tests that run the app against a SignInStandIn. start() builds it from the default data
 * after the test's edit, empties the auth event dispatcher's listener lists, then makes the
 * harness and screens and registers the page for six UapAuth events; stop() tears both down after
 * each test. Tests act through signInOnTheNativeScreen and read results with event, user and
 * signedIn, waiting with eventually and screen. Results are found by position: take
 * harness.evaluated.size before an action and pass it to event, which searches only what was
 * evaluated from there on.
 */
package uk.co.quarator.uap.uap_auth

import android.app.Activity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import uk.co.quarator.cbeebiesgoexplore.BridgeHarness
import uk.co.quarator.cbeebiesgoexplore.Screens
import uk.co.quarator.iDAuth.AuthorizationEventDispatcherSingleton
import uk.co.quarator.standin.SignInStandIn

/**
 * A run of the app against the sign-in service's stand-in: MainActivity with the page listening to the UapAuth
 * events, the screens the app starts, and the user's steps.
 */
abstract class StandInRun {
    protected lateinit var standIn: SignInStandIn
    protected lateinit var harness: BridgeHarness
    protected lateinit var screens: Screens

    protected fun start(edit: (JsonObject) -> Unit = {}) {
        val data = JsonParser.parseString(Files.readString(SignInStandIn.DEFAULT_DATA)).asJsonObject.also(edit)
        standIn = SignInStandIn(data).apply { start(0); pointHosts() }
        // One process per start: the event dispatcher keeps the listeners of an earlier start
        for (field in listOf("listeners", "internalListeners")) {
            // getDeclaredField sees only fields declared on the dispatcher's own class, so both
            // names must match it exactly; this clearing has to come before the addListener posts
            // below or it would drop them too.
            val dispatcher = AuthorizationEventDispatcherSingleton.getInstance()
            (dispatcher.javaClass.getDeclaredField(field).apply { isAccessible = true }.get(dispatcher) as MutableList<*>).clear()
        }
        harness = BridgeHarness()
        screens = Screens(harness)
        // Each listener's callback id is its own event name, which is the text event(name, from)
        // waits for.
        for (event in listOf("onSignedIn", "onSignInFailed", "onSignedOut", "onSignInUserChanged", "onProfilesSwitched", "onProfilesSwitchCancelled")) {
            harness.post(BridgeHarness.message(event, "UapAuth", "addListener", """{"eventName":"$event"}"""))
        }
    }

    @After
    fun stop() {
        // @After runs even when a test fails, but if start() was never called the lateinit harness
        // throws here.
        harness.controller.pause().stop().destroy()
        standIn.stop()
    }

    protected fun event(name: String, from: Int): JSONObject =
        BridgeHarness.result(harness.await("\"callbackId\":\"$name\"", from, 30_000) ?: throw AssertionError("no $name event; requests ${standIn.requests}"))

    /** Runs the screens until the check holds, for up to timeoutMs; returns the check. */
    protected fun eventually(timeoutMs: Long = 30_000, check: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        // The check runs once more after the deadline, so a result reached in the last settle
        // still counts; it may run several times, so it must not change anything.
        while (!check() && System.currentTimeMillis() < deadline) screens.settle(100)
        return check()
    }

    protected fun screen(name: String): Activity {
        eventually(60_000) { screens.top()?.javaClass?.simpleName == name }
        // eventually's result is ignored: this assert is what fails, naming the expected and
        // actual screens, and a null top() throws first.
        return screens.top()!!.also { assertEquals(name, it.javaClass.simpleName) }
    }

    protected fun signInOnTheNativeScreen(username: String, password: String): Int {
        harness.call("UapAuth", "startSignIn", "{}")
        screen("NativeSignInActivity")
        screens.type("Email or username", username)
        screens.type("Password", password)
        // Taken after typing and before the press, so event(name, from) sees only callbacks that
        // follow the sign-in.
        val from = harness.evaluated.size
        screens.press("Sign in")
        return from
    }

    protected fun user() = BridgeHarness.result(harness.call("UapAuth", "signedInUser", "{}")).getJSONObject("data")

    /**
     * Reads data.value from the reply, the same shape UapAuthPluginTest checks.
     */
    protected fun signedIn() = BridgeHarness.result(harness.call("UapAuth", "isUserSignedIn", "{}")).getJSONObject("data").getBoolean("value")
}
