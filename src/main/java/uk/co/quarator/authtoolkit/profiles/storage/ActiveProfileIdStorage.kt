/*
 * Reads and writes the active profile id as StorageResult values rather than by throwing, and
 * derives from that id whether a profile is active.
 */
package uk.co.quarator.authtoolkit.profiles.storage

import uk.co.quarator.authtoolkit.profiles.domain.ActiveProfileId
import uk.co.quarator.iDAuth.storage.StorageResult

internal interface ActiveProfileIdStorage {
    val activeProfileIdResult: StorageResult<ActiveProfileId?>

    /**
     * A stored id gives true and Success(null) gives false. A Failure is returned as the same
     * object, and the unchecked cast changes only its static type parameter.
     */
    @Suppress("UNCHECKED_CAST")
    fun getIsActiveProfileResult(): StorageResult<Boolean> =
        when (val result = activeProfileIdResult) {
            is StorageResult.Success -> StorageResult.Success(result.value != null)
            is StorageResult.Failure -> result as StorageResult<Boolean>
        }

    fun setActiveProfileIdForResult(profileId: ActiveProfileId): StorageResult<Unit>
}
