/*
 * Builds the ExperimentModel for one feature flag from a parsed experiment configuration. create
 * finds the flag by key. getModel then picks the experiment, either the flag's first experiment id
 * or else a rollout experiment, and gathers its events. getExperimentModel asks the variant
 * assigner for a key and resolves the variation id. The key and id sit in fields that every
 * getExperimentModel call resets, so each model carries the values of its own call.
 */
package uk.co.quarator.authtoolkitexperimentation

import java.util.UUID
import uk.co.quarator.authtoolkitexperimentation.data.Event
import uk.co.quarator.authtoolkitexperimentation.data.Experiment
import uk.co.quarator.authtoolkitexperimentation.data.ExperimentConfigDataModel
import uk.co.quarator.authtoolkitexperimentation.data.ExperimentModel
import uk.co.quarator.authtoolkitexperimentation.data.FeatureFlag
import uk.co.quarator.authtoolkitexperimentation.interfaces.ExperimentModelFactory
import uk.co.quarator.authtoolkitexperimentation.interfaces.ExperimentVariantAssigner

internal class DefaultExperimentModelFactory(
    private val experimentConfigDataModel: ExperimentConfigDataModel,
    private val experimentVariantAssigner: ExperimentVariantAssigner
) : ExperimentModelFactory {

    /**
     * getExperimentModel clears these for each model and sets them only when the experiment it
     * receives has variations.
     */
    private var variantKey: String? = null
    private var variantId: String? = null

    override fun create(
        featureFlagKey: String,
        userID: UUID,
        forcedVariant: String?
    ): ExperimentModel? {
        // Any exception while searching or building becomes null, the same result as a key that
        // matches no feature flag.
        return try {
            experimentConfigDataModel.featureFlags.firstOrNull { it.key == featureFlagKey }?.let {
                getModel(it, userID, forcedVariant)
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun getModel(
        featureFlag: FeatureFlag,
        userID: UUID,
        forcedVariant: String?
    ): ExperimentModel {
        // Only the first listed experiment id counts. An empty list gives null, and a blank id is
        // handled the same way, so both take the rollout branch.
        val experimentId = featureFlag.experimentIds.firstOrNull()
        return experimentId?.takeIf { it.isNotBlank() }?.let { nonBlankId ->
            val experiment =
                experimentConfigDataModel.experiments.firstOrNull { it.id == nonBlankId }
            // Events are kept when their own experimentIds include this id. Event tracking is on
            // only when no forced variant was given, so a forced run builds a model with
            // eventTracking false.
            val events = experimentConfigDataModel.events.filter { event -> event.experimentIds.contains(nonBlankId) }
            getExperimentModel(
                nonBlankId,
                experiment,
                userID,
                featureFlag,
                forcedVariant,
                events,
                forcedVariant.isNullOrEmpty()
            )
        } ?: run {
            // no usable experiment id: fall back to the rollout's "deploy" experiment
            val rollout =
                experimentConfigDataModel.rollouts.firstOrNull { it.id == featureFlag.rolloutId }
            // Takes the first experiment of the flag's rollout whose key contains "deploy". This
            // branch passes the raw experimentId, which is null or blank, together with no events
            // and eventTracking false.
            val experiment =
                rollout?.experiments?.firstOrNull { candidate -> candidate.key.contains("deploy") }
            getExperimentModel(
                experimentId,
                experiment,
                userID,
                featureFlag,
                forcedVariant,
                emptyList(),
                false
            )
        }
    }

    private fun getExperimentModel(
        experimentId: String?,
        experiment: Experiment?,
        userID: UUID,
        featureFlag: FeatureFlag,
        forcedVariant: String?,
        events: List<Event>,
        eventTracking: Boolean
    ): ExperimentModel {
        variantKey = null
        variantId = null
        // With no matching experiment or no variations, both fields stay null and the model is
        // still built.
        if (experiment != null && !experiment.variations.isNullOrEmpty()) {
            variantKey =
                experimentVariantAssigner.assignVariant(
                    userID,
                    experiment.trafficAllocation,
                    experiment.variations,
                    forcedVariant,
                    getForcedVariations(featureFlag.key)
                )
            // The id is null when the assigner returned null or a key that no variation carries.
            variantId = experiment.variations.firstOrNull { it.key == variantKey }?.id
        }
        return ExperimentModel(
            experimentConfigDataModel.accountId,
            userID.toString(),
            experimentId,
            featureFlag.rolloutId,
            experiment?.layerId,
            variantKey,
            variantId,
            events,
            eventTracking
        )
    }

    private fun getForcedVariations(key: String?): Map<String, String>? {
        // Forced variations come from the experiment named by the flag's first experiment id,
        // looked up again here. In the rollout branch they may therefore belong to a different
        // experiment than the one being assigned.
        val featureFlag = experimentConfigDataModel?.featureFlags?.firstOrNull { it.key == key }
        val experiment =
            experimentConfigDataModel?.experiments?.firstOrNull { it.id == featureFlag?.experimentIds?.firstOrNull() }
        return experiment?.forcedVariations
    }
}
