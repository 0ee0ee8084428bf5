/*
 * parseExperimentConfigDataModel reads the datafile JSON with Gson into these classes. Items refer
 * to each other by id strings, such as FeatureFlag.experimentIds and rolloutId. An empty body
 * makes Gson return null, which becomes IllegalArgumentException.
 */
package uk.co.quarator.authtoolkitexperimentation.data

import com.google.gson.Gson

/**
 * The parts of the experiment datafile the toolkit reads. Every field has a default so that Gson
 * builds through the no-argument constructor and absent lists stay empty rather than null.
 */
data class ExperimentConfigDataModel(
    val accountId: String? = null,
    val featureFlags: List<FeatureFlag> = emptyList(),
    val experiments: List<Experiment> = emptyList(),
    val events: List<Event> = emptyList(),
    val rollouts: List<Rollout> = emptyList()
)

data class FeatureFlag(
    val id: String = "",
    val key: String = "",
    val rolloutId: String? = null,
    val experimentIds: List<String> = emptyList()
)

/**
 * layerId, variations and forcedVariations default to null, not empty, so readers must check for
 * null when the key is absent.
 */
data class Experiment(
    val id: String = "",
    val key: String = "",
    val layerId: String? = null,
    val variations: List<Variation>? = null,
    val trafficAllocation: List<TrafficAllocation> = emptyList(),
    val forcedVariations: Map<String, String>? = null
)

data class Variation(
    val id: String = "",
    val key: String = "",
    val featureEnabled: Boolean = false
)

data class TrafficAllocation(
    val entityId: String? = null,
    val endOfRange: Int = 0
)

/**
 * A rollout's rules use the same Experiment shape as experiments do.
 */
data class Rollout(
    val id: String = "",
    val experiments: List<Experiment> = emptyList()
)

data class Event(
    val id: String = "",
    val key: String = "",
    val experimentIds: List<String> = emptyList()
)

/**
 * Throws on a body that is not a JSON object.
 */
fun parseExperimentConfigDataModel(json: String): ExperimentConfigDataModel =
    Gson().fromJson(json, ExperimentConfigDataModel::class.java)
        ?: throw IllegalArgumentException("Empty datafile")
