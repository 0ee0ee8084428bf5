/*
 * The display state of one profile entry, with derived flags that the view holders read.
 */
package uk.co.quarator.authtoolkit.profiles.view

/**
 * One row or cell of a profile list. Only child profiles carry a profileId, so a model without one
 * that is not the add-child entry is the account holder. The highlighted (active) entry has the
 * drop shadow; its tick shows where it can be selected and its settings where it can be managed.
 */
data class ProfileItemUIModel(
    val monikerText: String,
    val credential: String = "",
    val avatarCharacter: String,
    val profileId: String? = null,
    val isCreateCta: Boolean = false,
    val canSelect: Boolean = false,
    val canManage: Boolean = false,
    val hasDropShadow: Boolean = false
) {
    /**
     * For example, no profileId with isCreateCta false means the account holder, and no profileId
     * with isCreateCta true means the add-child entry.
     */
    val isAdmin: Boolean get() = profileId == null && !isCreateCta
    /**
     * These four are plain aliases of constructor values, so changing a constructor value changes
     * its alias.
     */
    val isCurrentlySelected: Boolean get() = hasDropShadow
    val hasTick: Boolean get() = canSelect
    val hasSettings: Boolean get() = canManage
    val credentialText: String get() = credential
}
