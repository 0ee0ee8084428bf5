/*
 * Turns the callback-style HTTP request into a suspend call returning a Result, so callers get
 * either the parsed tag list or a NotificationsRegistrationUnknownException.
 */
package uk.co.quarator.authtoolkit.notifications

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.json.JSONArray
import org.json.JSONException
import uk.co.quarator.httpclient.BBCHttpClient
import uk.co.quarator.httpclient.request.BBCHttpRequestBuilder

/**
 * Reads the tags the signed-in user is subscribed to: a GET of url answering with a JSON array of
 * {product, type, tagGroup} objects.
 */
class DefaultNotificationTagSubscriptionsProvider(private val httpClient: BBCHttpClient) {

    suspend fun getNotificationTagSubscriptions(url: String): Result<List<NotificationTagDetails>> =
        suspendCoroutine { continuation ->
            httpClient.sendRequest(
                BBCHttpRequestBuilder.to(url).build(),
                { response ->
                    val result = try {
                        // Example: [{"product":"p","type":"t","tagGroup":"g"}] gives one
                        // NotificationTagDetails(p, t, g), and an empty array gives an empty list.
                        val tags = JSONArray(String(response.responseData))
                        Result.success((0 until tags.length()).map { i ->
                            val tag = tags.getJSONObject(i)
                            // getString throws on a missing field, so one incomplete entry fails
                            // the whole list instead of being skipped.
                            NotificationTagDetails(tag.getString("product"), tag.getString("type"), tag.getString("tagGroup"))
                        })
                    } catch (e: JSONException) {
                        Result.failure(NotificationsRegistrationUnknownException("Unreadable subscriptions: ${e.message}"))
                    }
                    // Parse failures and request failures both come back as
                    // NotificationsRegistrationUnknownException and differ only in their message.
                    continuation.resume(result)
                },
                { continuation.resume(Result.failure(NotificationsRegistrationUnknownException("Subscriptions request failed"))) },
            )
        }
}
