/*
 * Sends one tracking call through a new DefaultExperimentTracker: either a campaign activation or
 * a named event for the given experiment.
 */
package uk.co.quarator.authtoolkit

import uk.co.quarator.authtoolkitexperimentation.DefaultExperimentTracker
import uk.co.quarator.authtoolkitexperimentation.data.ExperimentModel
import uk.co.quarator.httpclient.BBCHttpClient

suspend fun sendOptimizelyEvent(httpClient: BBCHttpClient, isCampaignActivated: Boolean, experimentModel: ExperimentModel, eventKey: String?){
    val experimentTracker = DefaultExperimentTracker(httpClient)
    // Activation wins when both apply; with the campaign inactive and a null event key, nothing is
    // sent.
    when{
        isCampaignActivated -> experimentTracker.activateCampaign(experimentModel)
        eventKey != null -> experimentTracker.logEvent(experimentModel, eventKey)
    }
}
