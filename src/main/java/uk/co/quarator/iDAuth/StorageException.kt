/*
 * Without a message, the cause's message is used; if both are missing, the message is null.
 */
package uk.co.quarator.iDAuth

class StorageException(message: String? = null, cause: Throwable? = null) : Exception(message ?: cause?.message, cause)
