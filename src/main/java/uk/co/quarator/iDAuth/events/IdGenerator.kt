/*
 * Hands out the current sequence id and clears it.
 */
package uk.co.quarator.iDAuth.events

/**
 * Ties the stats of one sign-in attempt together.
 */
interface IdGenerator {
    fun generateSequenceId(): String
    fun resetSequenceId()
}
