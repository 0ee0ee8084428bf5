/*
 * A fun interface, so a lambda or an executor's execute reference can implement it.
 */
package uk.co.quarator.iDAuth

/**
 * Runs the user-requested sign-out off the caller's thread.
 */
fun interface SignOutRunnableExecutor {
    fun execute(runnable: Runnable)
}
