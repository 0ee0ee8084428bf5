/*
 * Starts a refresh of the current tokens and answers through the listener.
 */
package uk.co.quarator.iDAuth

interface TokenRefresher {
    fun refreshToken(callback: RefreshEventListener)
}
