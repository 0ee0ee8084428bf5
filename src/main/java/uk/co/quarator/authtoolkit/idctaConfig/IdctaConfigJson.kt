/*
 * Converts an IDCTA config to and from JSON, both for the fetched response and for the stored
 * copy. parse takes every value from its own key, or from the matching value of fallback when the
 * key is absent. write emits the same keys plus idctaConfigEndpointUrl; parse never reads that
 * key, because the caller supplies the URL.
 */
package uk.co.quarator.authtoolkit.idctaConfig

import org.json.JSONException
import org.json.JSONObject
import uk.co.quarator.authtoolkit.FlagpoleState
import uk.co.quarator.authtoolkit.FlagpolesAvailability

/**
 * The IDCTA config as JSON: objects "nma", "federated", "profiles", "endpoints" and "flagpoles",
 * keyed by the getter names of the endpoint classes (signInUrl, callbackEndpoint, signIn, ...).
 * A part or key left out keeps the value of [fallback].
 */
internal object IdctaConfigJson {

    /**
     * Any JSONException, whether from malformed text or from a root that is not an object, gives
     * null, and callers then keep the config they already had.
     */
    fun parse(json: String, endpointUrl: String, fallback: IdctaConfig): IdctaConfig? = try {
        val root = JSONObject(json)
        // A missing section becomes an empty object, so every key in it falls back. For example,
        // {"nma":{"signInUrl":"a"}} gives signInUrl "a" and takes every other value from fallback.
        val nma = root.optJSONObject("nma") ?: JSONObject()
        val federated = root.optJSONObject("federated") ?: JSONObject()
        val profiles = root.optJSONObject("profiles") ?: JSONObject()
        val endpoints = root.optJSONObject("endpoints") ?: JSONObject()
        val flagpoles = root.optJSONObject("flagpoles") ?: JSONObject()
        // Fallbacks are looked up per value, so a partial section mixes fetched values with
        // fallback values.
        val nmaFallback = fallback.nmaEndpoints
        val federatedFallback = fallback.federatedEndpoints
        // Flagpole values are enum names passed to FlagpoleState.from; a missing key or a JSON
        // null keeps the fallback's state.
        val flags = fallback.flagpoles
        // optString returns the fallback for a missing key or JSON null, and the text form of any
        // other value, so a number 5 becomes "5". The constructor arguments below are positional
        // and all Strings, so their order must match each class's constructor; the compiler won't
        // catch a swap.
        AndroidIdctaConfig(
            IdctaNmaEndpoints(
                nma.optString("signInUrl", nmaFallback.signInUrl),
                nma.optString("signOutUrl", nmaFallback.signOutUrl),
                nma.optString("refreshUrl", nmaFallback.refreshUrl),
                nma.optString("userDetailsUrl", nmaFallback.userDetailsUrl),
                nma.optString("profileCreationUrl", nmaFallback.profileCreationUrl),
            ),
            IdctaFederatedEndpoints(
                federated.optString("signInEndpoint", federatedFallback.signInEndpoint),
                federated.optString("registerEndpoint", federatedFallback.registerEndpoint),
                federated.optString("skipUnder13RegistrationEndpoint", federatedFallback.skipUnder13RegistrationEndpoint),
                federated.optString("callbackEndpoint", federatedFallback.callbackEndpoint),
                federated.optString("authoriseEndpoint", federatedFallback.authoriseEndpoint),
                federated.optString("needHelpSigningInUrl", federatedFallback.needHelpSigningInUrl),
            ),
            IdctaProfilesEndpoints(profiles.optString("profilesListUrl", fallback.profilesEndpoints.profilesListUrl)),
            IdctaEndpoints(
                endpoints.optString("settingsUrl", fallback.endpoints.settingsUrl),
                endpoints.optString("accessTokenUrl", fallback.endpoints.accessTokenUrl),
            ),
            FlagpolesAvailability(
                flagpoles.optString("signIn", null)?.let { FlagpoleState.from(it) } ?: flags.signIn,
                flagpoles.optString("tokenRefresh", null)?.let { FlagpoleState.from(it) } ?: flags.tokenRefresh,
                flagpoles.optString("profileCreation", null)?.let { FlagpoleState.from(it) } ?: flags.profileCreation,
            ),
            endpointUrl,
        )
    } catch (e: JSONException) {
        null
    }

    /**
     * put drops a key whose value is null, so a null URL such as profileCreationUrl is left out
     * and takes the fallback's value on the next parse. Flagpoles are written as enum names, the
     * form parse hands to FlagpoleState.from.
     */
    fun write(config: IdctaConfig): String = JSONObject()
        .put("nma", JSONObject()
            .put("signInUrl", config.nmaEndpoints.signInUrl)
            .put("signOutUrl", config.nmaEndpoints.signOutUrl)
            .put("refreshUrl", config.nmaEndpoints.refreshUrl)
            .put("userDetailsUrl", config.nmaEndpoints.userDetailsUrl)
            .put("profileCreationUrl", config.nmaEndpoints.profileCreationUrl))
        .put("federated", JSONObject()
            .put("signInEndpoint", config.federatedEndpoints.signInEndpoint)
            .put("registerEndpoint", config.federatedEndpoints.registerEndpoint)
            .put("skipUnder13RegistrationEndpoint", config.federatedEndpoints.skipUnder13RegistrationEndpoint)
            .put("callbackEndpoint", config.federatedEndpoints.callbackEndpoint)
            .put("authoriseEndpoint", config.federatedEndpoints.authoriseEndpoint)
            .put("needHelpSigningInUrl", config.federatedEndpoints.needHelpSigningInUrl))
        .put("profiles", JSONObject().put("profilesListUrl", config.profilesEndpoints.profilesListUrl))
        .put("endpoints", JSONObject()
            .put("settingsUrl", config.endpoints.settingsUrl)
            .put("accessTokenUrl", config.endpoints.accessTokenUrl))
        .put("flagpoles", JSONObject()
            .put("signIn", config.flagpoles.signIn.name)
            .put("tokenRefresh", config.flagpoles.tokenRefresh.name)
            .put("profileCreation", config.flagpoles.profileCreation.name))
        .put("idctaConfigEndpointUrl", config.idctaConfigEndpointUrl)
        .toString()
}
