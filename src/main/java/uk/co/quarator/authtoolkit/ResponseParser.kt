/*
 * Parsers report each response as success, a retry or a final error. The helpers adapt the success
 * callback and give one cancel handle for repeated sends.
 */
package uk.co.quarator.authtoolkit

import uk.co.quarator.httpclient.BBCHttpClient
import uk.co.quarator.httpclient.BBCHttpResponse
import uk.co.quarator.httpclient.BBCHttpTask
import uk.co.quarator.httpclient.request.BBCHttpRequest

interface ResponseParser {
    fun parseSuccessResponse(httpRequest: BBCHttpRequest<*>, httpResponse: BBCHttpResponse<*>, callback: SuccessParserCallback)

    /**
     * The response may be null, so a failure with no response at all still reaches a parser.
     */
    fun parseErrorResponse(httpRequest: BBCHttpRequest<*>, httpResponse: BBCHttpResponse<*>?, callback: ShouldRetryCallback)

    interface SuccessParserCallback {
        fun success(response: BBCHttpResponse<*>)
    }

    interface ShouldRetryCallback {
        fun shouldRetryRequest()
        fun shouldNotRetryRequest(responseParserError: ResponseParserError)
    }
}

/**
 * Entry names are lower case; renaming one changes its name string.
 */
@Suppress("EnumEntryName")
enum class ResponseParserError {
    serverError,
    refreshFailed,
    unhandledRemoteError,
}

/**
 * Hands the response it was built with to the caller's success callback.
 */
class SuccessParserCallbackWrapper<T>(
    private val success: BBCHttpClient.SuccessCallback<T>,
    private val storedResponse: BBCHttpResponse<T>,
) : ResponseParser.SuccessParserCallback {
    override fun success(response: BBCHttpResponse<*>) {
        // The argument is ignored; storedResponse keeps the type T the callback needs.
        success.success(storedResponse)
    }
}

/**
 * Stands for a request that may be sent again (after a refresh, on a retry or as the fallback):
 * cancel reaches whichever send is the latest.
 */
class WrappingTask : BBCHttpTask {
    @Volatile
    var task: BBCHttpTask? = null

    override fun cancel() {
        // With no task set yet, nothing is cancelled, and a task set after cancel runs on.
        task?.cancel()
    }
}
