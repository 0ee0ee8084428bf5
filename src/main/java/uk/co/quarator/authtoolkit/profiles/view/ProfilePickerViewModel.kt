/*
 * Drives a profile-picker screen by fetching the list of profiles, or only the admin user when
 * switching is disabled, turning the result into UI models and publishing each screen state
 * through uiModelLiveData. Picking a profile either finishes at once, when that profile is already
 * active, or hands off to ActivateProfilePerformer, whose callbacks on this object finish the
 * flow, show a refresh failure or force a sign-out. Picking the admin user may first pass through
 * an optional authoriser. Any storage failure ends in a forced sign-out followed by
 * Finished(SIGNED_OUT). fetchTask and the current LiveData value together stop a second fetch from
 * starting while one is running or a list is already shown.
 */
package uk.co.quarator.authtoolkit.profiles.view

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import uk.co.quarator.authtoolkit.enums.UserType
import uk.co.quarator.authtoolkit.profiles.AccountSwitchAuthoriser
import uk.co.quarator.authtoolkit.profiles.ActivateAdminPerformer
import uk.co.quarator.authtoolkit.profiles.ActivateProfileListener
import uk.co.quarator.authtoolkit.profiles.ActivateProfilePerformer
import uk.co.quarator.authtoolkit.profiles.AuthorisedAccountSwitchCallBack
import uk.co.quarator.authtoolkit.profiles.GetProfilesListResult
import uk.co.quarator.authtoolkit.profiles.ProfileRepo
import uk.co.quarator.authtoolkit.profiles.domain.AccountManagementMode
import uk.co.quarator.authtoolkit.profiles.domain.AccountManagementOutcome
import uk.co.quarator.authtoolkit.profiles.domain.AgeBracketResult
import uk.co.quarator.authtoolkit.profiles.domain.ProfileDependencies
import uk.co.quarator.authtoolkit.profiles.domain.SignOutPerformer
import uk.co.quarator.authtoolkit.profiles.listeners.ActiveUserChangedListener
import uk.co.quarator.authtoolkit.profiles.listeners.ProfileSelectionListener
import uk.co.quarator.authtoolkit.profiles.network.RemoteProfilesFetcher
import uk.co.quarator.authtoolkit.profiles.reporting.ProfilesStatReporter
import uk.co.quarator.authtoolkit.profiles.storage.ActiveProfileStorage
import uk.co.quarator.iDAuth.ProfileSelectionTokenRefresher
import uk.co.quarator.iDAuth.StorageException
import uk.co.quarator.iDAuth.storage.StorageResult
import uk.co.quarator.iDAuth.v5.refresh.AdminStorage

/**
 * Implements both listener interfaces: the screen reports profile and admin picks here, and
 * ActivateProfilePerformer reports activation results back here.
 */
