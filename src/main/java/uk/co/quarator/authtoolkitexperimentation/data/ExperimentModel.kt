package uk.co.quarator.authtoolkitexperimentation.data

/**
 * One user's place in one experiment: the assigned variation and what the tracker needs to report
 * it. eventTracking is off for rollouts and forced variants.
 */
data class ExperimentModel(
    val accountId: String?,
    val userId: String,
    val experimentId: String?,
    val rolloutId: String?,
    val layerId: String?,
    val variantKey: String?,
    val variantId: String?,
    val events: List<Event>,
    val eventTracking: Boolean
)
