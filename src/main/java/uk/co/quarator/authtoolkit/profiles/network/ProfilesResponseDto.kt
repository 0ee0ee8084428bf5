/*
 * The wire shape of the profiles list response and its mapping into domain profiles. Every field
 * is nullable, and each DTO decides how to map it.
 */
package uk.co.quarator.authtoolkit.profiles.network

import uk.co.quarator.authtoolkit.profiles.domain.AdminProfile
import uk.co.quarator.authtoolkit.profiles.domain.ChildProfile

/**
 * The profiles list body: the account holder, the child profiles and what the user may do.
 * Absent fields stay null.
 */
internal data class ProfilesResponseDto(
    val profileAdmin: AdminProfileDto?,
    val profiles: List<ProfileDto>?,
    val permissions: PermissionsDto?
)

internal data class AdminProfileDto(val displayName: String?, val credential: String?) {
    /**
     * Both fields are passed through unchanged, nulls included.
     */
    fun toAdminProfile() = AdminProfile(displayName, credential)
}

/**
 * A missing display name becomes an empty string. Only a missing id stops the mapping.
 */
internal data class ProfileDto(val id: String?, val displayName: String?) {
    /** A profile without an id cannot be selected, so it fails the whole parse. */
    fun toProfile() = ChildProfile(id ?: throw IllegalStateException("Profile without id"), displayName ?: "")
}

internal data class PermissionsDto(val switch: Boolean?, val create: Boolean?)
