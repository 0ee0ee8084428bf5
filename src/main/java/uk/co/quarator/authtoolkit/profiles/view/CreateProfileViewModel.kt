/*
 * Runs the create-profile screen: it stores a date of birth picked by the user, checks the display
 * name and that date, sends the create request through RemoteProfilesCreator and, when that
 * succeeds, activates the new profile with ActivateProfilePerformer. The view model passes itself
 * as listener to both helpers, so their outcomes come back through the override callbacks at the
 * end of the class. Results reach the screen through two LiveData streams: uiModelLiveData for
 * display states and errorEventLiveData for errors. User-driven paths set values directly, while
 * the callbacks use postValue, which may be called off the main thread. The stat reporter is built
 * lazily, on its first use in init.
 */
package uk.co.quarator.authtoolkit.profiles.view

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.time.LocalDate
import java.util.Calendar
import uk.co.quarator.authtoolkit.profiles.ActivateProfileListener
import uk.co.quarator.authtoolkit.profiles.ActivateProfilePerformer
import uk.co.quarator.authtoolkit.profiles.DateFormatter
import uk.co.quarator.authtoolkit.profiles.domain.AgeValidator
import uk.co.quarator.authtoolkit.profiles.domain.ProfileDependencies
import uk.co.quarator.authtoolkit.profiles.listeners.CreateProfileRequestListener
import uk.co.quarator.authtoolkit.profiles.network.CreateProfileError
import uk.co.quarator.authtoolkit.profiles.network.CreateProfileError.CouldNotCreateProfileError
import uk.co.quarator.authtoolkit.profiles.network.CreateProfileError.CouldNotCreateRequestError
import uk.co.quarator.authtoolkit.profiles.network.CreateProfileError.DateOfBirthValidationFailed
import uk.co.quarator.authtoolkit.profiles.network.CreateProfileError.DisplayNameValidationFailed
import uk.co.quarator.authtoolkit.profiles.network.CreateProfileError.JsonParseError
import uk.co.quarator.authtoolkit.profiles.network.RemoteProfilesCreator
import uk.co.quarator.authtoolkit.profiles.storage.ActiveProfileStorage
import uk.co.quarator.authtoolkit.profiles.view.CreateProfileErrorEvent.DateOfBirthEmptyError
import uk.co.quarator.authtoolkit.profiles.view.CreateProfileErrorEvent.DateOfBirthTooOldError
import uk.co.quarator.authtoolkit.profiles.view.CreateProfileErrorEvent.DateOfBirthValidationError
import uk.co.quarator.authtoolkit.profiles.view.CreateProfileErrorEvent.DisplayNameEmptyError
import uk.co.quarator.authtoolkit.profiles.view.CreateProfileErrorEvent.DisplayNameValidationError
import uk.co.quarator.authtoolkit.profiles.view.CreateProfileErrorEvent.ServerFailureError
import uk.co.quarator.authtoolkit.profiles.view.CreateProfileErrorEvent.UnrecoverableFailure
import uk.co.quarator.authtoolkit.profiles.view.CreateProfileUIModel.ClearDobError
import uk.co.quarator.authtoolkit.profiles.view.CreateProfileUIModel.ShowConfirm
import uk.co.quarator.authtoolkit.profiles.view.CreateProfileUIModel.ShowLoading
import uk.co.quarator.authtoolkit.profiles.view.CreateProfileUIModel.UpdateDobDisplay
import uk.co.quarator.iDAuth.StorageException

