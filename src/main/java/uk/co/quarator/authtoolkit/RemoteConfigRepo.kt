/*
 * Holds the toolkit's remote JSON config. On construction it loads the stored copy, or a default
 * Config, and reports its allow list and fallback custom tab. Refreshes fetch config.json from a
 * debug or release endpoint, with the app version as a path segment. A response that parses is
 * stored with the current version name, replaces the in-memory config and is reported again. Parse
 * failures and network errors leave the existing config unchanged.
 */
package uk.co.quarator.authtoolkit

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import uk.co.quarator.httpclient.BBCHttpClient
import uk.co.quarator.httpclient.BBCHttpResponse
import uk.co.quarator.httpclient.request.BBCHttpRequest
import uk.co.quarator.httpclient.request.BBCHttpRequestBuilder

class RemoteConfigRepo(
    private val storage: Storage,
    private val bbcHttpClient: BBCHttpClient,
    private val buildConfigProvider: BuildConfigProvider,
    private val configReporter: ConfigReporter,
) : ConfigRepo {

    private lateinit var _lastKnownConfig: Config
    private val gson = Gson()

    init {
        // Stored JSON that is missing or fails to parse also falls back to a default Config, so
        // the config is set before any getter runs.
        _lastKnownConfig = getConfigFromStore() ?: Config()
        configReporter.report(_lastKnownConfig.allowList, _lastKnownConfig.fallBackCustomTab)
    }

    /**
     * The URL is fixed once at construction. For example, a release build named 1.2.3 requests
     * CONFIG_ENDPOINT followed by "1.2.3/config.json".
     */
    private val request: BBCHttpRequest<ByteArray> = BBCHttpRequestBuilder.to(getConfigString()).build()
    private val successCallback = BBCHttpClient.SuccessCallback<ByteArray> { response ->
        onSuccess(response)
    }

    private fun getConfigFromStore(): Config? {
        val configJsonString = storage.getString("REMOTE_CONFIG")
        return parseJson(configJsonString)
    }

    private fun getConfigString(): String {
        return getBaseUrl() + getVersionUrlPath() + "/config.json"
    }

    private fun getBaseUrl(): String {
        return if (buildConfigProvider.isDebug()) {
            TEST_CONFIG_ENDPOINT
        } else {
            CONFIG_ENDPOINT
        }
    }

    private fun getVersionUrlPath(): String {
        val semanticVersion = SEMANTIC_VERSION_PATTERN.toRegex()
        // Only exact three-part numeric versions match, so names such as "1.2.3-beta" or "1.2" use
        // the TEST path instead.
        return if (semanticVersion.matches(buildConfigProvider.getVersionName())) {
            buildConfigProvider.getVersionName()
        } else {
            "TEST"
        }
    }

    override fun getLastKnownConfig(): Config {
        return _lastKnownConfig
    }

    override fun getStoredConfigVersion(): String? {
        return storage.getString("REMOTE_CONFIG_VERSION")
    }

    override fun refreshConfig() {
        // Fire-and-forget: the error callback is empty, so a failed request leaves the last known
        // config in place.
        bbcHttpClient.sendRequest(request, successCallback) { }
    }

    override suspend fun performBlockingConfigRefresh() {
        val response = cancellableRefreshConfig()
        onSuccess(response)
    }

    // Errors are ignored here; the coroutine only resumes on success or is cancelled.
    private suspend fun cancellableRefreshConfig(): BBCHttpResponse<ByteArray> =
        suspendCancellableCoroutine { continuation ->
            val task = bbcHttpClient.sendRequest(
                request,
                { response -> continuation.resume(response) },
                { },
            )
            // Cancelling the awaiting coroutine cancels the HTTP task. Because errors never resume
            // the continuation, a failed request stays suspended until it is cancelled.
            continuation.invokeOnCancellation {
                task.cancel()
            }
        }

    private fun onSuccess(response: BBCHttpResponse<ByteArray>) {
        val configData = response.responseData
        if (configData != null) {
            // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
            val configJsonString = String(configData)
            val updatedConfig = parseJson(configJsonString)
            if (updatedConfig != null) {
                val currentVersion = buildConfigProvider.getVersionName()
                // The app version is saved alongside the raw JSON, so getStoredConfigVersion can
                // report which version last stored a valid config.
                storage.setString("REMOTE_CONFIG_VERSION", currentVersion)
                storage.setString("REMOTE_CONFIG", configJsonString)
                _lastKnownConfig = updatedConfig
                configReporter.report(updatedConfig.allowList, updatedConfig.fallBackCustomTab)
            }
        }
    }

    private fun parseJson(jsonString: String?): Config? {
        return jsonString?.let {
            try {
                // Only JsonSyntaxException is caught; for empty input Gson returns null, which
                // likewise means no config.
                gson.fromJson(it, Config::class.java)
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                null
            }
        }
    }

    companion object {
        private const val CONFIG_ENDPOINT =
            "https://config-files.example/auth-toolkit/android/"
        private const val TEST_CONFIG_ENDPOINT =
            "https://config-files-test.example/auth-toolkit/android/"
        private const val SEMANTIC_VERSION_PATTERN = "^(\\d+)\\.(\\d+)\\.(\\d+)$"
    }
}
