/*
 * activateCampaign and logEvent differ only in the flag and key they pass to sendVariantTracker.
 * createPostBody builds one report as JSON: the account, then one visitor with one snapshot,
 * holding the experiment decision and a single event.
 */
package uk.co.quarator.authtoolkitexperimentation

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import uk.co.quarator.authtoolkitexperimentation.data.ExperimentModel
import uk.co.quarator.authtoolkitexperimentation.interfaces.ExperimentTracker
import uk.co.quarator.httpclient.BBCHttpClient

/**
 * Reports campaign activations ("impressions") and conversion events to the experiment event
 * endpoint, one visitor snapshot per request. eventsUrl can point at another collector.
 */
class DefaultExperimentTracker(
    internal val httpClient: BBCHttpClient,
    internal val eventsUrl: String = "https://logx.optimizely.com/v1/events"
) : ExperimentTracker {

    /**
     * Always reports under the fixed campaign_activated key, against the experiment's layer.
     */
    override suspend fun activateCampaign(experimentModel: ExperimentModel) {
        sendVariantTracker(experimentModel, this, true, CAMPAIGN_ACTIVATED)
    }

    /**
     * The caller's eventKey becomes both the reported key and the event type.
     */
    override suspend fun logEvent(experimentModel: ExperimentModel, eventKey: String) {
        sendVariantTracker(experimentModel, this, false, eventKey)
    }

    /**
     * An activation is reported against the experiment's layer; an event against the datafile event
     * with that key (the key itself when the experiment lists no such event).
     */
    fun createPostBody(activateCampaign: Boolean, experimentModel: ExperimentModel, key: String): String {
        // Example: for key "signup" and events [{id "42", key "signup"}], the entity is "42"; with
        // no matching event it is "signup" itself.
        val entityId = if (activateCampaign) {
            experimentModel.layerId
        } else {
            experimentModel.events.firstOrNull { it.key == key }?.id ?: key
        }
        // Android's org.json drops a key put with a null value, so a null layerId, experimentId or
        // variantId is left out of the body.
        val decision = JSONObject()
            .put("campaign_id", experimentModel.layerId)
            .put("experiment_id", experimentModel.experimentId)
            .put("variation_id", experimentModel.variantId)
            .put("is_campaign_holdback", false)
        // timestamp and uuid are taken fresh on each call, so every report carries its own time
        // and id.
        val event = JSONObject()
            .put("entity_id", entityId)
            .put("key", key)
            .put("type", key)
            .put("timestamp", System.currentTimeMillis())
            .put("uuid", UUID.randomUUID().toString())
        val snapshot = JSONObject()
            .put("decisions", JSONArray().put(decision))
            .put("events", JSONArray().put(event))
        val visitor = JSONObject()
            .put("visitor_id", experimentModel.userId)
            .put("attributes", JSONArray())
            .put("snapshots", JSONArray().put(snapshot))
        return JSONObject()
            .put("account_id", experimentModel.accountId)
            .put("visitors", JSONArray().put(visitor))
            .put("anonymize_ip", true)
            .put("client_name", "authtoolkit-android")
            .put("client_version", "25.9.0")
            .put("enrich_decisions", true)
            .toString()
    }

    private companion object {
        const val CAMPAIGN_ACTIVATED = "campaign_activated"
    }
}
