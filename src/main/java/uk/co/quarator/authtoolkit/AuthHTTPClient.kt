/*
 * Wraps an HTTP client so that requests carry authentication metadata from authManager, with a
 * blocking makeRequest and a callback-based sendRequest, each optionally given a fallback request
 * factory. Both paths first check the allowlist and sign-in state. A request is sent at once if
 * tokenValidator accepts the token; otherwise the token is refreshed first when the tokenRefresh
 * flagpole is GREEN, or the unauthenticated fallback is used. The async path returns one
 * WrappingTask whose inner task is replaced on each send, so retries and fallbacks stay behind one
 * handle. A refresh that reports service unavailability enables circuitBreaker, and the async path
 * skips refreshing while its status is not Inactive.
 */
package uk.co.quarator.authtoolkit

import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor

import uk.co.quarator.authtoolkit.circuitBreaker.CircuitBreaker
import uk.co.quarator.authtoolkit.circuitBreaker.CircuitBreakerStatus
import uk.co.quarator.httpclient.BBCHttpClient
import uk.co.quarator.httpclient.BBCHttpClientError
import uk.co.quarator.httpclient.BBCHttpClientResult
import uk.co.quarator.httpclient.BBCHttpTask
import uk.co.quarator.httpclient.request.BBCHttpRequest
import uk.co.quarator.iDAuth.AuthManager
import uk.co.quarator.iDAuth.NotAuthorizedException

/**
 * Before error parsing, currentThreadWorker is updated and then used to post parsing and retries;
 * backgroundExecutor runs every token refresh, and circuitBreaker is shared by all requests made
 * through this instance.
 */
