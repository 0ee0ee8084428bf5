/*
 * Drives the account-manager mode of the profile picker by posting ProfileSelectionUIModel states
 * to uiModelLiveData for the view to render. A user sign-out goes through signOutPerformer, and
 * its result becomes either a Finished(SIGNED_OUT) state or a failure state that the user
 * acknowledges as CANCELLED. When the user returns from settings, the token is refreshed first,
 * and only a completed refresh leads to a new profile fetch. Clicking settings clears block-listed
 * cookies before the user leaves.
 */
package uk.co.quarator.authtoolkit.profiles.view

import uk.co.quarator.authtoolkit.profiles.domain.AccountManagementMode
import uk.co.quarator.authtoolkit.profiles.domain.AccountManagementOutcome
import uk.co.quarator.authtoolkit.profiles.domain.PerformSignOutResult
import uk.co.quarator.authtoolkit.profiles.domain.ProfileDependencies
import uk.co.quarator.iDAuth.RefreshEventListener
import uk.co.quarator.iDAuth.TokenRefresher
import uk.co.quarator.iDAuth.cookies.CookieClearer
import uk.co.quarator.iDAuth.events.RefreshTokenCompletedEvent
import uk.co.quarator.iDAuth.events.RefreshTokenFailedEvent

internal class AccountManagementViewModel(
    dependencies: ProfileDependencies,
) : ProfilePickerViewModel(dependencies) {
    override val mode = AccountManagementMode.Manager
    /**
     * Only a stored true result hides sign-out; false, null or an absent value shows it.
     */
    val showSignOut = activeProfileStorage.getIsActiveProfileResult().getValueOrNull() != true

    private val cookieClearer: CookieClearer = dependencies.cookieClearer
    private val switchingEnabled: Boolean = dependencies.switchingEnabled
    private val tokenRefresher: TokenRefresher = dependencies.tokenRefresher
    private val displaySharedSignOutDialog: Boolean = dependencies.isAutoSignInEnabled
    private val onTokenRevoked: () -> Unit = dependencies.onTokenRevoked
    private val tokenRefreshFlagpoleIsGreen: Boolean = dependencies.tokenRefreshFlagpoleIsGreen

    /**
     * Does nothing while allowUserActions is false; results other than Success and Failure post no
     * state.
     */
    fun requestSignOut(isGlobalSignOut: Boolean) {
        if (allowUserActions) {
            signOutPerformer.performUserSelectedSignOut(
                {
                    if (it == PerformSignOutResult.Success) {
                        statReporter.reportSignedOut()
                        uiModelLiveData.postValue(ProfileSelectionUIModel.Finished(AccountManagementOutcome.SIGNED_OUT))
                    } else if (it == PerformSignOutResult.Failure) {
                        uiModelLiveData.postValue(ProfileSelectionUIModel.FailedSigningOut)
                    }
                },
                isGlobalSignOut,
            )
        }
    }

    /**
     * When tokenRefreshFlagpoleIsGreen is false, nothing is posted or refreshed.
     */
    fun fetchOnReturnFromSettings() {
        if (tokenRefreshFlagpoleIsGreen) {
            // The argument is always true here, because mode is fixed to Manager in this final
            // class.
            val loadingState = ProfileSelectionUIModel.FetchingProfiles(mode == AccountManagementMode.Manager)
            uiModelLiveData.postValue(loadingState)
            tokenRefresher.refreshToken(
                object : RefreshEventListener {
                    override fun onRefreshTokenFailed(refreshTokenFailedEvent: RefreshTokenFailedEvent) {
                        // The revocation callback runs before the close request, so dependents
                        // learn of the lost token first.
                        onTokenRevoked()
                        requestClose()
                    }

                    override fun onRefreshTokenCompleted(refreshTokenCompletedEvent: RefreshTokenCompletedEvent) {
                        // With switching disabled, a plain fetch is done; otherwise the same
                        // loading state is reused for the precondition path.
                        if (!switchingEnabled) {
                            fetchData()
                        } else {
                            checkPreconditionsAndFetchProfiles(loadingState)
                        }
                    }
                },
            )
        }
    }

    fun settingsClicked() {
        cookieClearer.clearBlockListedCookies()
    }

    /**
     * Preconditions always pass in manager mode.
     */
    override fun checkPreconditions(): Boolean = true

    fun acknowledgeFailureToSignOut() {
        uiModelLiveData.postValue(
            ProfileSelectionUIModel.Finished(
                AccountManagementOutcome.CANCELLED,
            ),
        )
    }

    fun showSignOutUI() {
        // The shared-device variant is chosen exactly when auto sign-in is enabled.
        if (displaySharedSignOutDialog) {
            uiModelLiveData.postValue(ProfileSelectionUIModel.ShowSharedSignOutDialog)
        } else {
            uiModelLiveData.postValue(ProfileSelectionUIModel.ShowSignOutDialog)
        }
    }
}
