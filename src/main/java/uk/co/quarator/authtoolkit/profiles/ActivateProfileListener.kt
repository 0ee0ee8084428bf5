/*
 * Three outcomes: only the storage failure carries its exception, and the refresh failure carries
 * no detail.
 */
package uk.co.quarator.authtoolkit.profiles

import uk.co.quarator.iDAuth.StorageException

/**
 * Outcome of ActivateProfilePerformer.activateProfile.
 */
interface ActivateProfileListener {
    fun onActivateProfileSuccess()
    fun onActivateProfileStorageFailure(e: StorageException)
    fun onActivateProfileRefreshFailure()
}
