/*
 * Bundles the URLs, HTTP client, token refreshers, store, listeners, feature switches and
 * callbacks that profile code needs into one value. As a data class, it gets equals, hashCode,
 * toString and copy from its constructor properties only.
 */
package uk.co.quarator.authtoolkit.profiles.domain

import uk.co.quarator.authtoolkit.EventConsumerProvider
import uk.co.quarator.authtoolkit.profiles.AccountSwitchAuthoriser
import uk.co.quarator.authtoolkit.profiles.listeners.ActiveUserChangedListener
import uk.co.quarator.authtoolkit.profiles.listeners.ProfilePickerResultListener
import uk.co.quarator.httpclient.BBCHttpClient
import uk.co.quarator.iDAuth.ProfileSelectionTokenRefresher
import uk.co.quarator.iDAuth.TokenRefresher
import uk.co.quarator.iDAuth.cookies.CookieClearer
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStore

/**
 * switchingEnabled defaults to true and isAutoSignInEnabled to false. Parameters without defaults
 * follow both, so callers can omit them only by passing the later arguments by name. The picker
 * listener and account-switch authoriser may be null.
 */
data class ProfileDependencies(
    val profilesListUrl: String,
    val profilesCreateUrl: String,
    val settingsUrl: String,
    val httpClient: BBCHttpClient,
    val cookieClearer: CookieClearer,
    val adminUserAgeBracketResult: AgeBracketResult,
    val authConfigClientId: String,
    val profileTokenRefresher: ProfileSelectionTokenRefresher,
    val tokenRefresher: TokenRefresher,
    val simpleStore: SimpleStore,
    val activeUserChangedListener: ActiveUserChangedListener,
    val signOutPerformer: SignOutPerformer,
    val profilePickerResultListener: ProfilePickerResultListener?,
    val profileCreationFlagpoleIsGreen: Boolean,
    val tokenRefreshFlagpoleIsGreen: Boolean,
    val defaultMoniker: String,
    val eventConsumerProvider: EventConsumerProvider,
    val switchingEnabled: Boolean = true,
    val accountSwitchAuthoriser: AccountSwitchAuthoriser?,
    val isAutoSignInEnabled: Boolean = false,
    val shouldShowDobInfo: Boolean,
    val activateCampaign: () -> Unit,
    val sendEvent: () -> Unit,
    val onTokenRevoked: () -> Unit
) {
    /**
     * The value is read from authConfigClientId on each access and has no field of its own, so it
     * is left out of equals, hashCode, toString and copy.
     */
    val appIdentifier: String
        get() = authConfigClientId
}
