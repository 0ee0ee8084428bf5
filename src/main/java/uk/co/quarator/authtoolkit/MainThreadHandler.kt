/*
 * Runs each block on the main thread, queued even when run is called from there, never inline.
 */
package uk.co.quarator.authtoolkit

import android.os.Handler
import android.os.Looper

interface MainThreadHandler {
    fun run(block: () -> Unit)
}

/**
 * Posts each block to the main looper.
 */
class AndroidMainLooper : MainThreadHandler {
    private val handler = Handler(Looper.getMainLooper())

    override fun run(block: () -> Unit) {
        handler.post(block)
    }
}
