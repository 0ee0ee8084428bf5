/*
 * Saves a config as JSON under one storage key and rebuilds it on load, filling any gaps from the
 * fallback.
 */
package uk.co.quarator.authtoolkit.idctaConfig

import org.json.JSONObject
import uk.co.quarator.authtoolkit.Storage

/**
 * Keeps the last fetched IDCTA config across launches.
 */
class AndroidIdctaConfigStore(private val storage: Storage) {

    fun save(config: IdctaConfig) {
        storage.setString(KEY, IdctaConfigJson.write(config))
    }

    fun load(fallback: IdctaConfig): IdctaConfig? {
        val json = storage.getString(KEY) ?: return null
        // parse never reads the stored endpoint URL, so it is read here. Malformed stored JSON
        // gives null, and the repo then starts from its default.
        val endpointUrl = runCatching { JSONObject(json).optString("idctaConfigEndpointUrl", fallback.idctaConfigEndpointUrl) }
            .getOrNull() ?: return null
        return IdctaConfigJson.parse(json, endpointUrl, fallback)
    }

    private companion object {
        const val KEY = "IDCTA_CONFIG"
    }
}
