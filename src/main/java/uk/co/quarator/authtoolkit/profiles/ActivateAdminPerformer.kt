/*
 * Makes the admin the active user by clearing any stored active-profile data and then notifying
 * the active-user listener. Storage errors are caught and returned as a failed StorageResult
 * rather than thrown.
 */
package uk.co.quarator.authtoolkit.profiles

import uk.co.quarator.authtoolkit.profiles.listeners.ActiveUserChangedListener
import uk.co.quarator.authtoolkit.profiles.storage.ActiveProfileIdStorage
import uk.co.quarator.authtoolkit.profiles.storage.ActiveProfileStorage
import uk.co.quarator.authtoolkit.profiles.storage.ActiveProfileStorageClearer
import uk.co.quarator.iDAuth.StorageException
import uk.co.quarator.iDAuth.storage.StorageResult

internal class ActivateAdminPerformer(
    private val activeProfileIdStorage: ActiveProfileIdStorage, private val activeProfileStorageClearer: ActiveProfileStorageClearer,
    private val activeUserChangedListener: ActiveUserChangedListener
) {

    /**
     * This constructor passes one ActiveProfileStorage object for both the id-reading role and the
     * clearing role.
     */
    constructor(
        activeProfileStorage: ActiveProfileStorage,
        activeUserChangedListener: ActiveUserChangedListener
    ) : this(activeProfileStorage, activeProfileStorage, activeUserChangedListener)

    fun makeAdminUserActive(): StorageResult<Unit> {
        return try {
            // getValueOrThrow turns a failed storage result into a StorageException, which the
            // catch below converts back into a Failure.
            val isActiveProfile = activeProfileIdStorage.getIsActiveProfileResult().getValueOrThrow()
            // When no profile is active, nothing is cleared and the listener is not called. The
            // method still returns Success.
            if (isActiveProfile) {
                activeProfileStorageClearer.clearAllActiveProfileDataForResult().getValueOrThrow()
                activeUserChangedListener.onActiveUserChanged()
            }

            StorageResult.Success(Unit)
        } catch (e: StorageException) {
            StorageResult.Failure(e)
        }
    }
}
