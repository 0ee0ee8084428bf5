/*
 * Hands each runnable to a private executor and returns at once, without waiting for it to run.
 */
package uk.co.quarator.authtoolkit

import java.util.concurrent.Executors
import uk.co.quarator.iDAuth.SignOutRunnableExecutor

/**
 * Runs sign-out work off the caller's thread, one task at a time.
 */
class AsyncSignOutRunnableExecutor : SignOutRunnableExecutor {
    /**
     * Runnables run in the order they were submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun execute(runnable: Runnable) {
        executor.execute(runnable)
    }
}
