/*
 * Keeps one current IDCTA config in memory and replaces it whenever a fetch returns parseable
 * JSON. The asynchronous and the blocking request both end in onResponse, which updates memory and
 * the store together. Every getter reads whatever config is current at the moment it is called.
 */
package uk.co.quarator.authtoolkit.idctaConfig

import uk.co.quarator.authtoolkit.FlagpolesAvailability
import uk.co.quarator.httpclient.BBCHttpClient
import uk.co.quarator.httpclient.BBCHttpResponse
import uk.co.quarator.httpclient.request.BBCHttpRequestBuilder
import uk.co.quarator.iDAuth.AuthConfig

/**
 * Fetches the IDCTA config from the config's idctaConfigUrl. Until a fetch succeeds, the stored
 * config from an earlier launch is used, or else the built-in default.
 */
class AndroidIdctaConfigRepo(
    private val store: AndroidIdctaConfigStore,
    private val httpClient: BBCHttpClient,
    private val authConfig: AuthConfig,
) : IdctaConfigRepo {

    private val defaultConfig: IdctaConfig = AndroidIdctaConfig.defaultConfig(authConfig.idctaConfigUrl)

    /**
     * Written on the response path and read by the getters from any thread, so the swapped
     * reference has to be visible across threads.
     */
    @Volatile
    private var lastKnownConfig: IdctaConfig = store.load(defaultConfig) ?: defaultConfig

    override fun requestIdctaConfig() {
        // Request failures are ignored, so the previous config stays in use.
        httpClient.sendRequest(request(), { response -> onResponse(response) }, { })
    }

    override fun blockingRequestIdctaConfig(): IdctaConfig {
        httpClient.makeRequest(request()).response?.let { onResponse(it) }
        return lastKnownConfig
    }

    override fun requestFlagpoles() = requestIdctaConfig()

    override fun getLastKnownFlagpoles(): FlagpolesAvailability = lastKnownConfig.flagpoles

    override fun getLastKnownNmaEndpoints(): IdctaNmaEndpoints = lastKnownConfig.nmaEndpoints

    override fun getLastKnownFederatedEndpoints(): IdctaFederatedEndpoints = lastKnownConfig.federatedEndpoints

    override fun getLastKnownProfilesEndpoints(): IdctaProfilesEndpoints = lastKnownConfig.profilesEndpoints

    override fun getLastKnownEndpoints(): IdctaEndpoints = lastKnownConfig.endpoints

    private fun request() = BBCHttpRequestBuilder.to(authConfig.idctaConfigUrl).build()

    private fun onResponse(response: BBCHttpResponse<ByteArray>) {
        val data = response.responseData ?: return
        // The fallback is the built-in default, not lastKnownConfig, so a key missing from the
        // fetched JSON reverts to its default instead of keeping an earlier fetched value. Missing
        // data or bad JSON returns early and leaves both memory and store unchanged.
        val config = IdctaConfigJson.parse(String(data), authConfig.idctaConfigUrl, defaultConfig) ?: return
        lastKnownConfig = config
        store.save(config)
    }
}
