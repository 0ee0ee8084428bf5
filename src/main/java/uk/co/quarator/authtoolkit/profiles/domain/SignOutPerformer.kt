/*
 * The two sign-out paths a profile screen can start: one reports its outcome through a callback,
 * the other reports nothing.
 */
package uk.co.quarator.authtoolkit.profiles.domain

enum class PerformSignOutResult {
    Success,
    Failure
}

interface SignOutPerformer {
    /** Signs out at the user's request; the callback gets the outcome once. */
    fun performUserSelectedSignOut(callback: (PerformSignOutResult) -> Unit, isGlobalSignOut: Boolean)

    /** Signs out because stored data or tokens can no longer be used. */
    fun performForcedSignOut(error: Throwable)
}
