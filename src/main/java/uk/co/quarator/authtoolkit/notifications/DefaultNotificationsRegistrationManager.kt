/*
 * Registers and unregisters push notifications for signed-in account users, and keeps the last
 * successfully registered details in a key-value store so that identical details are not sent
 * twice. Registration has two entry points, one taking a callback and one suspending and returning
 * a Result. Both check the user type and then share one request routine, which reports through
 * whichever of a continuation or a callback it is handed. Unregistration blocks the calling thread
 * while a cancellable DELETE request runs on the IO dispatcher. It clears the stored details only
 * when the server answers ACCEPTED.
 */
package uk.co.quarator.authtoolkit.notifications

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

import uk.co.quarator.authtoolkit.EventConsumerProvider
import uk.co.quarator.authtoolkit.UserTypeProvider
import uk.co.quarator.authtoolkit.enums.UserType
import uk.co.quarator.httpclient.BBCHttpClient
import uk.co.quarator.httpclient.BBCHttpResponse
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStore

/**
 * notificationsRegistrationDetails is fixed for the life of the manager and is the value compared
 * with and written to the store, while the request bodies themselves come from the factory.
 */
class DefaultNotificationsRegistrationManager(private val notificationsRegistrationDetails: NotificationsRegistrationDetails,
                                              private val notificationsRegistrationRequestFactory: NotificationsRegistrationRequestFactory,
                                              private val bbcHttpClient: BBCHttpClient,
                                              private val eventConsumerProvider: EventConsumerProvider,
                                              private val userTypeProvider: UserTypeProvider,
                                              private val simpleStore: SimpleStore) : NotificationsRegistrationManager {

    /**
     * A null user type (signed out) and a profile user fail at once without any network call, so
     * only ACCOUNT users reach the request.
     */
    override fun register(notificationRegistrationCallback: NotificationRegistrationCallback) {
        when (userTypeProvider.userType) {
            null -> notificationRegistrationCallback.failure(NotificationsRegistrationFailureReason.SIGNED_OUT)
            UserType.ACCOUNT -> attemptRegistrationRequest(notificationRegistrationCallback)
            UserType.PROFILE -> notificationRegistrationCallback.failure(NotificationsRegistrationFailureReason.PROFILE_ACTIVE)
        }
    }

    /**
     * Gives the same outcomes as the callback form, but carries the reason as an exception type
     * inside the Result instead of an enum value.
     */
    override suspend fun register(): Result<Unit> {
        return when (userTypeProvider.userType) {
            null -> {
                Result.failure(NotificationsRegistrationSignedOutException())
            }
            UserType.ACCOUNT -> attemptRegistrationRequest()
            UserType.PROFILE -> Result.failure(NotificationsRegistrationProfileActiveException())
        }
    }

    private fun attemptRegistrationRequest(notificationRegistrationCallback: NotificationRegistrationCallback) {
        sendRegistrationRequest(null, notificationRegistrationCallback)
    }

    /**
     * suspendCoroutine does not react to cancellation, so a cancelled caller stays suspended until
     * the HTTP client calls back.
     */
    private suspend fun attemptRegistrationRequest(): Result<Unit> {
        return suspendCoroutine { continuation ->
            sendRegistrationRequest(continuation, null)
        }
    }

    /**
     * Each caller passes exactly one of continuation or callback, and a non-null continuation
     * takes precedence over the callback.
     */
    private fun sendRegistrationRequest(
        continuation: Continuation<Result<Unit>>?,
        callback: NotificationRegistrationCallback?
    ) {
        // Registration is skipped when the stored details equal the current ones, so the request
        // goes out only when the details change. They are stored only after an ACCEPTED response,
        // as for unregistration, so a failed attempt is retried on the next call.
        if (simpleStore.retrieveObjectForClass("NOTIFICATIONS_REGISTRATION_DETAILS", NotificationsRegistrationDetails::class.java) != notificationsRegistrationDetails) {
            val request = notificationsRegistrationRequestFactory.createPostRequest()
            // An answer other than ACCEPTED fails as an error does.
            val registrationFailed = {
                eventConsumerProvider.eventConsumer?.userActionEvent("ppn", "registration-failure")
                if (continuation != null) {
                    continuation.resume(Result.failure(NotificationsRegistrationUnknownException("")))
                } else {
                    callback?.failure(NotificationsRegistrationFailureReason.UNKNOWN)
                }
            }
            // A null response has no response code, so it fails the ACCEPTED check and takes the
            // failure path.
            bbcHttpClient.sendRequest(request, { response ->
                if (response?.responseCode != ResponseCode.ACCEPTED.value) {
                    registrationFailed()
                    return@sendRequest
                }
                eventConsumerProvider.eventConsumer?.userActionEvent("ppn", "registration-success")
                // The details are stored before the caller is resumed, so a register call made
                // straight after this success returns ALREADY_REGISTERED.
                simpleStore.storeObject("NOTIFICATIONS_REGISTRATION_DETAILS", notificationsRegistrationDetails)
                if (continuation != null) {
                    continuation.resume(Result.success(Unit))
                } else {
                    callback?.success()
                }
            }, {
                // A transport error takes the same path as a rejected answer, including the
                // failure event.
                registrationFailed()
            })
        } else {
            // No event is sent when nothing was requested.
            if (continuation != null) {
                continuation.resume(Result.failure(NotificationsRegistrationAlreadyRegisteredException()))
            } else {
                callback?.failure(NotificationsRegistrationFailureReason.ALREADY_REGISTERED)
            }
        }
    }

    // A request that has not finished within ten seconds counts as failed.
    override fun unregister(): Boolean = runBlocking(Dispatchers.IO) {
        // withTimeoutOrNull yields null on timeout, and comparing with true turns both a timeout
        // and a failed Result into false.
        withTimeoutOrNull(10000) {
            sendUnregisterRequest().isSuccess
        } == true
    }

    private suspend fun sendUnregisterRequest(): Result<Unit> {
        val request = notificationsRegistrationRequestFactory.createDeleteRequest()
        // Cancellation from the timeout is forwarded to the HTTP task below.
        return suspendCancellableCoroutine { continuation ->
            val task = bbcHttpClient.sendRequest(request, object : BBCHttpClient.SuccessCallback<ByteArray> {
                override fun success(response: BBCHttpResponse<ByteArray>?) {
                    if (response?.responseCode == ResponseCode.ACCEPTED.value) {
                        simpleStore.deleteEntry("NOTIFICATIONS_REGISTRATION_DETAILS")
                        continuation.resume(Result.success(Unit))
                    } else {
                        // The stored details are kept here, so a later register call still treats
                        // them as already registered.
                        continuation.resume(Result.failure(Exception()))
                    }
                }
            }, BBCHttpClient.ErrorCallback {
                continuation.resume(Result.failure(Exception()))
            })

            // This is registered after sendRequest has returned the task, so a timeout cancels the
            // request that is in flight.
            continuation.invokeOnCancellation { task.cancel() }
        }
    }
}
