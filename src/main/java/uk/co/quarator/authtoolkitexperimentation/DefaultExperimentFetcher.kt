/*
 * Wraps the callback-style HTTP client in a suspend call that ends with a datafile model or null.
 */
package uk.co.quarator.authtoolkitexperimentation

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import uk.co.quarator.authtoolkitexperimentation.data.ExperimentConfigDataModel
import uk.co.quarator.authtoolkitexperimentation.interfaces.ExperimentFetcher
import uk.co.quarator.httpclient.BBCHttpClient
import uk.co.quarator.httpclient.request.BBCHttpRequestBuilder

/**
 * GETs the datafile from the URL the supplier gives at fetch time. A failed request gives null at
 * once rather than leaving the caller to time out; cancelling the caller cancels the request.
 */
class DefaultExperimentFetcher(
    private val httpClient: BBCHttpClient,
    private val datafileUrl: () -> String
) : ExperimentFetcher {

    /**
     * datafileUrl is called on every fetch, so a changed URL applies to the next call.
     */
    override suspend fun fetchDataFile(): ExperimentConfigDataModel? =
        suspendCancellableCoroutine { continuation ->
            val request = BBCHttpRequestBuilder.to(datafileUrl()).withMethod("GET").build()
            // The error lambda resumes with null only while the continuation is active, so it
            // never resumes one that was cancelled or has already finished.
            val task = httpClient.sendRequest(
                request,
                FetchDataFileTask<ByteArray>(continuation),
                { if (continuation.isActive) continuation.resume(null) }
            )
            // If the caller is already cancelled, the handler runs at once, so the request is
            // still cancelled.
            continuation.invokeOnCancellation { task.cancel() }
        }
}
