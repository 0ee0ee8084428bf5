/*
 * Holds one dispatcher for the whole process; @JvmStatic lets Java callers use getInstance() as a
 * static call.
 */
package uk.co.quarator.iDAuth

/**
 * The one dispatcher of the process, shared by every AuthManager and the toolkit.
 */
object AuthorizationEventDispatcherSingleton {
    private val dispatcher = AuthorizationEventDispatcher()

    @JvmStatic
    fun getInstance(): AuthorizationEventDispatcher = dispatcher
}
