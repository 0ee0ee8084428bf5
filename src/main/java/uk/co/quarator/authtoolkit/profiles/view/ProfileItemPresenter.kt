/*
 * Turns a list of admin and child profiles into grid item models. Each profile is mapped by its
 * type, and an admin's text also depends on whether the mode is Manager or Picker. The active
 * profile is then moved to the front with a shadow and mode-dependent flags, and an add-child
 * entry may be appended. Because highlighting runs before the append, the create entry always
 * stays after every profile.
 */
package uk.co.quarator.authtoolkit.profiles.view

import uk.co.quarator.authtoolkit.profiles.domain.AccountManagementMode
import uk.co.quarator.authtoolkit.profiles.domain.AdminProfile
import uk.co.quarator.authtoolkit.profiles.domain.ChildProfile
import uk.co.quarator.authtoolkit.profiles.domain.ProfilesList

internal class ProfileItemPresenter(
    private val mode: AccountManagementMode,
    private val defaultMoniker: String,
    private val switchingEnabled: Boolean = true
) {
    fun toProfileItemUIModelList(
        profilesList: ProfilesList,
        activeProfileId: String?,
        canCreateProfile: Boolean = false
    ): List<ProfileItemUIModel> {
        val profileUIModels = profilesList.map { profile ->
            when (profile) {
                is AdminProfile -> transformAdmin(profile, defaultMoniker)
                is ChildProfile -> transformChildProfile(profile)
            }
        }
        // Highlighting runs before the create entry is added, so that entry can never be moved to
        // the front.
        val activeProfileFirstUIModels = withHighlightedActiveUser(profileUIModels, activeProfileId)

        return if (canCreateProfile) withCreateCta(activeProfileFirstUIModels) else activeProfileFirstUIModels
    }

    private fun transformAdmin(admin: AdminProfile, defaultDisplayText: String) =
        when (mode) {
            AccountManagementMode.Manager -> transformManagerAdmin(admin, defaultDisplayText)
            AccountManagementMode.Picker -> transformPickerAdmin(admin, defaultDisplayText)
        }

    private fun transformManagerAdmin(
        admin: AdminProfile,
        defaultDisplayText: String
    ): ProfileItemUIModel {
        // The text falls back from display name to credential to the default; a null name with
        // credential "x123" shows "x123", takes its avatar character from "x123" and leaves the
        // secondary credential empty.
        val displayName = admin.displayName?: ""
        val credential = admin.credential?: ""

        return when {
            displayName.isNotEmpty() -> ProfileItemUIModel(
                monikerText = displayName,
                credential = credential,
                avatarCharacter = toAvatarCharacter(displayName)
            )
            credential.isNotEmpty() -> ProfileItemUIModel(
                monikerText = credential,
                credential = "",
                avatarCharacter = toAvatarCharacter(credential)
            )
            else -> ProfileItemUIModel(
                monikerText = defaultDisplayText,
                credential = "",
                avatarCharacter = toAvatarCharacter(defaultDisplayText)
            )
        }
    }

    private fun transformPickerAdmin(
        admin: AdminProfile,
        defaultDisplayText: String
    ): ProfileItemUIModel {
        val displayName = admin.displayName?: ""
        val credential = admin.credential?: ""

        return when {
            // Unlike Manager mode, which keeps the credential as secondary text beside a display
            // name, Picker leaves credential at the model's default here.
            displayName.isNotEmpty() -> ProfileItemUIModel(
                monikerText = displayName,
                avatarCharacter = toAvatarCharacter(displayName)
            )
            credential.isNotEmpty() -> ProfileItemUIModel(
                monikerText = credential,
                credential = "",
                avatarCharacter = toAvatarCharacter(credential)
            )
            else -> ProfileItemUIModel(
                monikerText = defaultDisplayText,
                credential = "",
                avatarCharacter = toAvatarCharacter(defaultDisplayText)
            )
        }
    }

    private fun transformChildProfile(profile: ChildProfile): ProfileItemUIModel {
        // An empty child display name falls back to the default moniker, which also supplies the
        // avatar character.
        val moniker = when {
            profile.displayName.isNotEmpty() -> profile.displayName
            else -> defaultMoniker
        }
        return ProfileItemUIModel(monikerText = moniker, credential = "", avatarCharacter = toAvatarCharacter(moniker), profileId = profile.profileId)
    }

    // Moves the active profile to the front of the list and highlights it
    private fun withHighlightedActiveUser(
        profiles: List<ProfileItemUIModel>,
        activeProfileId: String?
    ): List<ProfileItemUIModel> {
        // find returns the first item whose profileId equals the given id; with no match the list
        // comes back unchanged and unhighlighted.
        val active = profiles.find { it.profileId == activeProfileId }
        return when (active) {
            null -> {
                profiles
            }
            else -> profiles.toMutableList().apply {
                // remove drops the first item equal to active, which is that same item, before its
                // copy is inserted at index 0.
                remove(active)
                // Only Manager mode with switching enabled lets the front item be selected, and
                // only an admin in Manager mode can be managed; in Picker mode both flags are
                // false and only the shadow is added.
                add(
                    0,
                    active.copy(
                        canSelect = (mode == AccountManagementMode.Manager) && switchingEnabled,
                        canManage = (mode == AccountManagementMode.Manager) && active.isAdmin,
                        hasDropShadow = true
                    )
                )
            }
        }
    }

    /**
     * ProfileGridViewHolder draws this entry from its own string and icon, so the text and
     * character given here do not appear in that cell.
     */
    private fun withCreateCta(profileUIModels: List<ProfileItemUIModel>) = profileUIModels.toMutableList().apply {
        add(
            ProfileItemUIModel(
                monikerText = "Add child",
                avatarCharacter = "X",
                isCreateCta = true
            )
        )
    }
}
