/*
 * Refreshes the tokens for a chosen profile and reports the outcome through the given listener.
 */
package uk.co.quarator.iDAuth

import uk.co.quarator.authtoolkit.profiles.domain.ActiveProfileId

interface ProfileSelectionTokenRefresher {
    fun refreshTokenForProfile(activeProfileId: ActiveProfileId, callback: RefreshEventListener)
}
