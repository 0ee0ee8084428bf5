/*
 * Switches the active profile in two steps. It first refreshes the token for the chosen profile,
 * and only then stores that profile's id. The outcome reaches ActivateProfileListener as one of
 * three callbacks: success, storage failure or refresh failure.
 */
package uk.co.quarator.authtoolkit.profiles

import uk.co.quarator.authtoolkit.profiles.domain.ActiveProfileId
import uk.co.quarator.authtoolkit.profiles.storage.ActiveProfileIdStorage
import uk.co.quarator.iDAuth.ProfileSelectionTokenRefresher
import uk.co.quarator.iDAuth.RefreshEventListener
import uk.co.quarator.iDAuth.StorageException
import uk.co.quarator.iDAuth.events.RefreshTokenCompletedEvent
import uk.co.quarator.iDAuth.events.RefreshTokenFailedEvent

internal class ActivateProfilePerformer(
    val tokenRefresher: ProfileSelectionTokenRefresher,
    val activeProfileStorage: ActiveProfileIdStorage,
    val activateProfileListener: ActivateProfileListener
) {

    /**
     * The method returns straight away. The result arrives later through whichever refresher
     * callback fires.
     */
    fun activateProfile(profileId: String) {
        val activeProfileID = ActiveProfileId(profileId)
        tokenRefresher.refreshTokenForProfile(
            activeProfileID,
            object : RefreshEventListener {
                override fun onRefreshTokenCompleted(refreshTokenCompletedEvent: RefreshTokenCompletedEvent) {
                    try {
                        // The id is saved only after the refresh succeeds, so a failed refresh
                        // leaves the stored active id untouched by this method.
                        activeProfileStorage.setActiveProfileIdForResult(activeProfileID)
                            .getValueOrThrow()
                        activateProfileListener.onActivateProfileSuccess()
                    } catch (e: StorageException) {
                        // A storage failure is reported with its exception and kept apart from a
                        // token refresh failure.
                        activateProfileListener.onActivateProfileStorageFailure(e)
                    }
                }

                override fun onRefreshTokenFailed(refreshTokenFailedEvent: RefreshTokenFailedEvent) {
                    // On refresh failure no storage call is made and the listener gets no details
                    // of the failed event.
                    activateProfileListener.onActivateProfileRefreshFailure()
                }
            })
    }
}
