package uk.co.quarator.authtoolkit.circuitBreaker

/**
 * This class is used to trigger the circuitBreaker status.
 * The circuit breaker is a cycle(triggered by SDK's public enable method) which
 * triggers active when the cycle is started and returns
 * the status of the circuit breaker whether its active or inactive by
 * checking  the cycle time interval (with circuitBreakerDurationInSeconds).
 */
class DefaultCircuitBreaker(
    private val circuitBreakerDurationInSeconds: Int,
    private val randomJitter: Int
) : CircuitBreaker {

    /**
     * Null until enable() is first called. Status is Inactive while null.
     */
    private var savedTimeStamp: Long? = null

    override fun enable() {
        savedTimeStamp = System.currentTimeMillis()
    }

    override fun status(): CircuitBreakerStatus {
        val currentTimeStamp = System.currentTimeMillis()

        return savedTimeStamp?.let { lastTimeStamp ->
            if (isActive(lastTimeStamp, currentTimeStamp)) {
                CircuitBreakerStatus.Active(lastTimeStamp)
            } else {
                // After expiry this stays Inactive until enable() stores a new timestamp.
                savedTimeStamp = 0
                CircuitBreakerStatus.Inactive
            }
        } ?: CircuitBreakerStatus.Inactive
    }

    /**
     * Active while now is before start + duration + jitter. For example, 30 s and a 500 jitter
     * keep it active until start + 30500 ms.
     */
    private fun isActive(lastTimeStamp: Long, currentTimeStamp: Long): Boolean {
        val durationInMillis = circuitBreakerDurationInSeconds * 1000
        val calculatedTime = lastTimeStamp + durationInMillis + randomJitter
        return calculatedTime > currentTimeStamp
    }
}
