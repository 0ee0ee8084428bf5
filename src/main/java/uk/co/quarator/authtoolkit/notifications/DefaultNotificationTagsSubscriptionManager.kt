/*
 * Subscribes to and unsubscribes from notification tags through an authenticated HTTP client, and
 * reports each outcome as a Result instead of throwing. Both public methods build a request and
 * hand it to attemptRequest: subscribing sends a POST with a JSON body, and unsubscribing sends a
 * DELETE with query parameters. attemptRequest suspends the caller until a callback resumes it.
 * The user type given to the constructor decides whether anything is sent. Only ACCOUNT users
 * reach the network, while a null or PROFILE user gets an immediate failure.
 */
package uk.co.quarator.authtoolkit.notifications

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import org.json.JSONObject

import uk.co.quarator.authtoolkit.enums.UserType
import uk.co.quarator.httpclient.BBCHttpClient
import uk.co.quarator.httpclient.request.BBCHttpRequest
import uk.co.quarator.httpclient.request.BBCHttpRequestBuilder

/**
 * Manages the subscription to notification tags in the BBC Notifications System.
 *
 * This class is responsible for sending subscription and unsubscription requests
 * to the BBC notifications system using an authenticated HTTP client.
 *
 * @param authenticatedHttpClient The authenticated HTTP client used for making requests.
 * @param userType The type of the signed-in user, or null when signed out.
 */
class DefaultNotificationTagsSubscriptionManager(
    private val authenticatedHttpClient: BBCHttpClient,
    private val userType: UserType?,
) : NotificationTagsSubscriptionManager {
    override suspend fun subscribeToNotificationTags(
        notificationTagDetails: NotificationTagDetails,
        url: String,
    ): Result<Unit> {
        // The request is built before the user type is checked, so it is created even when it will
        // not be sent.
        val request = createPostHttpRequest(notificationTagDetails, url)
        return attemptRequest(request)
    }

    override suspend fun unsubscribeFromNotificationTags(
        notificationTagDetails: NotificationTagDetails,
        url: String,
    ): Result<Unit> {
        val request = createDeleteHttpRequest(notificationTagDetails, url)
        return attemptRequest(request)
    }

    private suspend fun attemptRequest(request: BBCHttpRequest<ByteArray>): Result<Unit> {
        // Each branch must resume the continuation exactly once, because a second resume throws
        // IllegalStateException. The null and PROFILE branches resume synchronously inside this
        // block, which suspendCoroutine permits.
        return suspendCoroutine { continuation ->
            when (userType) {
                null -> {
                    handleFailure(
                        continuation,
                        NotificationsRegistrationSignedOutException(),
                    )
                }
                UserType.PROFILE -> {
                    handleFailure(
                        continuation,
                        NotificationsRegistrationProfileActiveException(),
                    )
                }
                UserType.ACCOUNT -> {
                    sendRequest(request, continuation)
                }
            }
        }
    }

    /**
     * The result comes only from the client's two callbacks: the first receives a possibly null
     * response, and the second signals a transport error. Both callbacks resume the same
     * continuation.
     */
    private fun sendRequest(request: BBCHttpRequest<ByteArray>, continuation: Continuation<Result<Unit>>) {
        authenticatedHttpClient.sendRequest(
            request,
            { response ->
                if (response?.responseCode == ResponseCode.ACCEPTED.value) {
                    continuation.resume(Result.success(Unit))
                } else {
                    handleFailure(
                        continuation,
                        NotificationsRegistrationUnknownException("Post request failed with code: ${response?.responseCode}"),
                    )
                }
            },
            { _ ->
                handleFailure(
                    continuation,
                    NotificationsRegistrationUnknownException("Failure response code from http request"),
                )
            },
        )
    }

    private fun createPostHttpRequest(
        notificationTagDetails: NotificationTagDetails,
        url: String,
    ): BBCHttpRequest<ByteArray> {
        val headers = mutableMapOf<String, String>()
        headers["Content-Type"] = "application/json"
        // The three tag fields become top-level JSON keys, which is the same set the DELETE
        // request sends as query parameters.
        val body = JSONObject()
        body.put("product", notificationTagDetails.product)
        body.put("type", notificationTagDetails.type)
        body.put("tagGroup", notificationTagDetails.tagGroup)

        return BBCHttpRequestBuilder
            .to(url)
            .withHeaders(headers)
            .withMethod("POST")
            .withPostBody(body.toString())
            .build()
    }

    private fun createDeleteHttpRequest(
        notificationTagDetails: NotificationTagDetails,
        url: String,
    ): BBCHttpRequest<ByteArray> {
        val headers = mutableMapOf<String, String>()
        headers["Content-Type"] = "application/json"
        // Values are appended without encoding, so url "u" with product "a", type "b" and tagGroup
        // "c" gives "u?product=a&type=b&tagGroup=c".
        return BBCHttpRequestBuilder
            .to(
                "$url?" +
                    "product=${notificationTagDetails.product}" +
                    "&type=${notificationTagDetails.type}" +
                    "&tagGroup=${notificationTagDetails.tagGroup}",
            ).withHeaders(headers)
            .withMethod("DELETE")
            .build()
    }

    /**
     * This is the single path that wraps a throwable in a failed Result. Callers rely on it
     * resuming only once.
     */
    private fun handleFailure(
        continuation: Continuation<Result<Unit>>,
        throwable: Throwable,
    ) {
        continuation.resume(Result.failure(throwable))
    }
}
