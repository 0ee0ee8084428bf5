/*
 * Returns a random delay of 0 to 5000 milliseconds inclusive.
 */
package uk.co.quarator.authtoolkit.circuitBreaker

import kotlin.random.Random

/**
 * A random extra of up to five seconds, so that apps do not all retry at the same moment.
 */
class DefaultJitterProvider {
    /**
     * The +1 is needed because nextInt's upper bound is exclusive.
     */
    fun getJitterInMillis(): Int = Random.nextInt(0, MAX_JITTER_MILLIS + 1)

    private companion object {
        const val MAX_JITTER_MILLIS = 5000
    }
}
