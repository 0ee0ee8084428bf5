/*
 * Adapts an AuthToolkit to the AuthToolkitAPI interface by forwarding each member to the toolkit's
 * internal counterpart, with no logic of its own. Properties and notification calls all pass
 * straight through, so behaviour, threading and errors are those of the wrapped toolkit.
 */
package uk.co.quarator.authtoolkit

import uk.co.quarator.authtoolkit.notifications.NotificationRegistrationCallback
import uk.co.quarator.authtoolkit.notifications.NotificationTagDetails
import uk.co.quarator.authtoolkit.notifications.NotificationsRegistrationRequestConfig
import uk.co.quarator.httpclient.BBCHttpClient
import uk.co.quarator.iDAuth.AuthManager

/**
 * Exposes the internal functions of [AuthToolkit] through the [AuthToolkitAPI] interface.
 */
class InternalAuthToolkit(
    private val atk: AuthToolkit,
) : AuthToolkitAPI {

    /**
     * Read from the toolkit once at construction, unlike the getters below, which query the
     * toolkit on every access.
     */
    override var developerAPI: AuthToolkitDeveloperAPI = atk.getDevAuthToolkit()

    /**
     * Nullable, and re-read from the toolkit on each access, so callers must handle a missing
     * value.
     */
    override val flagpoles: Flagpoles?
        get() = atk.getInternalFlagpoles()

    override val authManager: AuthManager
        get() = atk.internalAuthManager

    override fun createDecoratedAuthHTTPClient(wrappedHttpClient: BBCHttpClient): AuthenticatedClient =
        atk.createDecoratedAuthHTTPClientInternal(wrappedHttpClient)

    override fun setEventConsumer(eventConsumerToSet: EventConsumer) {
        atk.setEventConsumerInternal(eventConsumerToSet)
    }

    /**
     * Callback-based registration; the suspend overload below reports the outcome as a Result
     * instead of invoking a callback.
     */
    override fun registerForNotifications(
        notificationsRegistrationRequestConfig: NotificationsRegistrationRequestConfig,
        notificationRegistrationCallback: NotificationRegistrationCallback,
    ) = atk.internalRegisterForNotifications(
        notificationsRegistrationRequestConfig,
        notificationRegistrationCallback,
    )

    /**
     * Registers for notifications.
     *
     * @param notificationsRegistrationRequestConfig The configuration used when making the request about the details of the registration.
     *
     * @return Unit upon completion, if successful.
     */
    override suspend fun registerForNotifications(notificationsRegistrationRequestConfig: NotificationsRegistrationRequestConfig): Result<Unit> =
        atk.internalRegisterForNotifications(notificationsRegistrationRequestConfig)

    /**
     * Subscription changes suspend and return a Result, passing the tag details and URL through
     * unchanged.
     */
    override suspend fun subscribeToNotificationTag(
        notificationTagDetails: NotificationTagDetails,
        url: String,
    ): Result<Unit> =
        atk.internalSubscribeToNotificationTag(notificationTagDetails, url)

    override suspend fun unsubscribeFromNotificationTag(
        notificationTagDetails: NotificationTagDetails,
        url: String,
    ): Result<Unit> =
        atk.internalUnsubscribeFromNotificationTag(notificationTagDetails, url)

    /**
     * Forwards to the toolkit's getNotificationTagSubscriptions with the same URL and returns its
     * Result as is.
     */
    override suspend fun getNotificationTagSubscriptions(url: String): Result<List<NotificationTagDetails>> =
        atk.getNotificationTagSubscriptions(url)
}
