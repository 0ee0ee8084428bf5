/*
 * Receives the outcome of a refresh. TokenRefreshCoordinator calls it from its executor, with the
 * app's client id in either event.
 */
package uk.co.quarator.iDAuth

import uk.co.quarator.iDAuth.events.RefreshTokenCompletedEvent
import uk.co.quarator.iDAuth.events.RefreshTokenFailedEvent

interface RefreshEventListener {
    fun onRefreshTokenCompleted(event: RefreshTokenCompletedEvent)
    fun onRefreshTokenFailed(event: RefreshTokenFailedEvent)
}
