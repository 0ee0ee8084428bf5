/*
 * Holds the outcome of a storage read: either a value or the error that stopped it.
 */
package uk.co.quarator.iDAuth.storage

import uk.co.quarator.iDAuth.StorageException

sealed class StorageResult<out T> {

    /**
     * Typed as Nothing, so a single Failure fits any StorageResult<T>; this lets a Boolean
     * lookup's failure be returned as an AuthUser result.
     */
    class Failure(
        @JvmField val error: Throwable
    ) : StorageResult<Nothing>()

    class Success<out T>(
        @JvmField val value: T
    ) : StorageResult<T>()

    /**
     * An error that is already a StorageException is rethrown as it is; any other error becomes
     * the cause of a new StorageException.
     */
    @Throws(StorageException::class)
    fun getValueOrThrow(): T = when (this) {
        is Success<T> -> value
        is Failure -> throw if (error is StorageException) error else StorageException(cause = error)
    }

    fun getValueOrNull(): T? = when (this) {
        is Success<T> -> value
        is Failure -> null
    }
}
