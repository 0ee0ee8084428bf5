/*
 * Turns profile lookups into a GetProfilesListResult that is always handed to a callback and never
 * returned. fetchProfiles passes the work to the injected fetcher with a listener that maps the
 * fetch outcome. A successful fetch becomes SuccessResult, and a request that could not be built
 * becomes an unrecoverable error. Every other fetch failure is answered from local storage: the
 * stored admin user, plus the stored active child profile when one is present. fetchAdminUser uses
 * the same admin lookup but makes no fetch.
 */
package uk.co.quarator.authtoolkit.profiles

import uk.co.quarator.authtoolkit.profiles.domain.AdminProfile
import uk.co.quarator.authtoolkit.profiles.domain.ChildProfile
import uk.co.quarator.authtoolkit.profiles.domain.Profile
import uk.co.quarator.authtoolkit.profiles.domain.ProfilesAndPermissions
import uk.co.quarator.authtoolkit.profiles.domain.ProfilesList
import uk.co.quarator.authtoolkit.profiles.network.ProfilesFetchException
import uk.co.quarator.authtoolkit.profiles.network.ProfilesFetcher
import uk.co.quarator.authtoolkit.profiles.network.RemoteProfilesFetcher
import uk.co.quarator.authtoolkit.profiles.storage.ActiveProfileStorage
import uk.co.quarator.iDAuth.AuthUser
import uk.co.quarator.iDAuth.v5.refresh.AdminStorage

internal class ProfileRepo(
    private val profilesFetcher: ProfilesFetcher,
    private val adminStorage: AdminStorage,
    private val activeProfileStorage: ActiveProfileStorage
) {
    /**
     * Fetch profiles list; on failure the callback gets the fallback profiles or an
     * unrecoverable error
     *
     * @returns fetch task
     */
    fun fetchProfiles(callback: (GetProfilesListResult) -> Unit): RemoteProfilesFetcher.FetchTask {
        // The result arrives later through the listener, not through the returned task.
        return profilesFetcher.fetchProfiles(createListener(callback))
    }

    /**
     * The callback runs synchronously before this returns, and null is returned because no fetch
     * task is ever started.
     */
    fun fetchAdminUser(callback: (GetProfilesListResult) -> Unit): RemoteProfilesFetcher.FetchTask? {
        returnAdminOnly(callback)
        return null
    }

    private fun returnAdminOnly(callback: (GetProfilesListResult) -> Unit) {
        try {
            // A missing admin user or a failed storage read lands in the catch, so the callback
            // gets UnrecoverableExceptionResult instead of a list.
            val adminAuthUser = getAdminAuthUserOrThrow()
            val profilesList = mutableListOf<Profile>(
                AdminProfile(
                    adminAuthUser.displayName(),
                    adminAuthUser.credential()
                )
            )
            callback(GetProfilesListResult.AdminOnlyResult(ProfilesList(profilesList)))
        } catch (e: Exception) {
            callback(GetProfilesListResult.UnrecoverableExceptionResult(e))
        }
    }

    private fun createListener(callback: (GetProfilesListResult) -> Unit): RemoteProfilesFetcher.ProfilesFetchListener {
        return object : RemoteProfilesFetcher.ProfilesFetchListener {
            override fun onSuccess(profilesAndPermissions: ProfilesAndPermissions) {
                callback(GetProfilesListResult.SuccessResult(profilesAndPermissions))
            }

            override fun onFailure(e: ProfilesFetchException) {
                // Only a request that could not be built is treated as final. Any other
                // ProfilesFetchException subtype still gives the caller a usable list from
                // storage.
                when (e) {
                    is ProfilesFetchException.CouldNotCreateRequestException ->
                        callback(GetProfilesListResult.UnrecoverableExceptionResult(e))
                    else -> returnFallbackProfiles(callback)
                }
            }
        }
    }

    /**
     * The fallback list always starts with the admin profile, and a child is appended only when
     * both the active id and its user are stored. For example, a stored id with a null user gives
     * a one-entry, admin-only list.
     */
    internal fun returnFallbackProfiles(callback: (GetProfilesListResult) -> Unit) {
        try {
            val adminAuthUser = getAdminAuthUserOrThrow()
            val profilesList = mutableListOf<Profile>(
                AdminProfile(
                    adminAuthUser.displayName(),
                    adminAuthUser.credential()
                )
            )

            // A failed read throws here even when the admin was found, so the whole fallback
            // becomes UnrecoverableExceptionResult.
            val activeProfileId = activeProfileStorage.activeProfileIdResult.getValueOrThrow()
            val activeChildProfile = activeProfileStorage.getAuthUserResult().getValueOrThrow()
            if (activeProfileId != null && activeChildProfile != null) {
                profilesList.add(
                    ChildProfile(
                        activeProfileId.value,
                        activeChildProfile.displayName()!!
                    )
                )
            }
            val sensibleFallbackList = ProfilesList(profilesList)
            callback(GetProfilesListResult.FallbackResult(sensibleFallbackList))
        } catch (e: Exception) {
            callback(GetProfilesListResult.UnrecoverableExceptionResult(e))
        }
    }

    /**
     * A null stored admin is turned into an exception, so callers' catch blocks report it the same
     * way as a failed read.
     */
    private fun getAdminAuthUserOrThrow(): AuthUser {
        return adminStorage.getAuthUserResult().getValueOrThrow()
            ?: throw IllegalStateException("Admin AuthUser not found")
    }
}