internal open class ProfilePickerViewModel(dependencies: ProfileDependencies) :
    ViewModel(), ProfileSelectionListener,
    ActivateProfileListener {

    /**
     * Read once at construction; checkPreconditions lets a profiles fetch go ahead only when this
     * is a Success whose bracket is "o18".
     */
    private val adminUserAgeBracketResult: AgeBracketResult
    private val profileCreationFlagpoleIsGreen: Boolean
    /**
     * Keeps the page-view stat to one report per view model, even when a forced refresh shows the
     * list again.
     */
    private var pageViewStatSent = false
    /**
     * Subclasses may override this. It chooses the stat reporter's mode, the presenter's mode and
     * the loading flag, and decides whether displaySuccess finishes when the user cannot switch.
     */
    open val mode: AccountManagementMode = AccountManagementMode.Picker

    /**
     * Lazy, so mode is read on first use and not during construction, when a subclass override of
     * the open mode property would not yet be initialised.
     */
    val statReporter by lazy {
        ProfilesStatReporter(mode, dependencies.eventConsumerProvider.getEventConsumer())
    }

    val activeProfileStorage: ActiveProfileStorage
    val signOutPerformer: SignOutPerformer
    private val defaultMoniker: String
    private val tokenRefresher: ProfileSelectionTokenRefresher
    private val activeUserChangedListener: ActiveUserChangedListener
    private val switchingEnabled: Boolean
    /**
     * Set when a fetch starts, cleared when its result is processed and cancelled in onCleared;
     * while it is non-null, fetchInProgressOrCompleted blocks a new fetch.
     */
    var fetchTask: RemoteProfilesFetcher.FetchTask? = null

    private val profileRepo: ProfileRepo
    private val accountSwitchAuthoriser: AccountSwitchAuthoriser?

    val allowUserActions: Boolean
        get() {
            // RefreshingTokens is compared by equality, but Finished is matched by type, because
            // it carries an outcome.
            val keysAreRefreshing = uiModelLiveData.value == ProfileSelectionUIModel.RefreshingTokens
            val isFinished = uiModelLiveData.value is ProfileSelectionUIModel.Finished
            return !(keysAreRefreshing || isFinished)
        }

    /**
     * One simpleStore backs ActiveProfileStorage, AdminStorage and the remote fetcher, so all
     * three share the same stored state.
     */
    init {
        activeProfileStorage = ActiveProfileStorage(dependencies.simpleStore)
        adminUserAgeBracketResult = dependencies.adminUserAgeBracketResult
        profileCreationFlagpoleIsGreen = dependencies.profileCreationFlagpoleIsGreen
        signOutPerformer = dependencies.signOutPerformer
        defaultMoniker = dependencies.defaultMoniker
        tokenRefresher = dependencies.profileTokenRefresher
        activeUserChangedListener = dependencies.activeUserChangedListener
        switchingEnabled = dependencies.switchingEnabled
        accountSwitchAuthoriser = dependencies.accountSwitchAuthoriser

        val remoteProfilesFetcher = RemoteProfilesFetcher(
            dependencies.httpClient,
            dependencies.profilesListUrl,
            dependencies.simpleStore,
            dependencies.authConfigClientId,
            dependencies.cookieClearer
        )

        profileRepo = ProfileRepo(
            remoteProfilesFetcher,
            AdminStorage(dependencies.simpleStore),
            activeProfileStorage
        )
    }

    /**
     * True when the last displayed list held more than one item.
     */
    var hasProfiles: Boolean = false

    /**
     * A null value means no state, which lets fetchInProgressOrCompleted allow a new fetch once
     * fetchTask is also null.
     */
    val uiModelLiveData: MutableLiveData<ProfileSelectionUIModel> = MutableLiveData()

    override fun onProfileSelected(profileId: String) {
        if (switchingEnabled && allowUserActions) {
            try {
                // getValueOrThrow may throw StorageException, which the catch below turns into a
                // forced sign-out.
                val previousActiveProfile = (activeProfileStorage.activeProfileIdResult.getValueOrThrow())
                // When no profile id is stored, meaning the admin is active, this is false, so
                // activation always runs.
                val stayingOnSameProfile = previousActiveProfile?.value == profileId
                val currentUserType = getCurrentUserType()
                // For example, when the admin is active and a profile is picked, this yields
                // "adult-child".
                val selectedProfileType = getSelectedUserType(currentUserType, isAdmin = false)
                statReporter.reportProfileSelected(selectedProfileType)

                if (stayingOnSameProfile) {
                    uiModelLiveData.postValue(ProfileSelectionUIModel.Finished(AccountManagementOutcome.USER_SELECTED))
                } else {
                    activateProfile(profileId)
                }
            } catch (storageException: StorageException) {
                triggerForcedSignOut(storageException)
            }
        }
    }

    private fun activateProfile(profileId: String) {
        // Posted first, so that allowUserActions turns false and blocks further input until an
        // activation callback replaces this state.
        uiModelLiveData.postValue(ProfileSelectionUIModel.RefreshingTokens)
        ActivateProfilePerformer(
            tokenRefresher,
            activeProfileStorage,
            this
        ).activateProfile(profileId)
    }

    fun clearUIModelData() {
        // Uses setValue rather than postValue, so this must run on the main thread.
        uiModelLiveData.value = null
    }

    override fun onAdminUserSelected() {
        if (switchingEnabled && allowUserActions) {
            // As for a profile, a failed read of the stored active profile id forces a sign-out.
            val currentUserType = try {
                getCurrentUserType()
            } catch (storageException: StorageException) {
                triggerForcedSignOut(storageException)
                return
            }
            // Authorisation is asked for only when a profile is currently active. Nothing is
            // activated unless the authoriser calls authorised().
            if (accountSwitchAuthoriser != null && currentUserType != UserType.ACCOUNT) {
                accountSwitchAuthoriser.authoriseSwitch(object : AuthorisedAccountSwitchCallBack {
                    override fun authorised() {
                        activateAdmin(currentUserType)
                    }
                })
            } else {
                activateAdmin(currentUserType)
            }
        }
    }

    private fun activateAdmin(currentUserType: UserType) {
        val adminStoreResult = ActivateAdminPerformer(
            activeProfileStorage,
            activeUserChangedListener
        ).makeAdminUserActive()
        // Only a successful store of the admin as active user is reported and finishes with
        // USER_SELECTED. A failure signs out.
        when (adminStoreResult) {
            is StorageResult.Success -> {
                val selectedProfileType = getSelectedUserType(currentUserType, isAdmin = true)
                statReporter.reportAdminSelected(selectedProfileType)
                uiModelLiveData.postValue(ProfileSelectionUIModel.Finished(AccountManagementOutcome.USER_SELECTED))
            }
            is StorageResult.Failure -> {
                triggerForcedSignOut(adminStoreResult.error)
            }
        }
    }

    private fun getSelectedUserType(
        currentUserType: UserType,
        isAdmin: Boolean
    ): String {
        // For example, ACCOUNT with isAdmin true gives "adult-adult", and PROFILE with isAdmin
        // false gives "child-child".
        val selectedUserTypePrefix = if (currentUserType == UserType.ACCOUNT) "adult" else "child"
        val selectedUserTypeSuffix = if (isAdmin) "adult" else "child"
        return "$selectedUserTypePrefix-$selectedUserTypeSuffix"
    }

    private fun getCurrentUserType(): UserType {
        val currentActiveProfileId = (activeProfileStorage.activeProfileIdResult.getValueOrThrow())
        // A stored profile id means a profile is active. No id means the admin account is.
        return if (currentActiveProfileId != null) UserType.PROFILE else UserType.ACCOUNT
    }

    private fun triggerForcedSignOut(error: Throwable) {
        signOutPerformer.performForcedSignOut(error)
        uiModelLiveData.postValue(ProfileSelectionUIModel.Finished(AccountManagementOutcome.SIGNED_OUT))
    }

    fun fetchData() {
        // With switching disabled, only the admin user is fetched, and the age precheck, the
        // duplicate check and the loading state are all skipped.
        if (!switchingEnabled) {
            fetchTask = profileRepo.fetchAdminUser { fetchResult ->
                processFetchResultForDisplay(fetchResult)
            }
        } else {
            // The loading state's flag is true only in Manager mode.
            checkPreconditionsAndFetchProfiles(ProfileSelectionUIModel.FetchingProfiles(mode == AccountManagementMode.Manager))
        }
    }

    fun retryFetchData() {
        checkPreconditionsAndFetchProfiles(ProfileSelectionUIModel.FetchingProfiles())
    }

    fun forceRefreshProfilesList() {
        // Clearing the displayed state lets a new fetch proceed after a previous one has completed.
        uiModelLiveData.value = null
        // Uses the loading state's default arguments, unlike fetchData.
        checkPreconditionsAndFetchProfiles(ProfileSelectionUIModel.FetchingProfiles())
    }

    fun checkPreconditionsAndFetchProfiles(loadingState: ProfileSelectionUIModel) {
        // Preconditions are checked first and may post Finished(NOT_SHOWN) themselves. A fetch
        // already running or a list already shown stops a duplicate.
        if (checkPreconditions() && !fetchInProgressOrCompleted()) {
            uiModelLiveData.postValue(loadingState)
            fetchTask = profileRepo.fetchProfiles { fetchResult ->
                processFetchResultForDisplay(fetchResult)
            }
        }
    }

    open fun checkPreconditions(): Boolean {
        return when (adminUserAgeBracketResult) {
            is AgeBracketResult.Success -> {
                if (adminUserAgeBracketResult.ageBracket == "o18") {
                    true
                } else {
                    // If the admin user is determined to be non-adult, the viewmodel must finish.
                    uiModelLiveData.postValue(ProfileSelectionUIModel.Finished(AccountManagementOutcome.NOT_SHOWN))
                    false
                }
            }
            is AgeBracketResult.Failed -> {
                uiModelLiveData.postValue(ProfileSelectionUIModel.Finished(AccountManagementOutcome.NOT_SHOWN))
                false
            }
        }
    }

    private fun fetchInProgressOrCompleted(): Boolean {
        // Only ShowFallbackList and ShowList count as completed, so after ShowAdminOnly or a null
        // state a new fetch may start once fetchTask is null.
        return fetchTask != null ||
            uiModelLiveData.value is ProfileSelectionUIModel.ShowFallbackList ||
            uiModelLiveData.value is ProfileSelectionUIModel.ShowList
    }

    private fun processFetchResultForDisplay(fetchResult: GetProfilesListResult) {
        try {
            val profileItemPresenter = ProfileItemPresenter(mode, defaultMoniker, switchingEnabled)
            // The stored active profile id marks the current profile in the list. A failed read
            // jumps to the catch and signs out.
            val activeProfileId = (activeProfileStorage.activeProfileIdResult.getValueOrThrow())?.value
            // Cleared before dispatching on the result, so a later retry or refresh can start a
            // new fetch.
            fetchTask = null
            when (fetchResult) {
                is GetProfilesListResult.SuccessResult -> {
                    displaySuccess(
                        fetchResult,
                        profileItemPresenter,
                        activeProfileId
                    )
                }
                is GetProfilesListResult.FallbackResult -> {
                    displayFailure(profileItemPresenter, fetchResult, activeProfileId)
                }
                is GetProfilesListResult.UnrecoverableExceptionResult -> {
                    triggerForcedSignOut(fetchResult.e)
                }
                is GetProfilesListResult.AdminOnlyResult -> {
                    displayAdminOnly(fetchResult, profileItemPresenter)
                }
            }
        } catch (storageException: StorageException) {
            triggerForcedSignOut(storageException)
        }
    }

    private fun displayAdminOnly(
        fetchResult: GetProfilesListResult.AdminOnlyResult,
        profileItemPresenter: ProfileItemPresenter
    ) {
        // With a null active id, no item is marked active in the admin-only list.
        val list = profileItemPresenter.toProfileItemUIModelList(fetchResult.profilesList, activeProfileId = null)
        // Counts the presenter's output items, whereas displaySuccess counts the raw profiles
        // list.
        hasProfiles = list.count() > 1
        uiModelLiveData.postValue(ProfileSelectionUIModel.ShowAdminOnly(list))
    }

    private fun displayFailure(
        profileItemPresenter: ProfileItemPresenter,
        fetchResult: GetProfilesListResult.FallbackResult,
        activeProfileId: String?
    ) {
        val list =
            profileItemPresenter.toProfileItemUIModelList(
                fetchResult.profilesList,
                activeProfileId
            )
        hasProfiles = list.count() > 1
        uiModelLiveData.postValue(ProfileSelectionUIModel.ShowFallbackList(list))
    }

    private fun displaySuccess(
        fetchResult: GetProfilesListResult.SuccessResult,
        profileItemPresenter: ProfileItemPresenter,
        activeProfileId: String?
    ) {
        // In any mode other than Manager, a user who may not switch never sees the list. Manager
        // mode always shows it.
        if (mode != AccountManagementMode.Manager &&
            !fetchResult.profilesAndPermissions.userCanSwitch
        ) {
            uiModelLiveData.postValue(ProfileSelectionUIModel.Finished(AccountManagementOutcome.NOT_SHOWN))
        } else {
            val profilesList = fetchResult.profilesAndPermissions.profilesList
            hasProfiles = profilesList.count() > 1
            // The create option is offered only when the server allows creation, the admin account
            // is active and the creation flag is on. getCurrentUserType may throw, which the
            // caller catches.
            val list = profileItemPresenter.toProfileItemUIModelList(
                profilesList, activeProfileId, fetchResult.profilesAndPermissions.userCanCreate &&
                    getCurrentUserType() == UserType.ACCOUNT &&
                    profileCreationFlagpoleIsGreen
            )
            uiModelLiveData.postValue(ProfileSelectionUIModel.ShowList(list))
            // Reports the raw profile count, and only on the first successful display.
            reportPageView(profilesList.count())
        }
    }

    /**
     * Made public over ViewModel's protected hook. It cancels any running fetch so its callback
     * does not post into a cleared model.
     */
    public override fun onCleared() {
        super.onCleared()
        fetchTask?.cancel()
    }

    fun requestClose() {
        // Closing is ignored while tokens refresh or after the flow has finished.
        if (!allowUserActions) return
        statReporter.reportSelectionCancelled()
        uiModelLiveData.postValue(ProfileSelectionUIModel.Finished(AccountManagementOutcome.CANCELLED))
    }

    private fun reportPageView(profilesCount: Int) {
        if (!pageViewStatSent) {
            statReporter.reportProfilePageView(profilesCount)
            pageViewStatSent = true
        }
    }

    override fun onActivateProfileSuccess() {
        // The active-user listener is notified before the screen is told to finish.
        activeUserChangedListener.onActiveUserChanged()
        uiModelLiveData.postValue(ProfileSelectionUIModel.Finished(AccountManagementOutcome.USER_SELECTED))
    }

    override fun onActivateProfileStorageFailure(e: StorageException) {
        triggerForcedSignOut(e)
    }

    override fun onActivateProfileRefreshFailure() {
        // Not a finishing state, so allowUserActions becomes true again and the user can pick once
        // more.
        uiModelLiveData.postValue(ProfileSelectionUIModel.FailedRefreshingTokens)
    }

    fun reportAddChildClicked() {
        statReporter.createProfileClicked()
    }
}
