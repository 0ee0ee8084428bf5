/*
 * Sends experiment reports: one when a campaign is activated, and one per logged event key.
 */
package uk.co.quarator.authtoolkitexperimentation.interfaces

import uk.co.quarator.authtoolkitexperimentation.data.ExperimentModel

interface ExperimentTracker {
    suspend fun activateCampaign(experimentModel: ExperimentModel)
    suspend fun logEvent(experimentModel: ExperimentModel, eventKey: String)
}
