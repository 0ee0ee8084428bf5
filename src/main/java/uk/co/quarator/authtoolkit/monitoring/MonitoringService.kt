/*
 * Sends error reports as fire-and-forget JSON POSTs. MonitoringService first checks that the
 * factory has an endpoint, the factory then builds the body and headers, and the user agent
 * provider supplies the User-Agent header.
 */
package uk.co.quarator.authtoolkit.monitoring

import android.content.Context
import android.os.Build
import org.json.JSONObject
import uk.co.quarator.httpclient.BBCHttpClient
import uk.co.quarator.httpclient.request.BBCHttpRequest
import uk.co.quarator.httpclient.request.BBCHttpRequestBuilder

/**
 * The user agent of error reports: toolkit version, app, client id and device.
 */
class DefaultMonitoringUserAgentProvider(private val context: Context, private val clientId: String) {
    /**
     * Built from the app's package name, the client id, the Android release and the device model,
     * and read again on every call.
     */
    fun getUserAgent(): String =
        "authtoolkit-android/25.9.0 (${context.packageName}; $clientId; Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
}

/**
 * Builds the POST of one error report to the monitoring endpoint of the remote config.
 */
class DefaultMonitoringRequestFactory(
    private val endpoint: String,
    private val userAgentProvider: DefaultMonitoringUserAgentProvider,
) {
    fun hasEndpoint(): Boolean = endpoint.isNotBlank()

    fun createRequest(code: ErrorCode, message: String?): BBCHttpRequest<ByteArray> {
        // Example body: {"error":"STORAGE_FAILURE","message":null,"timestamp":<ms since epoch>}.
        // JSONObject.NULL keeps the message key present when there is no message, where a plain
        // null would drop the key.
        val body = JSONObject()
            .put("error", code.name)
            .put("message", message ?: JSONObject.NULL)
            .put("timestamp", System.currentTimeMillis())
        return BBCHttpRequestBuilder.to(endpoint)
            .withMethod("POST")
            .withHeader("Content-Type", "application/json")
            .withHeader("User-Agent", userAgentProvider.getUserAgent())
            .withPostBody(body.toString())
            .build()
    }
}

/**
 * Sends error reports to the monitoring endpoint; with no endpoint configured reports are dropped.
 * A failed report is not retried.
 */
class MonitoringService(
    private val httpClient: BBCHttpClient,
    private val requestFactory: DefaultMonitoringRequestFactory,
) : Reporter {
    override fun reportError(code: ErrorCode, message: String?) {
        // A blank endpoint, including one that is only whitespace, means no request is ever built.
        if (!requestFactory.hasEndpoint()) return
        httpClient.sendRequest(requestFactory.createRequest(code, message), { }, { })
    }
}
