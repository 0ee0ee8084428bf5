/*
 * Lets a listener handle only the auth events it cares about, since every callback has an empty
 * body by default. The dispatcher calls these on whatever thread raised the event, and internal
 * listeners always run before app listeners.
 */
package uk.co.quarator.iDAuth

import uk.co.quarator.iDAuth.events.MarketingOptInEvent
import uk.co.quarator.iDAuth.events.RefreshTokenFailedEvent
import uk.co.quarator.iDAuth.events.SignInCancelledEvent
import uk.co.quarator.iDAuth.events.SignInFailedEvent
import uk.co.quarator.iDAuth.events.SignOutFailedEvent
import uk.co.quarator.iDAuth.events.SignedInEvent
import uk.co.quarator.iDAuth.events.SignedOutEvent

/**
 * Receives the auth events of the dispatcher. Every callback does nothing unless overridden.
 */
interface AuthorizationEventListener {
    fun onSignInEvent(event: SignedInEvent) {}
    fun onSignInFailed(event: SignInFailedEvent) {}
    fun onSignInCancelled(event: SignInCancelledEvent) {}
    fun onMarketingOptInReceived(event: MarketingOptInEvent) {}
    fun onSignOut(event: SignedOutEvent) {}
    fun onSignOutFailed(event: SignOutFailedEvent) {}
    fun onRefreshTokenFailed(event: RefreshTokenFailedEvent) {}
    /**
     * This is the only callback without an event object, so a listener must look up the new active
     * user itself.
     */
    fun onActiveUserChanged() {}
}
