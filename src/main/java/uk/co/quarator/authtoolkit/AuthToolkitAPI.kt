/*
 * Everything an app calls after setup: the auth manager, optional flagpoles, wrapping of plain
 * HTTP clients, and notification registration and tag subscription.
 */
package uk.co.quarator.authtoolkit

import uk.co.quarator.authtoolkit.notifications.NotificationRegistrationCallback
import uk.co.quarator.authtoolkit.notifications.NotificationTagDetails
import uk.co.quarator.authtoolkit.notifications.NotificationsRegistrationRequestConfig
import uk.co.quarator.httpclient.BBCHttpClient
import uk.co.quarator.iDAuth.AuthManager

/**
 * What an app gets back from initialising the toolkit.
 */
interface AuthToolkitAPI {
    var developerAPI: AuthToolkitDeveloperAPI
    /**
     * Nullable, so callers must handle having no flagpole source.
     */
    val flagpoles: Flagpoles?
    val authManager: AuthManager

    /**
     * Each call wraps the client passed in; AuthenticatedClient adds the extra sending forms.
     */
    fun createDecoratedAuthHTTPClient(wrappedHttpClient: BBCHttpClient): AuthenticatedClient

    fun setEventConsumer(eventConsumerToSet: EventConsumer)

    /**
     * Callback form of registration, for callers that cannot suspend; the suspending form below
     * returns a Result instead.
     */
    fun registerForNotifications(
        notificationsRegistrationRequestConfig: NotificationsRegistrationRequestConfig,
        notificationRegistrationCallback: NotificationRegistrationCallback,
    )

    suspend fun registerForNotifications(notificationsRegistrationRequestConfig: NotificationsRegistrationRequestConfig): Result<Unit>

    suspend fun subscribeToNotificationTag(notificationTagDetails: NotificationTagDetails, url: String): Result<Unit>

    suspend fun unsubscribeFromNotificationTag(notificationTagDetails: NotificationTagDetails, url: String): Result<Unit>

    suspend fun getNotificationTagSubscriptions(url: String): Result<List<NotificationTagDetails>>
}
