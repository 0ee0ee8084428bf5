/*
 * Turns a registration config, or the details of an earlier registration read from SimpleStore,
 * into a registration manager and the HTTP requests it sends. The factory picks the details once,
 * in create. The request factory then builds every request from those same details.
 */
package uk.co.quarator.authtoolkit.notifications

import org.json.JSONObject
import uk.co.quarator.authtoolkit.EventConsumerProvider
import uk.co.quarator.authtoolkit.UserTypeProvider
import uk.co.quarator.httpclient.BBCHttpClient
import uk.co.quarator.httpclient.request.BBCHttpRequest
import uk.co.quarator.httpclient.request.BBCHttpRequestBuilder
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStore

/**
 * Where to register this device for push notifications: the registration endpoint, the device's
 * push channel id and the product it registers for.
 */
data class NotificationsRegistrationRequestConfig(
    val url: String,
    val channelId: String,
    val product: String,
)

/**
 * What a successful registration was made with; stored, so the same registration is not sent
 * twice.
 */
data class NotificationsRegistrationDetails(
    val url: String,
    val channelId: String,
    val product: String,
)

/**
 * Registration is a POST of the channel id and product as JSON; unregistration a DELETE with them
 * as query parameters.
 */
class NotificationsRegistrationRequestFactory(private val details: NotificationsRegistrationDetails) {

    /**
     * Example body for channel c and product p: {"channelId":"c","product":"p"}.
     */
    fun createPostRequest(): BBCHttpRequest<ByteArray> {
        val body = JSONObject()
            .put("channelId", details.channelId)
            .put("product", details.product)
        return BBCHttpRequestBuilder.to(details.url)
            .withHeaders(mapOf("Content-Type" to "application/json"))
            .withMethod("POST")
            .withPostBody(body.toString())
            .build()
    }

    /**
     * Sends the same two values as query parameters with no body: url?channelId=c&product=p.
     */
    fun createDeleteRequest(): BBCHttpRequest<ByteArray> =
        BBCHttpRequestBuilder.to("${details.url}?channelId=${details.channelId}&product=${details.product}")
            .withMethod("DELETE")
            .build()
}

/**
 * Builds the registration manager. Without a config, the details of the last successful
 * registration are used again.
 */
class NotificationsRegistrationManagerFactory(
    private val config: NotificationsRegistrationRequestConfig?,
    private val httpClient: BBCHttpClient,
    private val eventConsumerProvider: EventConsumerProvider,
    private val userTypeProvider: UserTypeProvider,
    private val simpleStore: SimpleStore,
) {
    fun create(): NotificationsRegistrationManager {
        // A given config always wins, and stored details are used only when config is null. With
        // neither, create throws IllegalArgumentException. The stored object is read under the key
        // NOTIFICATIONS_REGISTRATION_DETAILS and must have been saved there as this class.
        val details = config?.let { NotificationsRegistrationDetails(it.url, it.channelId, it.product) }
            ?: simpleStore.retrieveObjectForClass("NOTIFICATIONS_REGISTRATION_DETAILS", NotificationsRegistrationDetails::class.java)
            ?: throw IllegalArgumentException("No notifications registration config given or stored")
        // The manager gets the same details the request factory was built with, so both describe
        // one registration.
        return DefaultNotificationsRegistrationManager(
            details,
            NotificationsRegistrationRequestFactory(details),
            httpClient,
            eventConsumerProvider,
            userTypeProvider,
            simpleStore,
        )
    }
}
