/*
 * The profile types: the account holder, child profiles identified by profileId, the ordered list,
 * and the permissions the user has over it.
 */
package uk.co.quarator.authtoolkit.profiles.domain

sealed class Profile

/** The account holder. */
data class AdminProfile(val displayName: String?, val credential: String?) : Profile()

data class ChildProfile(val profileId: String, val displayName: String) : Profile()

/**
 * The profiles in display order, the account holder first.
 */
class ProfilesList(profiles: List<Profile>) : List<Profile> by profiles

data class ProfilesAndPermissions(
    val profilesList: ProfilesList,
    val userCanSwitch: Boolean,
    val userCanCreate: Boolean
)
