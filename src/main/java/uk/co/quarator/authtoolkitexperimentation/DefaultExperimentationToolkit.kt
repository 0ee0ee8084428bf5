/*
 * Resolves experiment variants for one randomly generated user per instance and reports campaign
 * activations and events to a tracker. Construction blocks for up to three seconds fetching the
 * config, and the model factory is built from it; with no config every lookup yields null, so
 * public calls return null or do nothing. Each public method goes through getModel, which caches
 * one model per experiment key. Activation reaches the tracker only the first time for each
 * experiment name, and sendEvent activates before it logs.
 */
package uk.co.quarator.authtoolkitexperimentation

import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import uk.co.quarator.authtoolkitexperimentation.data.ExperimentConfigDataModel
import uk.co.quarator.authtoolkitexperimentation.data.ExperimentModel
import uk.co.quarator.authtoolkitexperimentation.interfaces.ExperimentFetcher
import uk.co.quarator.authtoolkitexperimentation.interfaces.ExperimentModelFactory
import uk.co.quarator.authtoolkitexperimentation.interfaces.ExperimentTracker
import uk.co.quarator.authtoolkitexperimentation.interfaces.ExperimentationToolkit
import uk.co.quarator.authtoolkitshared.EventKey
import uk.co.quarator.authtoolkitshared.ExperimentKeys
import uk.co.quarator.authtoolkitshared.Variant

class DefaultExperimentationToolkit(
    private val experimentFetcher: ExperimentFetcher,
    private val experimentTracker: ExperimentTracker
) : ExperimentationToolkit {
    /**
     * Maps the experiment key to its built model; a null build is not stored, so it is tried again
     * on the next call.
     */
    private val modelCache = mutableMapOf<String, ExperimentModel>()
    /**
     * Names of experiments already reported active; checked by name, not by key as the model cache
     * is.
     */
    private val activeCampaigns = mutableListOf<String>()

    private var experimentConfigDataModel: ExperimentConfigDataModel? = null
    private var modelFactory: ExperimentModelFactory? = null
    /**
     * Set once in init, so every lookup from this instance buckets the same user.
     */
    private var userId: UUID

    init {
        // The config stays null if fetching takes longer than three seconds
        experimentConfigDataModel = runBlocking {
            withTimeoutOrNull(3000L) {
                experimentFetcher.fetchDataFile()
            }
        }
        modelFactory = getExperimentModelFactory()

        userId = UUID.randomUUID()
    }

    /**
     * With no config this gives null, and getModel then returns null for every experiment.
     */
    private fun getExperimentModelFactory(): ExperimentModelFactory? {
        return experimentConfigDataModel?.let {
            DefaultExperimentModelFactory(
                it,
                DefaultExperimentVariantAssigner(DefaultExperimentHashedModulusCalculator())
            )
        }
    }

    override fun getVariant(
        experimentKey: ExperimentKeys,
        forcedVariant: String?
    ): Variant? {
        val model = getModel(
            userId = userId,
            experimentKey = experimentKey,
            forcedVariant = forcedVariant
        )

        // A missing model, or a variantKey that matches no Variant entry, gives null.
        return Variant.entries.firstOrNull { it.key == model?.variantKey }
    }

    override fun activateCampaign(experimentKey: ExperimentKeys) {
        val model = getModel(userId = userId, experimentKey)
        model?.let { activateCampaign(experimentKey, it) }
    }

    override fun sendEvent(experimentKey: ExperimentKeys, eventKey: EventKey) {
        val model = getModel(userId = userId, experimentKey)
        model?.let {
            // Blocks the calling thread until both tracker calls finish; activation runs first so
            // the event follows the campaign's activation.
            runBlocking {
                activateCampaign(experimentKey, it)
                experimentTracker.logEvent(
                    experimentModel = it,
                    eventKey = eventKey.key
                )
            }
        }
    }

    private fun activateCampaign(experimentKey: ExperimentKeys, model: ExperimentModel) {
        if (!activeCampaigns.contains(experimentKey.name)) {
            runBlocking {
                // Added before the tracker call, so if that call throws the name stays marked and
                // activation is not sent again.
                activeCampaigns.add(experimentKey.name)
                experimentTracker.activateCampaign(model)
            }
        }
    }

    private fun getModel(
        userId: UUID,
        experimentKey: ExperimentKeys,
        forcedVariant: String? = null,
    ): ExperimentModel? =
        // The cache is keyed by the experiment key alone, so forcedVariant takes effect only on the
        // first lookup for that experiment.
        modelCache[experimentKey.key] ?: run {
            val model = modelFactory?.create(
                featureFlagKey = experimentKey.key,
                userId = userId,
                forcedVariant = forcedVariant
            )
            model?.let { modelCache[experimentKey.key] = it }
            model
        }
}
