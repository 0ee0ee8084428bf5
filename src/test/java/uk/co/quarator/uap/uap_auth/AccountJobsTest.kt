/*
 * Drives account management, its settings page and the auto sign-in offer through real screens
 * against a local sign-in server. Each test starts the app, sometimes after editing the server's
 * seed JSON, signs in on the native screen, and then presses labels through ScreenDriver. It
 * relies on start, screen, event and user to launch the app, reach a screen, wait for a page event
 * and read the signed-in user. Event checks use the harness's evaluated size taken before the
 * action that causes them, so only later events count.
 */
package uk.co.quarator.uap.uap_auth

import android.webkit.CookieManager
import android.webkit.WebView
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.quarator.authtoolkit.profiles.view.SettingsFragment
import uk.co.quarator.cbeebiesgoexplore.ScreenDriver

/**
 * The account jobs from the page against the sign-in service's stand-in, as a user does them: switching profiles in
 * account management, its settings page, the back key on it, and the auto sign-in offer after a sign-in.
 */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest : StandInRun() {
    /**
     * Created on first use, which in every test comes after start has made the harness and
     * screens.
     */
    private val driver by lazy { ScreenDriver(harness, screens) }

    /**
     * Waits up to 30 seconds for text on the top screen and returns that screen's description.
     */
    private fun awaitText(text: String): String = driver.await(text, 30_000)

    /** Signs the parent in on the native screen and keeps the account holder in the profile picker that follows. */
    private fun signInAsTheParent() {
        event("onSignedIn", signInOnTheNativeScreen("parent@example.com", "correct horse"))
        screen("ProfilePickerActivity")
        awaitText("Kit")
        driver.press("Sam Parent")
        // Choosing the account holder closes the picker, leaving no native screen on top.
        assertTrue(eventually { screens.top() == null })
    }

    /**
     * Opens account management and waits until shown appears, since label may be a view id whose
     * text differs. It then presses label and returns the evaluated size from just before the
     * press, for awaiting the event the press causes.
     */
    private fun manageAndPress(label: String, shown: String = label): Int {
        harness.call("UapAuth", "showAccountManagement", "{}")
        screen("AccountManagementActivity")
        awaitText(shown)
        // also captures the size before the press runs, so the returned index comes before any
        // event the press causes.
        return harness.evaluated.size.also { driver.press(label) }
    }

    private fun settingsPage(): SettingsFragment {
        val manager = (screen("AccountManagementActivity") as androidx.fragment.app.FragmentActivity).supportFragmentManager
        // The settings fragment is added after the press, so the last fragment is polled until it
        // is the settings page.
        assertTrue(eventually { manager.fragments.lastOrNull() is SettingsFragment })
        return manager.fragments.last() as SettingsFragment
    }

    /** Answers the PIN lock with the code it shows in words. */
    private fun answerThePin() {
        val lock = screen("SafetyLockActivity") as SafetyLockActivity
        // The dialog shows the code as number words joined by ' - '. Each word's index in digits
        // gives its digit, so 'four - one - nine - two' becomes 4192, typed from pin1.
        val words = (lock.supportFragmentManager.findFragmentByTag("safety_lock") as AuthorisationDialogFragment)
            .requireView().findViewById<android.widget.TextView>(R.id.four_digit_code).text.split(" - ")
        val digits = listOf("zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine")
        driver.type("pin1", words.joinToString("") { digits.indexOf(it).toString() })
    }

    @Test
    fun accountManagementSwitchesToAChildBackToTheAccountHolderAndToAnotherChild() {
        // Adds a second child profile to the first seeded user before the app starts.
        start {
            it.getAsJsonArray("users")[0].asJsonObject.getAsJsonArray("profiles")
                .add(JsonParser.parseString("""{"id":"user-1-p2","displayName":"Ash","ageBracket":"u13","hasLinkToParent":true}"""))
        }
        signInAsTheParent()

        event("onSignInUserChanged", manageAndPress("Kit"))
        assertEquals("Kit", user().getString("displayName"))
        // Switching from a child back to the account holder is guarded by the PIN lock, so the
        // switch event comes only after answerThePin.
        var from = manageAndPress("Sam Parent")
        answerThePin()
        event("onProfilesSwitched", from)
        assertEquals("ACCOUNT", user().getString("userType"))
        from = manageAndPress("Ash")

        // each refresh into a profile sends the account's refresh token, which stays valid
        event("onProfilesSwitched", from)
        assertEquals("Ash" to "PROFILE", user().getString("displayName") to user().getString("userType"))
    }

    @Test
    fun theSettingsPageNamesTheSignedInAccountUntilSignOut() {
        start()
        signInAsTheParent()
        manageAndPress("settings_click_area", "Add child")
        // Reads the private settingsWebView field by reflection and takes the URL it last loaded.
        val url = (SettingsFragment::class.java.getDeclaredField("settingsWebView").apply { isAccessible = true }.get(settingsPage()) as WebView)
            .let { shadowOf(it).lastLoadedUrl }
        // the page as the WebView fetches it: with the cookie store's Cookie header for its URL
        fun page(): String = (URL(url.replace("https://" + URL(url).host, standIn.url())).openConnection() as HttpURLConnection).run {
            CookieManager.getInstance().getCookie(url)?.let { setRequestProperty("Cookie", it) }
            inputStream.readBytes().decodeToString()
        }
        // While the account is signed in, the cookie store holds an access-token cookie for the
        // settings URL.
        assertTrue(CookieManager.getInstance().getCookie(url).contains("ckns_atkn="))
        assertTrue(page().contains("Sam Parent"))

        val from = harness.evaluated.size
        harness.call("UapAuth", "signOut", "{}")
        event("onSignedOut", from)
        // the sign-out request goes out without waiting for its answer, which clears the cookie when it lands
        assertTrue(eventually { !CookieManager.getInstance().getCookie(url).orEmpty().matches(Regex(".*ckns_atkn=[^;].*")) })
        // Once the cookie is empty, the fetched page no longer names the account.
        assertTrue(page().contains("Signed out"))
    }

    @Test
    fun theBackKeyLeavesTheSettingsPageThenCancelsAccountManagement() {
        start()
        signInAsTheParent()
        manageAndPress("settings_click_area", "Add child")
        settingsPage()

        // The first back press pops the settings page to the account list. The second cancels
        // account management, sends the cancel event and leaves no native screen.
        driver.back()
        awaitText("Switch user")
        val from = harness.evaluated.size
        driver.back()

        event("onProfilesSwitchCancelled", from)
        assertTrue(screens.top() == null)
    }

    @Test
    fun theAutoSignInOfferSharesTheSignInWhenTurnedOn() {
        // Lists this app's id for auto sign-in in the server config, so the offer appears after
        // sign-in.
        start { it.getAsJsonObject("config").add("autoSignInEnabledApps", JsonParser.parseString("[\"app-android\"]")) }
        signInOnTheNativeScreen("teen@example.com", "battery staple")
        assertTrue(awaitText("Sign in automatically?").contains("Turn on"))

        driver.press("Turn on")

        // another app's query of the shared-login provider
        fun shared() = RuntimeEnvironment.getApplication().contentResolver
            .query(android.net.Uri.parse("content://uk.co.quarator.cbeebiesgoexplore/contentProvider"), null, null, null, null)!!
            .use { if (it.moveToLast()) it.getString(it.getColumnIndexOrThrow("refreshToken")) else null }
        eventually(10_000) { shared() != null }
        // The newest row's refreshToken column holds JSON that records the option the user chose.
        assertTrue(shared()!!.contains("\"autoSignInOption\":\"ENABLE\""))
    }
}
