/*
 * Completes the suspending refresh when the HTTP request fails. If the server replied, the failure
 * is a RefreshException carrying the status code and body text. If no reply arrived, it is a bare
 * Exception.
 */
package uk.co.quarator.authtoolkit.federatedFlow

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

import uk.co.quarator.httpclient.BBCHttpClient
import uk.co.quarator.httpclient.BBCHttpClientError

internal class RefreshErrorCallback(
    private val continuation: Continuation<Result<Unit>>,
) : BBCHttpClient.ErrorCallback {
    override fun error(throwable: BBCHttpClientError) {
        if (throwable.response != null) {
            continuation.resume(
                Result.failure(
                    RefreshException(
                        responseCode = throwable.response!!.responseCode,
                        errorMessage = String(throwable.response!!.responseData),
                    ),
                ),
            )
        } else {
            continuation.resume(Result.failure(Exception()))
        }
    }
}
