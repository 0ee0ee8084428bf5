package uk.co.quarator.iDAuth.events

import java.util.UUID

/**
 * A fresh UUID per attempt; the id is kept until reset.
 */
class SequenceIdGenerator : IdGenerator {
    private var sequenceId: String? = null

    @Synchronized
    override fun generateSequenceId(): String = UUID.randomUUID().toString().also { sequenceId = it }

    @Synchronized
    override fun resetSequenceId() {
        sequenceId = null
    }
}