class AuthHTTPClient(private val httpClient: BBCHttpClient,
                     private val authManager: AuthManager,
                     private val requestAllowlist: RequestAllowlist,
                     private val currentThreadWorker: CurrentThreadWorker,
                     private val tokenRefresher: TokenRefresher,
                     private val tokenValidator: TokenValidator,
                     private val mainThreadHandler: MainThreadHandler,
                     private val backgroundExecutor: Executor,
                     private val flagpoles: Flagpoles,
                     private val circuitBreaker: CircuitBreaker) : AuthenticatedClient {

    /**
     * Read on each access, so callers see the change made by enable() in the refresh failure path.
     */
    override val circuitBreakerStatus: CircuitBreakerStatus
        get() = circuitBreaker.status()

    override fun <RESPONSE_TYPE> sendRequest(request: BBCHttpRequest<RESPONSE_TYPE>,
                                             success: BBCHttpClient.SuccessCallback<RESPONSE_TYPE>,
                                             error: BBCHttpClient.ErrorCallback): BBCHttpTask? {
        // The cast gives the null a concrete function type, so the call resolves to the private
        // overload instead of back into this one.
        return sendRequest(null as (() -> BBCHttpRequest<RESPONSE_TYPE>)?, request, success, error)
    }

    override fun <RESPONSE_TYPE> sendRequest(request: BBCHttpRequest<RESPONSE_TYPE>,
                                             requestWhenFlagpoleRed: () -> BBCHttpRequest<RESPONSE_TYPE>,
                                             success: BBCHttpClient.SuccessCallback<RESPONSE_TYPE>,
                                             error: BBCHttpClient.ErrorCallback): BBCHttpTask? {
        // Arguments are reordered for the private overload, which takes the fallback factory
        // first.
        return sendRequest(requestWhenFlagpoleRed, request, success, error)
    }

    override fun <RESPONSE_TYPE> makeRequest(request: BBCHttpRequest<RESPONSE_TYPE>): BBCHttpClientResult<RESPONSE_TYPE> {
        return makeRequest(null as (() -> BBCHttpRequest<RESPONSE_TYPE>)?, request)
    }

    override fun <RESPONSE_TYPE> makeRequest(request: BBCHttpRequest<RESPONSE_TYPE>,
                                             requestWhenFlagpoleRed: () -> BBCHttpRequest<RESPONSE_TYPE>): BBCHttpClientResult<RESPONSE_TYPE> {
        return makeRequest(requestWhenFlagpoleRed, request)
    }

    /**
     * Blocks the calling thread until a result exists; each failure is returned as a failure
     * result rather than thrown, so every branch ends in a value.
     */
    private fun <RESPONSE_TYPE> makeRequest(requestWhenFlagpoleRed: (() -> BBCHttpRequest<RESPONSE_TYPE>)?,
                                            request: BBCHttpRequest<RESPONSE_TYPE>): BBCHttpClientResult<RESPONSE_TYPE> {

        if (!requestAllowlist.shouldAllowRequest(request)) {
            return errorResult(UNSECURE_HTTP_NOT_ALLOWED_ERROR_CODE, SECURITY_ERROR_MESSAGE)
        }

        if (!authManager.isSignedIn()) {
            return errorResult(NOT_AUTHORIZED_ERROR_CODE, UNAUTHORIZED_ERROR_MESSAGE)
        }

        val requestBuilder = AuthHTTPRequestBuilder()

        // A valid token needs no refresh, so metadata is built and the request sent synchronously
        // on this thread.
        return if (tokenValidator.validate()) {
            try {
                val authenticatedRequest = requestBuilder.buildRequestWithRequest(request, authManager.createAuthenticatedRequestMetadata())
                httpClient.makeRequest(authenticatedRequest)
            } catch (e: NotAuthorizedException) {
                errorResult(NOT_AUTHORIZED_ERROR_CODE, e.message ?: "NotAuthorizedException")
            }
        } else {
            // Only the cached flagpoles are read here; fetching new ones happens in the red branch
            // below.
            val flagpoleState = flagpoles.getLastKnownFlagpoles().tokenRefresh
            if (flagpoleState == FlagpoleState.GREEN) {
                val latch = CountDownLatch(1)
                // This default is returned if the wait is interrupted before either refresh
                // callback assigns a result.
                var httpResult: BBCHttpClientResult<RESPONSE_TYPE> = errorResult(UNKNOWN_ERROR_CODE, UNKNOWN_ERROR_MESSAGE)
                // The refresh runs on backgroundExecutor while this thread waits on the latch;
                // both callbacks assign httpResult before counting down, so the value read after
                // the wait comes from whichever callback ran.
                backgroundExecutor.execute {
                    tokenRefresher.refresh({
                        try {
                            // Metadata is created only after the refresh succeeds, so the request
                            // carries the refreshed credentials.
                            val authenticatedRequest = requestBuilder.buildRequestWithRequest(request, authManager.createAuthenticatedRequestMetadata())
                            httpResult = httpClient.makeRequest(authenticatedRequest)
                        } catch (e: NotAuthorizedException) {
                            httpResult = errorResult(NOT_AUTHORIZED_ERROR_CODE, e.message ?: "NotAuthorizedException")
                        }
                        latch.countDown()
                    }, { _, _ ->
                        httpResult = errorResult(TOKEN_REFRESH_FAILED_ERROR_CODE, REFRESH_ERROR_MESSAGE)
                        latch.countDown()
                    })
                }

                try {
                    // There is no timeout: the call returns only after a refresh callback counts
                    // down or the thread is interrupted.
                    latch.await()
                } catch (ignored: InterruptedException) {
                    // Kept for the caller, which gets the default error.
                    Thread.currentThread().interrupt()
                }

                httpResult
            } else {
                // Asks for fresh flagpoles so a later call may take the refresh path; this call is
                // served by the fallback or fails at once.
                flagpoles.requestFlagpoles()
                if (requestWhenFlagpoleRed != null) {
                    try {
                        // The fallback request is sent as built by the factory, without
                        // authentication metadata.
                        httpClient.makeRequest(requestWhenFlagpoleRed())
                    } catch (e: NotAuthorizedException) {
                        errorResult(NOT_AUTHORIZED_ERROR_CODE, e.message ?: "NotAuthorizedException")
                    }

                } else {
                    errorResult(TOKEN_REFRESH_FAILED_ERROR_CODE, REFRESH_ERROR_MESSAGE)
                }
            }
        }
    }

    /**
     * Returns null only when the request is rejected up front or metadata fails on the valid-token
     * path; in every other case the task is returned, even when an error is reported without
     * anything being sent.
     */
    private fun <RESPONSE_TYPE> sendRequest(requestWhenFlagpoleRed: (() -> BBCHttpRequest<RESPONSE_TYPE>)?,
                                            request: BBCHttpRequest<RESPONSE_TYPE>,
                                            success: BBCHttpClient.SuccessCallback<RESPONSE_TYPE>,
                                            error: BBCHttpClient.ErrorCallback): BBCHttpTask? {

        if (!requestAllowlist.shouldAllowRequest(request)) {
            reportError(error, UNSECURE_HTTP_NOT_ALLOWED_ERROR_CODE, SECURITY_ERROR_MESSAGE)
            return null
        }

        if (!authManager.isSignedIn()) {
            reportError(error, NOT_AUTHORIZED_ERROR_CODE, UNAUTHORIZED_ERROR_MESSAGE)
            return null
        }

        // A new parser is created per call and shared by both wrappers for this request.
        val responseParser: ResponseParser = AuthResponseParser(tokenRefresher)

        val task = WrappingTask()

        // Errors from sending go through this wrapper so the parser can choose a retry or
        // fallback; the early rejections above call the caller's error callback directly.
        val errorCallbackWrapper = BBCHttpClient.ErrorCallback { clientError ->
            onErrorResponse(responseParser, request, task, success, error, requestWhenFlagpoleRed, clientError)
        }

        // Successful responses are parsed too before SuccessParserCallbackWrapper passes them on
        // to the caller.
        val successCallbackWrapper = BBCHttpClient.SuccessCallback<RESPONSE_TYPE> { response ->
            responseParser.parseSuccessResponse(request, response,
                    SuccessParserCallbackWrapper(success, response))
        }

        if (tokenValidator.validate()) {
            try {
                sendAuthenticatedRequest(task, request, successCallbackWrapper, errorCallbackWrapper)
            } catch (e: NotAuthorizedException) {
                reportError(error, NOT_AUTHORIZED_ERROR_CODE, e.message ?: "NotAuthorizedException")
                return null
            }

        } else if (flagpoles.getLastKnownFlagpoles().tokenRefresh == FlagpoleState.GREEN && circuitBreaker.status() is CircuitBreakerStatus.Inactive) {
            refreshAndMakeAuthenticatedRequest(task, request, requestWhenFlagpoleRed, successCallbackWrapper, errorCallbackWrapper)
        } else {
            flagpoles.requestFlagpoles()
            if (requestWhenFlagpoleRed != null) {
                try {
                    sendUnauthenticatedRequest(task, requestWhenFlagpoleRed, successCallbackWrapper, errorCallbackWrapper)
                } catch (e: NotAuthorizedException) {
                    reportError(errorCallbackWrapper, NOT_AUTHORIZED_ERROR_CODE, e.message ?: "NotAuthorizedException")
                }
            } else {
                // Without a fallback, the refresh error still goes through the wrapper, so the
                // parser sees it like any other error.
                errorCallbackWrapper.error(BBCHttpClientError(TOKEN_REFRESH_FAILED_ERROR_CODE, REFRESH_ERROR_MESSAGE))
            }
        }

        return task
    }

    /**
     * Parsing runs as a task posted via currentThreadWorker after updateCurrentThread, and the
     * retry and error delivery are posted the same way.
     */
    private fun <T> onErrorResponse(responseParser: ResponseParser, bbcHttpRequest: BBCHttpRequest<T>, task: WrappingTask, successCallback: BBCHttpClient.SuccessCallback<T>, errorCallback: BBCHttpClient.ErrorCallback, requestWhenFlagpoleRed: (() -> BBCHttpRequest<T>)?, error: BBCHttpClientError) {
        currentThreadWorker.updateCurrentThread()

        currentThreadWorker.post {
            responseParser.parseErrorResponse(bbcHttpRequest, error.response, object : ResponseParser.ShouldRetryCallback {
                override fun shouldRetryRequest() {
                    currentThreadWorker.post {
                        try {
                            // The resend uses the caller's own callbacks, not the wrappers, so a
                            // second failure reaches the caller without another parse or retry.
                            sendAuthenticatedRequest(task, bbcHttpRequest, successCallback, errorCallback)
                        } catch (e: NotAuthorizedException) {
                            reportError(errorCallback, NOT_AUTHORIZED_ERROR_CODE, e.message
                                    ?: "NotAuthorizedException")
                        }
                    }
                }

                override fun shouldNotRetryRequest(responseParserError: ResponseParserError) {
                    // A server error with a fallback switches to the unauthenticated request on
                    // the same task; any other parser outcome reports the original client error.
                    if (responseParserError == ResponseParserError.serverError && requestWhenFlagpoleRed != null) {
                        sendUnauthenticatedRequest(task, requestWhenFlagpoleRed, successCallback, errorCallback)
                    } else {
                        currentThreadWorker.post { errorCallback.error(error) }
                    }
                }
            })
        }
    }

    private fun <RESPONSE_TYPE> refreshAndMakeAuthenticatedRequest(task: WrappingTask, request: BBCHttpRequest<RESPONSE_TYPE>, requestWhenFlagpoleRed: (() -> BBCHttpRequest<RESPONSE_TYPE>)?, successCallbackWrapper: BBCHttpClient.SuccessCallback<RESPONSE_TYPE>, errorCallbackWrapper: BBCHttpClient.ErrorCallback) {
        // The refresh runs off the caller's thread, and the authenticated send is made from the
        // refresher's success callback.
        backgroundExecutor.execute {
            tokenRefresher.refresh({
                try {
                    sendAuthenticatedRequest(task, request, successCallbackWrapper, errorCallbackWrapper)
                } catch (e: NotAuthorizedException) {
                    mainThreadHandler.run {
                        reportError(errorCallbackWrapper, NOT_AUTHORIZED_ERROR_CODE, e.message ?: "NotAuthorizedException")
                    }
                }
            }, { _, isServiceUnavailable ->
                mainThreadHandler.run {
                    // isServiceUnavailable separates a plain refresh failure, reported directly,
                    // from an outage, which enables the breaker and is the only case that allows
                    // the fallback.
                    if (!isServiceUnavailable) {
                        errorCallbackWrapper.error(BBCHttpClientError(TOKEN_REFRESH_FAILED_ERROR_CODE, REFRESH_ERROR_MESSAGE))
                    } else {
                        circuitBreaker.enable()
                        if (requestWhenFlagpoleRed != null) {
                            sendUnauthenticatedRequest(task, requestWhenFlagpoleRed, successCallbackWrapper, errorCallbackWrapper)
                        } else {
                            // Status is read again after enable(), so the message says the breaker
                            // is enabled only if enable() actually made it Active.
                            val circuitBreakerStatus = circuitBreaker.status()
                            val errorMessage = if (circuitBreakerStatus is CircuitBreakerStatus.Active) {
                                CIRCUIT_BREAKER_ACTIVE
                            } else {
                                REFRESH_ERROR_MESSAGE
                            }
                            errorCallbackWrapper.error(BBCHttpClientError(TOKEN_REFRESH_FAILED_ERROR_CODE, errorMessage))
                        }
                    }
                }
            })
        }
    }

    /**
     * Metadata is built before anything is sent, so a NotAuthorizedException leaves task.task
     * unchanged and no request goes out; every caller catches it.
     */
    @Throws(NotAuthorizedException::class)
    internal fun <RESPONSE_TYPE : Any?> sendAuthenticatedRequest(task: WrappingTask, bbcHttpRequest: BBCHttpRequest<RESPONSE_TYPE>, successCallback: BBCHttpClient.SuccessCallback<RESPONSE_TYPE>, errorCallback: BBCHttpClient.ErrorCallback) {
        val requestBuilder = AuthHTTPRequestBuilder()
        val authenticatedRequest = requestBuilder.buildRequestWithRequest(bbcHttpRequest, authManager.createAuthenticatedRequestMetadata())
        task.task = httpClient.sendRequest(authenticatedRequest, successCallback, errorCallback)
    }

    internal fun <RESPONSE_TYPE> sendUnauthenticatedRequest(task: WrappingTask, requestWhenFlagpoleRed: () -> BBCHttpRequest<RESPONSE_TYPE>, successCallback: BBCHttpClient.SuccessCallback<RESPONSE_TYPE>, errorCallback: BBCHttpClient.ErrorCallback) {
        // The factory is called here, once per fallback send.
        task.task = httpClient.sendRequest(requestWhenFlagpoleRed(), successCallback, errorCallback)
    }

    internal fun reportError(errorCallback: BBCHttpClient.ErrorCallback, errorCode: Int, errorDescription: String) {
        errorCallback.error(BBCHttpClientError(errorCode, errorDescription))
    }

    private fun <RESPONSE_TYPE> errorResult(errorCode: Int, errorMessage: String): BBCHttpClientResult<RESPONSE_TYPE> {
        return BBCHttpClientResult.failure(BBCHttpClientError(errorCode, errorMessage))
    }

    companion object {
        /**
         * Error codes shared by both paths: the async path passes them to error callbacks, and the
         * sync path returns them as failure results.
         */
        const val UNSECURE_HTTP_NOT_ALLOWED_ERROR_CODE = 2000
        const val TOKEN_REFRESH_FAILED_ERROR_CODE = 2001
        const val NOT_AUTHORIZED_ERROR_CODE = 2002
        const val UNKNOWN_ERROR_CODE = 2003
        private const val SECURITY_ERROR_MESSAGE = "AuthHTTPClient does not allow unsecure HTTP requests"
        private const val REFRESH_ERROR_MESSAGE = "Failed to refresh tokens"
        private const val UNAUTHORIZED_ERROR_MESSAGE = "No signed in user was found"
        private const val UNKNOWN_ERROR_MESSAGE = "Something went wrong"
        private const val CIRCUIT_BREAKER_ACTIVE = "Circuit Breaker is enabled due to service unavailability"
    }
}
