/*
 * Chooses one of an experiment's variations for a user from its traffic allocation, given an
 * optional forced variant and forced-variation map.
 */
package uk.co.quarator.authtoolkitexperimentation.interfaces

import uk.co.quarator.authtoolkitexperimentation.data.TrafficAllocation
import uk.co.quarator.authtoolkitexperimentation.data.Variation
import java.util.UUID

interface ExperimentVariantAssigner {
    fun assignVariant(
        userId: UUID,
        trafficAllocationList: List<TrafficAllocation>,
        variations: List<Variation>,
        forcedVariant: String?,
        forcedVariations: Map<String, String>?
    ): String?
}
