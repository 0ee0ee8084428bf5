/*
 * Gives the time in milliseconds; SystemClock reads the system clock.
 */
package uk.co.quarator.authtoolkit

interface Clock {
    fun currentTimeMillis(): Long
}

class SystemClock : Clock {
    override fun currentTimeMillis(): Long = System.currentTimeMillis()
}
