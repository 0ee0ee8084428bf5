/*
 * Keeps one random UUID string until it is reset.
 */
package uk.co.quarator.iDAuth.events

import java.util.UUID

/**
 * One id per sign-in journey: attempts keep getting the same id (a cancelled attempt and its
 * retry stay linked) until a completed sign-in resets it.
 */
class SequenceIdGenerator : IdGenerator {
    private var sequenceId: String? = null

    /**
     * Synchronized so that two first callers cannot each create an id. For example, calls give X,
     * X, and then, after a reset, a new Y.
     */
    @Synchronized
    override fun generateSequenceId(): String = sequenceId ?: UUID.randomUUID().toString().also { sequenceId = it }

    @Synchronized
    override fun resetSequenceId() {
        sequenceId = null
    }
}
