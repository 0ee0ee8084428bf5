/*
 * Forwards the auth toolkit's active-user callback to the shared
 * AuthorizationEventDispatcherSingleton, fetching the instance afresh on every call.
 */
package uk.co.quarator.iDAuth

import uk.co.quarator.authtoolkit.profiles.listeners.ActiveUserChangedListener

/**
 * Tells the auth listeners that a profile switch changed the active user.
 */
class ActiveUserChangedListenerImpl : ActiveUserChangedListener {
    override fun onActiveUserChanged() {
        AuthorizationEventDispatcherSingleton.getInstance().onActiveUserChanged()
    }
}
