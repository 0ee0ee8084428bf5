/*
 * Contracts and value types for registering the device for push notifications and for subscribing
 * to notification tags, plus the exceptions and failure reasons a registration can end with.
 */
package uk.co.quarator.authtoolkit.notifications

interface NotificationsRegistrationManager {
    /**
     * Callback form of registration; the suspend overload returns a Result instead.
     */
    fun register(notificationRegistrationCallback: NotificationRegistrationCallback)
    suspend fun register(): Result<Unit>

    /** Blocks until the registration is removed; false when that failed. */
    fun unregister(): Boolean
}

interface NotificationTagsSubscriptionManager {
    /**
     * The url is passed on each call rather than held by the manager.
     */
    suspend fun subscribeToNotificationTags(notificationTagDetails: NotificationTagDetails, url: String): Result<Unit>
    suspend fun unsubscribeFromNotificationTags(notificationTagDetails: NotificationTagDetails, url: String): Result<Unit>
}

interface NotificationRegistrationCallback {
    fun success()
    fun failure(reason: NotificationsRegistrationFailureReason)
}

enum class NotificationsRegistrationFailureReason {
    SIGNED_OUT,
    PROFILE_ACTIVE,
    UNKNOWN,
    ALREADY_REGISTERED,
}

/**
 * As a data class, two details are equal only when product, type and tagGroup all match.
 */
data class NotificationTagDetails(val product: String, val type: String, val tagGroup: String)

class NotificationsRegistrationSignedOutException : Exception("Registration needs a signed-in account")

class NotificationsRegistrationProfileActiveException : Exception("Registration is not available while a profile is active")

class NotificationsRegistrationAlreadyRegisteredException : Exception("Already registered with these details")

class NotificationsRegistrationUnknownException(message: String) : Exception(message)

/**
 * Maps the HTTP status 202 Accepted to its numeric value.
 */
enum class ResponseCode(val value: Int) {
    ACCEPTED(202),
}
