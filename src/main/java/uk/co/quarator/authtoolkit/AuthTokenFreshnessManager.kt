/*
 * Repeats a token check on the background executor between start and stop. It refreshes only for a
 * signed-in user whose token fails validation.
 */
package uk.co.quarator.authtoolkit

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import uk.co.quarator.iDAuth.AuthManager

/**
 * While started (the app is in the foreground), checks the signed-in user's access token every
 * minute and refreshes it before it expires.
 */
class AuthTokenFreshnessManager(
    private val authManager: AuthManager,
    private val tokenRefresher: TokenRefresher,
    private val backgroundExecutor: ScheduledExecutorService,
    private val tokenValidator: TokenValidator,
) {
    private var checks: ScheduledFuture<*>? = null

    @Synchronized
    fun start() {
        // Calling start twice keeps a single schedule.
        if (checks != null) return
        // The first check runs at once, then each one 60 seconds after the previous run ends.
        checks = backgroundExecutor.scheduleWithFixedDelay({ checkToken() }, 0, CHECK_INTERVAL_SECONDS, TimeUnit.SECONDS)
    }

    @Synchronized
    fun stop() {
        // false lets a running check finish; null lets start schedule again.
        checks?.cancel(false)
        checks = null
    }

    private fun checkToken() {
        if (authManager.isSignedIn() && !tokenValidator.validate()) {
            // Both outcomes are ignored; the next check retries if the token is still invalid.
            tokenRefresher.refresh({ }, { _, _ -> })
        }
    }

    private companion object {
        const val CHECK_INTERVAL_SECONDS = 60L
    }
}
