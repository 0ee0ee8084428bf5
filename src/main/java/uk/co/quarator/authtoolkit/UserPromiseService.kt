package uk.co.quarator.authtoolkit

import uk.co.quarator.iDAuth.AuthorizationEventListener

/**
 * Registered with the auth dispatcher as an internal listener, ahead of the app's own listeners.
 * It keeps the event consumer provider for the statistics of those events; every event is
 * handled by the listener's defaults.
 */
class UserPromiseService(val eventConsumerProvider: EventConsumerProvider) : AuthorizationEventListener
