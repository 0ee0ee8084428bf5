/*
 * Runs repeated IDCTA config requests on one background thread, guarding the single scheduled task
 * with the object's lock.
 */
package uk.co.quarator.authtoolkit.idctaConfig

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

interface PollingService {
    fun start()
    fun stop()
}

/**
 * While started, asks for a fresh IDCTA config every [intervalSeconds].
 */
class DefaultPollingService(
    private val idctaConfigRepo: IdctaConfigRepo,
    private val intervalSeconds: Long = 30L,
) : PollingService {
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private var polling: ScheduledFuture<*>? = null

    @Synchronized
    override fun start() {
        if (polling != null) return
        // The first request comes one interval after start, not at once: with the default 30, it
        // runs at 30s, then 30s after each run ends.
        polling = executor.scheduleWithFixedDelay({ idctaConfigRepo.requestIdctaConfig() }, intervalSeconds, intervalSeconds, TimeUnit.SECONDS)
    }

    @Synchronized
    override fun stop() {
        // Passing false lets a request already running finish, and start may schedule polling
        // again afterwards.
        polling?.cancel(false)
        polling = null
    }
}
