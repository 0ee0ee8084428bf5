/*
 * Call updateCurrentThread before post, so posted work reaches the intended thread.
 */
package uk.co.quarator.authtoolkit

/**
 * Runs work on the thread that last called updateCurrentThread (or a looper thread of its own).
 */
interface CurrentThreadWorker {
    fun updateCurrentThread()
    fun post(runnable: Runnable)
}
