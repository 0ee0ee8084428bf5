/*
 * Maps a user id to a fixed traffic bucket for experiment assignment.
 */
package uk.co.quarator.authtoolkitexperimentation.interfaces

import java.util.UUID

interface ExperimentHashedModulusCalculator {
    /** A bucket in 0 until 10000, the same every time for the same user. */
    fun calculateModulusValue(userId: UUID): Int
}
