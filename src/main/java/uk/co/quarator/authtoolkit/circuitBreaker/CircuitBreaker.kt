/*
 * Reports the breaker's state; Active carries a timestamp and Inactive carries none.
 */
package uk.co.quarator.authtoolkit.circuitBreaker

interface CircuitBreaker {
    fun enable()
    fun status(): CircuitBreakerStatus
}

sealed class CircuitBreakerStatus {
    data class Active(val lastTimeStamp: Long) : CircuitBreakerStatus()
    object Inactive : CircuitBreakerStatus()
}
