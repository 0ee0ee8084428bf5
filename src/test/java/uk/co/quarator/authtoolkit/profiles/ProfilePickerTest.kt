/*
 * Covers the profile picker's view model in four situations: an age bracket that hides the picker,
 * a server failure that falls back to the account holder stored by `ProfilesFixture`, and a store
 * read error when the account holder is chosen. The fourth test checks that the picker activity
 * closes when its provider has no dependencies. Outcomes are read from `uiModelLiveData` after
 * polling the main looper.
 */
package uk.co.quarator.authtoolkit.profiles

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uk.co.quarator.authtoolkit.profiles.domain.AccountManagementOutcome
import uk.co.quarator.authtoolkit.profiles.domain.ActiveProfileId
import uk.co.quarator.authtoolkit.profiles.domain.PickerDependencyProvider
import uk.co.quarator.authtoolkit.profiles.storage.ActiveProfileStorage
import uk.co.quarator.authtoolkit.profiles.view.AccountManagementViewModel
import uk.co.quarator.authtoolkit.profiles.view.ProfilePickerViewModel
import uk.co.quarator.authtoolkit.profiles.view.ProfileSelectionUIModel
import uk.co.quarator.authtoolkitlibrary.R
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStore
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStoreException

@RunWith(RobolectricTestRunner::class)
class ProfilePickerTest {
    private val fixture = ProfilesFixture()
    private val profilesBody = """{"profileAdmin":{"displayName":"Sam","credential":"sam@example.com"},
        "profiles":[{"id":"c1","displayName":"Kid"}],"permissions":{"switch":true,"create":true}}"""

    @After
    fun tearDown() = fixture.server.shutdown()

    @Test
    fun anAccountHolderUnder18IsNotShownThePicker() {
        // Passes "u13" in place of the fixture's default "o18".
        val viewModel = ProfilePickerViewModel(fixture.dependencies(ageBracket = "u13"))
        viewModel.fetchData()
        awaitMain { viewModel.uiModelLiveData.value != null }

        assertEquals(ProfileSelectionUIModel.Finished(AccountManagementOutcome.NOT_SHOWN), viewModel.uiModelLiveData.value)
        // The picker finishes as NOT_SHOWN before any profiles request is sent.
        assertEquals(0, fixture.server.requestCount)
    }

    @Test
    fun aServerErrorFallsBackToTheStoredAccountHolder() {
        fixture.server.enqueue(MockResponse().setResponseCode(500))
        val viewModel = ProfilePickerViewModel(fixture.dependencies())
        viewModel.fetchData()
        awaitMain { viewModel.uiModelLiveData.value is ProfileSelectionUIModel.ShowFallbackList }

        val items = (viewModel.uiModelLiveData.value as ProfileSelectionUIModel.ShowFallbackList).items
        // The fallback list is built from the account holder stored in the fixture's `init`, so
        // "Sam" is its only row.
        assertEquals(listOf("Sam"), items.map { it.monikerText })
        assertTrue(items[0].isAdmin)
    }

    @Test
    fun choosingTheAccountHolderWhenTheActiveProfileCannotBeReadSignsOut() {
        // Hands every call to the fixture's store except `retrieveObjectForClass`, which always
        // throws.
        val unreadable = object : SimpleStore by fixture.store {
            override fun <T> retrieveObjectForClass(key: String?, classOfT: Class<T>?): T = throw SimpleStoreException("unreadable")
        }
        val viewModel = ProfilePickerViewModel(fixture.dependencies().copy(simpleStore = unreadable))
        viewModel.onAdminUserSelected()
        awaitMain { viewModel.uiModelLiveData.value != null }

        assertEquals(ProfileSelectionUIModel.Finished(AccountManagementOutcome.SIGNED_OUT), viewModel.uiModelLiveData.value)
        // The failed read led to a forced sign-out, not a user-chosen one.
        assertEquals(listOf("forced"), fixture.signOuts)
    }

    @Test
    fun withoutTheToolkitsDependenciesThePickerCloses() = withoutDependencies(PickerDependencyProvider) {
        assertTrue(Robolectric.buildActivity(ProfilePickerActivity::class.java).setup().get().isFinishing)
    }
}
