/*
 * Completes the suspending authorise call when the HTTP request succeeds. It reads the code field
 * from the JSON body and resumes with it. A body that is not JSON, or has no code, resumes with a
 * server sign-in error instead.
 */
package uk.co.quarator.authtoolkit.federatedFlow

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

import org.json.JSONObject

import uk.co.quarator.authtoolkitnativeauthui.ui.error.SignInError
import uk.co.quarator.authtoolkitnativeauthui.ui.error.SignInErrorException
import uk.co.quarator.httpclient.BBCHttpClient
import uk.co.quarator.httpclient.BBCHttpResponse

internal class AuthoriseSuccessCallback(
    private val continuation: Continuation<Result<String>>,
) : BBCHttpClient.SuccessCallback<ByteArray> {
    override fun success(response: BBCHttpResponse<ByteArray>) {
        val data = String(response.responseData)
        try {
            val authCode = JSONObject(data).getString("code")
            continuation.resume(Result.success(authCode))
        } catch (e: Exception) {
            continuation.resume(Result.failure(SignInErrorException(SignInError.serverError())))
        }
    }
}
