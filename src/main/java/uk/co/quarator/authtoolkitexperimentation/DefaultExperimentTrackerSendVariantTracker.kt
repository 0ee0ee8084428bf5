package uk.co.quarator.authtoolkitexperimentation

import uk.co.quarator.authtoolkitexperimentation.data.ExperimentModel
import uk.co.quarator.httpclient.request.BBCHttpRequestBuilder

/**
 * This evaluates to null when there is no experiment id. A request is sent only when eventTracking
 * is set, which rules out rollout fallbacks and forced variants.
 */
internal fun sendVariantTracker(
    experimentModel: ExperimentModel,
    defaultExperimentTracker: DefaultExperimentTracker,
    activateCampaign: Boolean,
    key: String
) =
    experimentModel.experimentId?.let {
        // if a device has been selected for the feature flag to be activated/deactivated,
        // we create the post body and push the result to the OptimizelyAPI
        if (experimentModel.eventTracking) {
            val postBody = defaultExperimentTracker.createPostBody(
                activateCampaign,
                experimentModel,
                key
            )

            val request = BBCHttpRequestBuilder.to(defaultExperimentTracker.eventsUrl)
                .withPostBody(postBody)
                .withMethod("POST")
                .withHeader("content-type", "application/json")
                .build()

            // Fire-and-forget: success and failure are both discarded, so failed events are
            // neither retried nor reported.
            defaultExperimentTracker.httpClient.sendRequest(
                request,
                {
                    // response ignored
                },
                { e ->
                    // error ignored
                }
            )
        }
    }
