/*
 * Suspends its caller while the config is refreshed.
 */
package uk.co.quarator.authtoolkit

/**
 * The suspending part of ConfigRepo (a Java interface cannot declare a suspend function).
 */
interface BlockingConfigRefresh {
    suspend fun performBlockingConfigRefresh()
}
