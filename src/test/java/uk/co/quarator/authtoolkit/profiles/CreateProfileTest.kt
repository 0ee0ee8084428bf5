/*
 * Tests profile creation through `CreateProfileViewModel` and `AgeValidator`, using the fixture's
 * server to stand in for the create endpoint. Name and date-of-birth checks run locally and must
 * stop before any request is made. Server replies are mapped to error events: a validation body, a
 * bare 500, and no connection at all. After each reply the test checks that loading has ended.
 * Results arrive on the main looper, so each test polls `errorEventLiveData` with `awaitMain`.
 */
package uk.co.quarator.authtoolkit.profiles

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import uk.co.quarator.authtoolkit.profiles.domain.ActiveProfileId
import uk.co.quarator.authtoolkit.profiles.domain.AgeValidator
import uk.co.quarator.authtoolkit.profiles.domain.CreateProfileDependencyProvider
import uk.co.quarator.authtoolkit.profiles.domain.PickerDependencyProvider
import uk.co.quarator.authtoolkit.profiles.view.CreateProfileErrorEvent
import uk.co.quarator.authtoolkit.profiles.view.CreateProfileViewModel
import uk.co.quarator.authtoolkitlibrary.R

@RunWith(RobolectricTestRunner::class)
class CreateProfileTest {
    private val fixture = ProfilesFixture()
    /**
     * Built once per test method, so error events from earlier steps in the same test are still
     * visible.
     */
    private val viewModel = CreateProfileViewModel(fixture.dependencies())
    /**
     * Computed from the current date, so the child is always five years old when the test runs.
     */
    private val fiveYearsAgo = Calendar.getInstance().apply { add(Calendar.YEAR, -5) }

    @After
    fun tearDown() = fixture.server.shutdown()

    private fun setFiveYearOld() =
        viewModel.onDateSet(fiveYearsAgo.get(Calendar.YEAR), fiveYearsAgo.get(Calendar.MONTH), fiveYearsAgo.get(Calendar.DAY_OF_MONTH))

    @Test
    fun localChecksStopTheRequest() {
        viewModel.createProfile("")
        // An empty display name is rejected before the date of birth is checked.
        assertEquals(CreateProfileErrorEvent.DisplayNameEmptyError, viewModel.errorEventLiveData.value)
        viewModel.createProfile("Kid")
        assertEquals(CreateProfileErrorEvent.DateOfBirthEmptyError, viewModel.errorEventLiveData.value)
        // Month 0 is January, so this sets 1 January 2000. The date alone raises the too-old
        // error, without calling `createProfile`.
        viewModel.onDateSet(2000, 0, 1)
        assertEquals(CreateProfileErrorEvent.DateOfBirthTooOldError, viewModel.errorEventLiveData.value)
        // None of the three checks above sent anything to the server.
        assertEquals(0, fixture.server.requestCount)
    }

    @Test
    fun serverValidationOfTheNameIsShownWithItsReason() {
        fixture.server.enqueue(MockResponse().setResponseCode(400)
            .setBody("""{"error":"invalid","validation":[{"field":"displayName","reason":"Name too long"}]}"""))
        setFiveYearOld()
        viewModel.createProfile("Kid")
        awaitMain { viewModel.errorEventLiveData.value is CreateProfileErrorEvent.DisplayNameValidationError }

        // The reason comes from the "validation" entry whose field is "displayName".
        assertEquals(CreateProfileErrorEvent.DisplayNameValidationError("Name too long"), viewModel.errorEventLiveData.value)
        assertFalse(viewModel.isLoading)
    }

    @Test
    fun aServerErrorWithoutABodyOrOfflineEndsTheLoading() {
        fixture.server.enqueue(MockResponse().setResponseCode(500))
        setFiveYearOld()
        viewModel.createProfile("Kid")
        awaitMain { viewModel.errorEventLiveData.value != null }

        // A 500 with no body maps to UnrecoverableFailure rather than a server failure.
        assertEquals(CreateProfileErrorEvent.UnrecoverableFailure, viewModel.errorEventLiveData.value)
        assertFalse(viewModel.isLoading)

        // Offline: no response at all is a server failure with the client's message.
        fixture.server.shutdown()
        viewModel.createProfile("Kid")
        awaitMain { viewModel.errorEventLiveData.value is CreateProfileErrorEvent.ServerFailureError }
        assertFalse(viewModel.isLoading)
    }

    @Test
    fun underThirteenEndsOnTheThirteenthBirthday() {
        val birthday = Calendar.getInstance().apply { add(Calendar.YEAR, -13) }
        // Exactly thirteen years before today counts as thirteen, not under thirteen.
        assertFalse(AgeValidator.isUnderThirteen(birthday.time))
        birthday.add(Calendar.DAY_OF_MONTH, 1)
        // One day later than that is still under thirteen.
        assertTrue(AgeValidator.isUnderThirteen(birthday.time))
    }
}
