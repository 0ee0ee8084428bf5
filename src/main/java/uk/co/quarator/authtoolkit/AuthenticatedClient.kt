/*
 * Adds to the plain client a circuit breaker status and two sending forms with a fallback builder.
 * sendRequest answers through callbacks and may return a task; makeRequest returns its result.
 */
package uk.co.quarator.authtoolkit

import uk.co.quarator.authtoolkit.circuitBreaker.CircuitBreakerStatus
import uk.co.quarator.httpclient.BBCHttpClient
import uk.co.quarator.httpclient.BBCHttpClientResult
import uk.co.quarator.httpclient.BBCHttpTask
import uk.co.quarator.httpclient.request.BBCHttpRequest

/**
 * A BBCHttpClient that signs requests with the signed-in user's token. The overloads taking
 * requestWhenFlagpoleRed send that unauthenticated request when refreshing is not possible.
 */
interface AuthenticatedClient : BBCHttpClient {
    val circuitBreakerStatus: CircuitBreakerStatus

    /**
     * The fallback is passed as a function, so it need only be built when used; a null task leaves
     * nothing to cancel.
     */
    fun <RESPONSE_TYPE> sendRequest(
        request: BBCHttpRequest<RESPONSE_TYPE>,
        requestWhenFlagpoleRed: () -> BBCHttpRequest<RESPONSE_TYPE>,
        success: BBCHttpClient.SuccessCallback<RESPONSE_TYPE>,
        error: BBCHttpClient.ErrorCallback,
    ): BBCHttpTask?

    fun <RESPONSE_TYPE> makeRequest(
        request: BBCHttpRequest<RESPONSE_TYPE>,
        requestWhenFlagpoleRed: () -> BBCHttpRequest<RESPONSE_TYPE>,
    ): BBCHttpClientResult<RESPONSE_TYPE>
}
