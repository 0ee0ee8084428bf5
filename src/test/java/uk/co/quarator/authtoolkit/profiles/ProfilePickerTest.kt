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

@RunWith(RobolectricTestRunner::class)
class ProfilePickerTest {
    private val fixture = ProfilesFixture()
    private val profilesBody = """{"profileAdmin":{"displayName":"Sam","credential":"sam@example.com"},
        "profiles":[{"id":"c1","displayName":"Kid"}],"permissions":{"switch":true,"create":true}}"""

    @After
    fun tearDown() = fixture.server.shutdown()

    @Test
    fun pickerActivityListsTheAccountHolderThenChildrenThenAddChild() {
        fixture.server.enqueue(MockResponse().setBody(profilesBody))
        PickerDependencyProvider.setDependenciesInternal(fixture.dependencies())

        val activity = Robolectric.buildActivity(ProfilePickerActivity::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.profile_selection_recycler)
        awaitMain { recycler.adapter?.itemCount == 3 }
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 3000)

        val names = (0 until 3).map { recycler.getChildAt(it).findViewById<TextView>(R.id.moniker_only).text.toString() }
        assertEquals(listOf("Sam", "Kid", "Add child"), names)
        assertEquals("ckns_atkn=admin-access", fixture.server.takeRequest().getHeader("Cookie"))
    }

    @Test
    fun choosingAChildRefreshesIntoItAndStoresItAsActive() {
        fixture.server.enqueue(MockResponse().setBody(profilesBody))
        val viewModel = ProfilePickerViewModel(fixture.dependencies())
        viewModel.fetchData()
        awaitMain { viewModel.uiModelLiveData.value is ProfileSelectionUIModel.ShowList }

        viewModel.onProfileSelected("c1")
        awaitMain { viewModel.uiModelLiveData.value is ProfileSelectionUIModel.Finished }

        assertEquals(ProfileSelectionUIModel.Finished(AccountManagementOutcome.USER_SELECTED), viewModel.uiModelLiveData.value)
        assertEquals(ActiveProfileId("c1"), fixture.refreshedProfile)
        assertEquals(ActiveProfileId("c1"), ActiveProfileStorage(fixture.store).activeProfileIdResult.getValueOrThrow())
        assertEquals(1, fixture.activeUserChanges)
    }

    @Test
    fun switchingFromAProfileBackToTheAccountHolderNeedsTheAuthoriser() {
        ActiveProfileStorage(fixture.store).setActiveProfileIdForResult(ActiveProfileId("c1")).getValueOrThrow()
        var pending: AuthorisedAccountSwitchCallBack? = null
        val authoriser = object : AccountSwitchAuthoriser {
            override fun authoriseSwitch(callback: AuthorisedAccountSwitchCallBack) {
                pending = callback
            }
        }
        val viewModel = ProfilePickerViewModel(fixture.dependencies().copy(accountSwitchAuthoriser = authoriser))

        viewModel.onAdminUserSelected()
        assertEquals(ActiveProfileId("c1"), ActiveProfileStorage(fixture.store).activeProfileIdResult.getValueOrThrow())
        pending!!.authorised()
        awaitMain { viewModel.uiModelLiveData.value != null }

        assertEquals(null, ActiveProfileStorage(fixture.store).activeProfileIdResult.getValueOrThrow())
        assertEquals(ProfileSelectionUIModel.Finished(AccountManagementOutcome.USER_SELECTED), viewModel.uiModelLiveData.value)
        assertEquals(1, fixture.activeUserChanges)
    }

    @Test
    fun anAccountHolderUnder18IsNotShownThePicker() {
        val viewModel = ProfilePickerViewModel(fixture.dependencies(ageBracket = "u13"))
        viewModel.fetchData()
        awaitMain { viewModel.uiModelLiveData.value != null }

        assertEquals(ProfileSelectionUIModel.Finished(AccountManagementOutcome.NOT_SHOWN), viewModel.uiModelLiveData.value)
        assertEquals(0, fixture.server.requestCount)
    }

    @Test
    fun aServerErrorFallsBackToTheStoredAccountHolder() {
        fixture.server.enqueue(MockResponse().setResponseCode(500))
        val viewModel = ProfilePickerViewModel(fixture.dependencies())
        viewModel.fetchData()
        awaitMain { viewModel.uiModelLiveData.value is ProfileSelectionUIModel.ShowFallbackList }

        val items = (viewModel.uiModelLiveData.value as ProfileSelectionUIModel.ShowFallbackList).items
        assertEquals(listOf("Sam"), items.map { it.monikerText })
        assertTrue(items[0].isAdmin)
    }

    @Test
    fun managerSignsOutAtTheUsersRequest() {
        val viewModel = AccountManagementViewModel(fixture.dependencies())
        viewModel.requestSignOut(isGlobalSignOut = false)
        awaitMain { viewModel.uiModelLiveData.value != null }

        assertEquals(listOf("local"), fixture.signOuts)
        assertEquals(ProfileSelectionUIModel.Finished(AccountManagementOutcome.SIGNED_OUT), viewModel.uiModelLiveData.value)
    }
}
