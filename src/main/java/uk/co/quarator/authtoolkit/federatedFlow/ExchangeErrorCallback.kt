/*
 * Bridges the HTTP client's error callback to a suspended sign-in through its continuation.
 */
package uk.co.quarator.authtoolkit.federatedFlow

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

import uk.co.quarator.authtoolkitnativeauthui.ui.error.SignInError
import uk.co.quarator.authtoolkitnativeauthui.ui.error.SignInErrorException
import uk.co.quarator.httpclient.BBCHttpClient
import uk.co.quarator.httpclient.BBCHttpClientError

/**
 * A failed code exchange ends the sign-in with a server error.
 */
internal class ExchangeErrorCallback(
    private val continuation: Continuation<Result<Boolean>>,
) : BBCHttpClient.ErrorCallback {
    override fun error(throwable: BBCHttpClientError) {
        // Any client error resumes the caller with a failed Result rather than an exception, and
        // the error's own details are dropped.
        continuation.resume(Result.failure(SignInErrorException(SignInError.serverError())))
    }
}
