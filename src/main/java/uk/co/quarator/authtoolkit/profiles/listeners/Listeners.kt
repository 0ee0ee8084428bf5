/*
 * Callback interfaces through which profile screens report clicks, selections, creation results
 * and how a screen ended, to whoever registered them.
 */
package uk.co.quarator.authtoolkit.profiles.listeners

import uk.co.quarator.authtoolkit.profiles.network.CreateProfileError

/** Told whenever the active user changes between the account holder and a profile. */
interface ActiveUserChangedListener {
    fun onActiveUserChanged()
}

interface AddChildListener {
    fun addChildClicked()
}

interface SettingsListener {
    fun settingsClicked()
}

interface ProfileSelectionListener {
    /**
     * A child is named by its profileId, while the account holder has its own call with no id.
     */
    fun onProfileSelected(profileId: String)
    fun onAdminUserSelected()
}

interface CreateProfileRequestListener {
    fun onCreateProfileSuccess(profileId: String)
    fun onCreateProfileFailure(error: CreateProfileError)
}

/** How the picker or manager ended, for the app that opened it. */
interface ProfilePickerResultListener {
    fun userWasSelected()
    fun selectionCancelled()
    fun notShown()
    fun userWasSignedOut()
}