internal class CreateProfileViewModel(
    dependencies: ProfileDependencies
) : ViewModel(),
    CreateProfileRequestListener,
    ActivateProfileListener {

    private val baseUrl = dependencies.profilesCreateUrl
    private val httpClient = dependencies.httpClient
    private val cookieClearer = dependencies.cookieClearer
    private val simpleStore = dependencies.simpleStore
    private val tokenRefresher = dependencies.profileTokenRefresher
    /**
     * Activation storage wraps the same simple store that the profile creator receives.
     */
    private val activeProfileStorage = ActiveProfileStorage(dependencies.simpleStore)
    private val sendEvent = dependencies.sendEvent
    private val activateCampaign = dependencies.activateCampaign

    /**
     * Built with this view model as its request listener, so onCreateProfileSuccess and
     * onCreateProfileFailure receive its results.
     */
    private val profileCreator: RemoteProfilesCreator = RemoteProfilesCreator(
        this,
        httpClient,
        cookieClearer,
        baseUrl,
        dependencies.appIdentifier,
        simpleStore
    )

    /**
     * Set only by onDateSet; null means no date has been picked yet, which validateDob reports as
     * DateOfBirthEmptyError.
     */
    var dateOfBirth: Calendar? = null
    /**
     * Set true when a request is sent and cleared again in onCreateProfileFailure.
     */
    var isLoading = false

    val uiModelLiveData = MutableLiveData<CreateProfileUIModel>()
    val errorEventLiveData = MutableLiveData<CreateProfileErrorEvent>()
    val shouldShowDobInfo = dependencies.shouldShowDobInfo

    private val statReporter by lazy {
        createStatReporter(dependencies)
    }

    /**
     * Touching statReporter here builds it and records the page view as soon as the view model is
     * created.
     */
    init {
        statReporter.createProfilePageViewed()
    }

    fun activateCampaign() {
        activateCampaign.invoke()
    }

    fun createProfile(
        displayName: String?
    ) {
        statReporter.submitButtonSelectEvent()
        // The name is checked first and the || short-circuits, so an empty name posts only
        // DisplayNameEmptyError and the date is neither checked nor reported on that tap.
        if (!validateDisplayNameNotEmpty(displayName) || !validateDob()) return
        isLoading = true
        uiModelLiveData.value = ShowLoading
        // The non-null assertion holds because validation above returned false for a null or empty
        // name, and the date string is never empty here since validateDob passed.
        profileCreator.createProfile(
            displayName!!,
            getDateOfBirthAsISODate()
        )
    }

    fun validateDob(): Boolean {
        if (dateOfBirth == null) {
            errorEventLiveData.value = DateOfBirthEmptyError
            return false
        }
        // Accepts only dates that AgeValidator reports as under thirteen; any other date is
        // refused as too old.
        if (!AgeValidator.isUnderThirteen(dateOfBirth!!.time)) {
            errorEventLiveData.value = DateOfBirthTooOldError
            return false
        }
        return true
    }

    fun sendErrorEvent(errorName: String, errorMessage: String, errorType: String) =
        statReporter.errorEvent(errorName, errorMessage, errorType)

    /**
     * Null and "" both fail and post DisplayNameEmptyError, while a name made only of spaces
     * passes.
     */
    private fun validateDisplayNameNotEmpty(displayName: String?): Boolean =
        when {
            !displayName.isNullOrEmpty() -> true
            else -> {
                errorEventLiveData.value = DisplayNameEmptyError
                false
            }
        }

    /**
     * The month is zero-based, as Calendar expects, so January arrives as 0; the hour and minutes
     * keep the current time from getInstance.
     */
    fun onDateSet(year: Int, month: Int, dayOfMonth: Int) {
        dateOfBirth = Calendar.getInstance().apply {
            set(year, month, dayOfMonth)
        }
        val displayDate = DateFormatter.convertDateToString(dateOfBirth)
        uiModelLiveData.value = UpdateDobDisplay(displayDate)
        // The old date error is cleared after the new date is shown, and the too-old check below
        // may post a fresh one straight after.
        uiModelLiveData.value = ClearDobError
        dateOfBirth?.let {
            if (!AgeValidator.isUnderThirteen(it.time)) {
                errorEventLiveData.value = DateOfBirthTooOldError
            }
        }
    }

    fun closeProfileCreationPageSelectEvent() =
        statReporter.closeProfileCreationPageSelectEvent()

    fun termsOfUseSelectEvent() =
        statReporter.termsOfUseSelectEvent()

    private fun getDateOfBirthAsISODate(): String {
        if (dateOfBirth == null) {
            return ""
        }
        // Calendar.MONTH is zero-based while LocalDate.of wants 1 to 12, hence the +1; a pick of
        // (2015, 0, 9) becomes "2015-01-09" through LocalDate's ISO toString.
        val localDate = LocalDate.of(
            dateOfBirth!!.get(Calendar.YEAR), dateOfBirth!!.get(Calendar.MONTH) + 1,
            dateOfBirth!!.get(Calendar.DAY_OF_MONTH)
        )

        return localDate.toString()
    }

    /**
     * A fresh performer is built on each call, with this view model as the listener for the
     * activation callbacks.
     */
    private fun activateProfile(profileId: String) {
        val profileActivator = ActivateProfilePerformer(
            tokenRefresher, activeProfileStorage, this
        )
        profileActivator.activateProfile(profileId)
    }

    override fun onCreateProfileSuccess(profileId: String) {
        activateProfile(profileId)
        // sendEvent runs right after activation starts, without waiting for its success or
        // failure.
        sendEvent()
    }

    override fun onCreateProfileFailure(error: CreateProfileError) {
        isLoading = false
        // Parse and request-building errors become a generic unrecoverable failure, while the
        // validation and server errors carry their message to the screen; an error matching no
        // branch posts nothing but still has isLoading cleared.
        when {
            error is JsonParseError || error is CouldNotCreateRequestError -> {
                errorEventLiveData.postValue(UnrecoverableFailure)
            }
            error is DisplayNameValidationFailed -> {
                errorEventLiveData.postValue(DisplayNameValidationError(error.message))
            }
            error is CouldNotCreateProfileError -> {
                errorEventLiveData.postValue(ServerFailureError(error.message))
            }
            error is DateOfBirthValidationFailed -> {
                errorEventLiveData.postValue(DateOfBirthValidationError(error.message))
            }
        }
    }

    override fun onActivateProfileSuccess() {
        statReporter.confirmationPageViewed()
        uiModelLiveData.postValue(ShowConfirm)
    }

    /**
     * Both activation failures, storage and token refresh, end as the same unrecoverable failure.
     */
    override fun onActivateProfileStorageFailure(e: StorageException) {
        errorEventLiveData.postValue(UnrecoverableFailure)
    }

    override fun onActivateProfileRefreshFailure() {
        errorEventLiveData.postValue(UnrecoverableFailure)
    }
}
