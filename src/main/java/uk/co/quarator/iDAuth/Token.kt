/*
 * The common shape of access and ID tokens; hashedUserId may be absent.
 */
package uk.co.quarator.iDAuth

/**
 * A stored token value with its absolute expiry time in epoch milliseconds.
 */
interface Token {
    val tokenValue: String
    val expiryTime: Long
    val hashedUserId: String?
}
