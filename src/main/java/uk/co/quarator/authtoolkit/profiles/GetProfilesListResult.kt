/*
 * The four ways a profiles list fetch can end: server data with permissions, two stored-data
 * fallbacks, or an exception with no list.
 */
package uk.co.quarator.authtoolkit.profiles

import uk.co.quarator.authtoolkit.profiles.domain.ProfilesAndPermissions
import uk.co.quarator.authtoolkit.profiles.domain.ProfilesList

sealed class GetProfilesListResult {
    /** The list and permissions from the server. */
    data class SuccessResult(val profilesAndPermissions: ProfilesAndPermissions) : GetProfilesListResult()

    /** The server could not be used; the admin and the active child from storage. */
    data class FallbackResult(val profilesList: ProfilesList) : GetProfilesListResult()

    /**
     * Ends the fetch with the exception e and no list of any kind.
     */
    data class UnrecoverableExceptionResult(val e: Exception) : GetProfilesListResult()

    /** Switching is off: the admin from storage only. */
    data class AdminOnlyResult(val profilesList: ProfilesList) : GetProfilesListResult()
}
