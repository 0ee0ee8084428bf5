/*
 * Picks a variation key for a user. It either reads a forced-variation map or buckets a hash of
 * the user id into traffic ranges, then maps the chosen entity id to an enabled variation.
 */
package uk.co.quarator.authtoolkitexperimentation

import java.util.UUID
import uk.co.quarator.authtoolkitexperimentation.data.TrafficAllocation
import uk.co.quarator.authtoolkitexperimentation.data.Variation
import uk.co.quarator.authtoolkitexperimentation.interfaces.ExperimentHashedModulusCalculator
import uk.co.quarator.authtoolkitexperimentation.interfaces.ExperimentVariantAssigner

internal class DefaultExperimentVariantAssigner(private val experimentHashedModulusCalculator: ExperimentHashedModulusCalculator) :
    ExperimentVariantAssigner {

    override fun assignVariant(
        userId: UUID,
        trafficAllocationList: List<TrafficAllocation>,
        variations: List<Variation>,
        forcedVariant: String?,
        forcedVariations: Map<String, String>?
    ): String? {
        // With both a forced variant and a non-empty map, the map lookup is the whole answer: a
        // variant missing from the map gives null, with no fallback to hashing.
        return if (!forcedVariant.isNullOrEmpty() && !forcedVariations.isNullOrEmpty()) {
            forcedVariations[forcedVariant]
        } else {
            experimentHashedModulusCalculator.calculateModulusValue(userId)
                .let { modulusNumber ->
                    findEntityId(trafficAllocationList, modulusNumber)?.let { entityId ->
                        findVariationKey(variations, entityId)
                    }
                }
        }
    }

    private fun findEntityId(
        trafficAllocationList: List<TrafficAllocation>,
        modulusNumber: Int
    ): String? {
        // The first allocation whose endOfRange exceeds the number wins, so the list must be
        // ascending. With ends 5000 and 10000, the number 7321 lands in the second, and a number
        // at or above 10000 gives null.
        return trafficAllocationList.firstOrNull { model -> modulusNumber < model.endOfRange }
            ?.entityId.takeIf { !it.isNullOrEmpty() }
    }

    private fun findVariationKey(variations: List<Variation>, entityId: String): String? {
        // A disabled variation yields null, as does an entity id that no variation has.
        return variations.firstOrNull { model -> model.id == entityId }
            ?.takeIf { it.featureEnabled }?.key
    }
}
