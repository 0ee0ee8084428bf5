/*
 * Delivers each auth event synchronously, on the caller's thread, to the two listener lists in
 * turn. Both lists are copy-on-write, so a listener added or removed while an event is being
 * delivered only takes part from the next event on. An exception thrown by a listener leaves the
 * dispatch, and the listeners after it are not called for that event.
 */
package uk.co.quarator.iDAuth

import java.util.concurrent.CopyOnWriteArrayList
import uk.co.quarator.iDAuth.events.MarketingOptInEvent
import uk.co.quarator.iDAuth.events.RefreshTokenFailedEvent
import uk.co.quarator.iDAuth.events.SignInCancelledEvent
import uk.co.quarator.iDAuth.events.SignInFailedEvent
import uk.co.quarator.iDAuth.events.SignOutFailedEvent
import uk.co.quarator.iDAuth.events.SignedInEvent
import uk.co.quarator.iDAuth.events.SignedOutEvent

/**
 * Fans each event out to the toolkit's internal listeners first, then to the app's listeners.
 * A listener is held once however often it is added; null is ignored.
 */
class AuthorizationEventDispatcher {
    private val internalListeners = CopyOnWriteArrayList<AuthorizationEventListener>()
    private val listeners = CopyOnWriteArrayList<AuthorizationEventListener>()

    /**
     * Internal listeners have no remove method, so once added they stay for the life of the
     * dispatcher.
     */
    fun addInternalListener(listener: AuthorizationEventListener?) {
        listener?.let { internalListeners.addIfAbsent(it) }
    }

    fun addListener(listener: AuthorizationEventListener?) {
        listener?.let { listeners.addIfAbsent(it) }
    }

    /**
     * Only app listeners can be removed; removing null or a listener never added changes nothing.
     */
    fun removeListener(listener: AuthorizationEventListener?) {
        listeners.remove(listener)
    }

    /**
     * Every event method below is a one-line call of this, so a new event type needs a listener
     * callback plus one such method.
     */
    private fun dispatch(action: (AuthorizationEventListener) -> Unit) {
        internalListeners.forEach(action)
        listeners.forEach(action)
    }

    fun onSignInEvent(event: SignedInEvent) = dispatch { it.onSignInEvent(event) }

    fun onSignInFailed(event: SignInFailedEvent) = dispatch { it.onSignInFailed(event) }

    fun onSignInCancelled(event: SignInCancelledEvent) = dispatch { it.onSignInCancelled(event) }

    fun onMarketingOptInReceived(event: MarketingOptInEvent) = dispatch { it.onMarketingOptInReceived(event) }

    fun onSignOut(event: SignedOutEvent) = dispatch { it.onSignOut(event) }

    fun onSignOutFailed(event: SignOutFailedEvent) = dispatch { it.onSignOutFailed(event) }

    fun onRefreshTokenFailed(event: RefreshTokenFailedEvent) = dispatch { it.onRefreshTokenFailed(event) }

    fun onActiveUserChanged() = dispatch { it.onActiveUserChanged() }
}
