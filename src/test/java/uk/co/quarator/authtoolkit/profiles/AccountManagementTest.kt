/*
 * Drives the account management activity under Robolectric with `ProfilesFixture`'s dependencies
 * and its local server, which returns a profiles list naming only the account holder. The first
 * test follows a full path: the settings gear on the active row opens the settings fragment and
 * its web view, and back navigation returns to the manager. The second test checks that a failed
 * sign-out swaps the shared sign-out dialog for a new one. The third test checks that, with no
 * dependencies set, both the activity and the settings fragment close on their own. Dependencies
 * must be handed to the static providers before the activity is built.
 */
package uk.co.quarator.authtoolkit.profiles

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import uk.co.quarator.authtoolkit.profiles.domain.AccountManagementDependencyProvider
import uk.co.quarator.authtoolkit.profiles.domain.PerformSignOutResult
import uk.co.quarator.authtoolkit.profiles.domain.SettingsDependencyProvider
import uk.co.quarator.authtoolkit.profiles.domain.SignOutPerformer
import uk.co.quarator.authtoolkit.profiles.view.AccountManagementFragment
import uk.co.quarator.authtoolkit.profiles.view.SettingsFragment
import uk.co.quarator.authtoolkitlibrary.R

@RunWith(RobolectricTestRunner::class)
class AccountManagementTest {
    /**
     * A new fixture, with its own server and counters, is created for each test method because
     * JUnit builds a fresh instance per test.
     */
    private val fixture = ProfilesFixture()

    @After
    fun tearDown() = fixture.server.shutdown()

    @Test
    fun settingsGearOpensTheAccountSettingsPageAndBackRefreshesTheManager() {
        fixture.server.enqueue(MockResponse().setBody("""{"profileAdmin":{"displayName":"Sam"},"profiles":[]}"""))
        val dependencies = fixture.dependencies()
        // The manager and the settings screen read from separate providers, so both have to be set
        // before the activity is built.
        AccountManagementDependencyProvider.setDependenciesInternal(dependencies)
        SettingsDependencyProvider.setDependenciesInternal(dependencies)
        val activity = Robolectric.buildActivity(AccountManagementActivity::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.profile_selection_recycler)
        // The adapter shows two items even though "profiles" is empty.
        awaitMain { recycler.adapter?.itemCount == 2 }
        // A RecyclerView creates its child views only on layout, so this measure and layout make
        // row 0 exist for `getChildAt`.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 3000)

        // The account holder's row is the active one, so it carries the settings gear.
        recycler.getChildAt(0).findViewById<android.view.View>(R.id.settings_click_area).performClick()
        awaitMain { activity.supportFragmentManager.fragments.lastOrNull() is SettingsFragment }
        val settings = activity.supportFragmentManager.fragments.last()
        // Reads the fragment's private `settingsWebView` field by reflection to reach the web view
        // it loaded.
        val webView = SettingsFragment::class.java.getDeclaredField("settingsWebView").apply { isAccessible = true }.get(settings) as WebView
        assertEquals(dependencies.settingsUrl, shadowOf(webView).lastLoadedUrl)
        // Opening settings cleared the block-listed cookies exactly once.
        assertEquals(1, fixture.blockListedCookieClears)

        val toolbar = activity.findViewById<Toolbar>(R.id.settingsToolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        awaitMain { activity.supportFragmentManager.fragments.lastOrNull() is AccountManagementFragment }
        // Coming back to the manager ran exactly one `refreshToken` on the fixture's refresher.
        assertEquals(1, fixture.adminRefreshes)
    }

    /**
     * A depth-first search through the view tree that returns the first TextView whose text is
     * exactly equal to `text`, or null if none matches.
     */
    private fun View.withText(text: String): View? = if (this is TextView && this.text == text) this
        else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).withText(text) } }

    @Test
    fun aSignOutChoiceClosesTheSharedSignOutDialog() {
        fixture.server.enqueue(MockResponse().setBody("""{"profileAdmin":{"displayName":"Sam"},"profiles":[]}"""))
        // Reports Failure on every user-chosen sign-out, and does nothing on a forced one.
        val failing = object : SignOutPerformer {
            override fun performUserSelectedSignOut(callback: (PerformSignOutResult) -> Unit, isGlobalSignOut: Boolean) = callback(PerformSignOutResult.Failure)
            override fun performForcedSignOut(error: Throwable) {}
        }
        // Uses the fixture's dependencies, but with auto sign-in enabled and the failing performer
        // swapped in.
        AccountManagementDependencyProvider.setDependenciesInternal(fixture.dependencies().copy(isAutoSignInEnabled = true, signOutPerformer = failing))
        val activity = Robolectric.buildActivity(AccountManagementActivity::class.java).setup().get()
        awaitMain { activity.findViewById<RecyclerView>(R.id.profile_selection_recycler).adapter?.itemCount == 2 }
        activity.findViewById<View>(R.id.sign_out_footer).performClick()
        awaitMain { ShadowDialog.getLatestDialog()?.isShowing == true }
        val shared = ShadowDialog.getLatestDialog()

        shared.window!!.decorView.withText("Sign out of this app")!!.performClick()
        // The test waits until the latest dialog is a different object from the shared one, so a
        // new dialog has been shown after the sign-out failed.
        awaitMain { ShadowDialog.getLatestDialog() !== shared }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(shared.isShowing)
    }

    @Test
    fun withoutTheToolkitsDependenciesTheManagerAndSettingsClose() = withoutDependencies(AccountManagementDependencyProvider, SettingsDependencyProvider) {
        val activity = Robolectric.buildActivity(AccountManagementActivity::class.java).setup().get()
        // Settings is added by hand to check that it also closes the activity when it finds no
        // dependencies.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, SettingsFragment()).commitNow()
        assertTrue(activity.isFinishing)
    }
}
