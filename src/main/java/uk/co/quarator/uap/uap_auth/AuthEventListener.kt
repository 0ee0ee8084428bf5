/*
 * Maps each AuthorizationEventListener callback to one UapAuthPlugin handler and passes the event
 * with the name the page listens for. The listener keeps no state; what reaches the page is
 * decided in the plugin.
 */
package uk.co.quarator.uap.uap_auth

import uk.co.quarator.iDAuth.AuthorizationEventListener
import uk.co.quarator.iDAuth.events.RefreshTokenFailedEvent
import uk.co.quarator.iDAuth.events.SignInCancelledEvent
import uk.co.quarator.iDAuth.events.SignInFailedEvent
import uk.co.quarator.iDAuth.events.SignOutFailedEvent
import uk.co.quarator.iDAuth.events.SignedInEvent
import uk.co.quarator.iDAuth.events.SignedOutEvent

/**
 * Sends the auth events to the web page as plugin events of the names below.
 */
class AuthEventListener(private val plugin: UapAuthPlugin) : AuthorizationEventListener {

    /**
     * These are expression bodies, so each override returns whatever its plugin method returns.
     */
    override fun onSignInEvent(event: SignedInEvent) = plugin.processSuccessfulSignIn(event, SIGNED_IN)

    override fun onSignInFailed(event: SignInFailedEvent) = plugin.handleFailedSignInError(event, SIGN_IN_FAILED)

    override fun onSignInCancelled(event: SignInCancelledEvent) =
        plugin.handleCancelledSignInError(event, SIGN_IN_CANCELLED)

    override fun onSignOut(event: SignedOutEvent) = plugin.handleSignOut(event, SIGNED_OUT)

    override fun onSignOutFailed(event: SignOutFailedEvent) = plugin.handleFailedSignOutError(event, SIGN_OUT_FAILED)

    override fun onRefreshTokenFailed(event: RefreshTokenFailedEvent) =
        plugin.handleRefreshTokenFailed(event, REFRESH_TOKEN_FAILED)

    /**
     * Changing one of these strings changes the event name the page receives, so the web side must
     * listen for the same string.
     */
    companion object {
        const val SIGNED_IN = "onSignedIn"
        const val SIGN_IN_FAILED = "onSignInFailed"
        const val SIGN_IN_CANCELLED = "onSignInCancelled"
        const val SIGNED_OUT = "onSignedOut"
        const val SIGN_OUT_FAILED = "onSignOutFailed"
        const val REFRESH_TOKEN_FAILED = "onRefreshTokenFailed"
    }
}
