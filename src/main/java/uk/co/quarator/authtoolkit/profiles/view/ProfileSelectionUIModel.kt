/*
 * The states a profile picker or manager screen moves through: loading, token refresh, three kinds
 * of list, the sign-out dialogs and the sign-out failure, and finishing with an outcome.
 */
package uk.co.quarator.authtoolkit.profiles.view

import uk.co.quarator.authtoolkit.profiles.domain.AccountManagementOutcome

/**
 * What a profile screen shows. visibleLoading false means load without showing anything.
 */
sealed class ProfileSelectionUIModel {
    data class FetchingProfiles(val visibleLoading: Boolean = true) : ProfileSelectionUIModel()
    object RefreshingTokens : ProfileSelectionUIModel()
    object FailedRefreshingTokens : ProfileSelectionUIModel()
    data class ShowFallbackList(val items: List<ProfileItemUIModel>) : ProfileSelectionUIModel()
    data class ShowList(val items: List<ProfileItemUIModel>) : ProfileSelectionUIModel()
    data class ShowAdminOnly(val items: List<ProfileItemUIModel>) : ProfileSelectionUIModel()
    object ShowSharedSignOutDialog : ProfileSelectionUIModel()
    object ShowSignOutDialog : ProfileSelectionUIModel()
    object FailedSigningOut : ProfileSelectionUIModel()
    /**
     * outcome is the AccountManagementOutcome passed on to the ProfilePickerResultListener.
     */
    data class Finished(val outcome: AccountManagementOutcome) : ProfileSelectionUIModel()
}
