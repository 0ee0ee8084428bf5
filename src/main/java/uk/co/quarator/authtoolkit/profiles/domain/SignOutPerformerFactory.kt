/*
 * Builds a SignOutPerformer on top of the sign-out coordinator and the authorization event
 * dispatcher. A user-selected sign-out registers a one-time listener. A forced sign-out only
 * signals the coordinator.
 */
package uk.co.quarator.authtoolkit.profiles.domain

import uk.co.quarator.iDAuth.AuthorizationEventDispatcher
import uk.co.quarator.iDAuth.AuthorizationEventListener
import uk.co.quarator.iDAuth.events.SignOutFailedEvent
import uk.co.quarator.iDAuth.events.SignedOutEvent
import uk.co.quarator.iDAuth.v5.signout.SignOutCoordinator

internal object SignOutPerformerFactory {

    /**
     * Sign-outs go through the coordinator, whose outcome arrives only as a dispatcher event; a
     * user-selected sign-out listens for the next one and reports it to its callback.
     */
    fun generateSignOutPerformer(
        signOutCoordinator: SignOutCoordinator,
        dispatcher: AuthorizationEventDispatcher
    ): SignOutPerformer = object : SignOutPerformer {

        override fun performUserSelectedSignOut(callback: (PerformSignOutResult) -> Unit, isGlobalSignOut: Boolean) {
            val listener = object : AuthorizationEventListener {
                override fun onSignOut(event: SignedOutEvent) = finish(PerformSignOutResult.Success)

                override fun onSignOutFailed(event: SignOutFailedEvent) = finish(PerformSignOutResult.Failure)

                private fun finish(result: PerformSignOutResult) {
                    // The listener removes itself before calling back, so one request reaches its
                    // callback once and later sign-out events do not reach it.
                    dispatcher.removeListener(this)
                    callback(result)
                }
            }
            // The listener is added before onReady, so an event dispatched during onReady is still
            // heard.
            dispatcher.addListener(listener)
            signOutCoordinator.onReady(USER_REQUESTED, isGlobalSignOut)
        }

        override fun performForcedSignOut(error: Throwable) {
            // This is always a global sign-out with the token-revoked reason. No listener is
            // added, so its outcome is not reported here.
            signOutCoordinator.onReady(TOKEN_REVOKED, true)
        }
    }

    // The coordinator's sign-out reasons.
    private const val USER_REQUESTED = 1
    private const val TOKEN_REVOKED = 3
}
