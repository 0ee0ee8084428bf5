/*
 * Forwards each picker outcome to a plugin handler with the event name the page expects, after
 * first handing orientation back.
 */
package uk.co.quarator.uap.uap_auth

import uk.co.quarator.authtoolkit.profiles.listeners.ProfilePickerResultListener

/**
 * Sends the outcome of the profile picker or account management screen to the web page, and
 * gives the screen orientation back to the app once the screen closes. A sign-out there reaches
 * the page as onSignedOut through AuthEventListener.
 */
class ProfilePickerListener(private val plugin: UapAuthPlugin) : ProfilePickerResultListener {

    override fun userWasSelected() {
        // allowSensorOrientation(false) runs first in every outcome, so orientation is restored
        // even where no page event follows, as after a sign-out.
        plugin.allowSensorOrientation(false)
        plugin.handleProfilesSwitched(PROFILES_SWITCHED)
    }

    override fun selectionCancelled() {
        plugin.allowSensorOrientation(false)
        plugin.handleCancelledProfilesSwitchedError(PROFILES_SWITCH_CANCELLED)
    }

    override fun notShown() {
        plugin.allowSensorOrientation(false)
        // Even when the screen was not shown, the page is told onSignInUserChanged rather than a
        // cancel.
        plugin.handleSignInUserChange(SIGN_IN_USER_CHANGED)
    }

    override fun userWasSignedOut() {
        plugin.allowSensorOrientation(false)
    }

    companion object {
        const val PROFILES_SWITCHED = "onProfilesSwitched"
        const val PROFILES_SWITCH_CANCELLED = "onProfilesSwitchCancelled"
        const val SIGN_IN_USER_CHANGED = "onSignInUserChanged"
    }
}
