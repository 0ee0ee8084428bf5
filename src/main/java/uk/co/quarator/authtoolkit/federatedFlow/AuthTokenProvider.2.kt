package uk.co.quarator.authtoolkit.federatedFlow

/**
 * Converts seconds to milliseconds, e.g. "3600" gives 3600000; unparsable text gives two hours
 * (7200000).
 */
internal fun String.toExpiresInMilliseconds(): Long {
    val defaultExpiresIn = 2 * 60 * 60 * 1000L
    return toLongOrNull()?.times(1000) ?: defaultExpiresIn
}
