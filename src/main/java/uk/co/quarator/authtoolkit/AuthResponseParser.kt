package uk.co.quarator.authtoolkit

import uk.co.quarator.httpclient.BBCHttpResponse
import uk.co.quarator.httpclient.request.BBCHttpRequest

/**
 * This is not thread-safe.
 *
 * When the refresh in the TokenRefresher fails, the request is not retried.
 */
class AuthResponseParser(private val tokenRefresher: TokenRefresher) : ResponseParser {
    /**
     * Holds the request that last triggered a token refresh. A second 401 for an equal request
     * then stops here instead of refreshing again.
     */
    private var lastErrorRequest: BBCHttpRequest<*>? = null

    override fun parseSuccessResponse(httpRequest: BBCHttpRequest<*>,
                                      httpResponse: BBCHttpResponse<*>,
                                      callback: ResponseParser.SuccessParserCallback) {
        // Reset the error request - if there is one
        if (httpRequest == lastErrorRequest) {
            lastErrorRequest = null
        }
        callback.success(httpResponse)
    }

    override fun parseErrorResponse(httpRequest: BBCHttpRequest<*>,
                                    httpResponse: BBCHttpResponse<*>?,
                                    callback: ResponseParser.ShouldRetryCallback) {

        // if we get a 401 - try and refresh the access token
        when {
            // A null response never triggers a refresh and always goes to the else branch.
            httpResponse != null
                && httpResponse.responseCode == 401
                // check for endless loop - a 401 after we've refreshed the Access Token early exits
                && httpRequest != lastErrorRequest -> {
                // Set before refreshing, so if the retried request gets another 401 it falls
                // through to the else branch.
                lastErrorRequest = httpRequest
                tokenRefresher.refresh(
                    { callback.shouldRetryRequest() },
                    { _, _ ->
                        lastErrorRequest = null
                        callback.shouldNotRetryRequest(ResponseParserError.refreshFailed)
                    })
            }
            else -> {
                // Any other failure resets the error request
                lastErrorRequest = null
                callback.shouldNotRetryRequest(ResponseParserError.unhandledRemoteError)
            }
        }
    }
}
