/*
 * Registers the device for push notifications again whenever a sign-in or an active-user change
 * leaves the account holder as the user.
 */
package uk.co.quarator.authtoolkit.notifications

import uk.co.quarator.authtoolkit.UserTypeProvider
import uk.co.quarator.authtoolkit.enums.UserType
import uk.co.quarator.iDAuth.AuthorizationEventListener
import uk.co.quarator.iDAuth.events.SignedInEvent

/**
 * Keeps the push registration with the account: when the account holder signs in, or becomes the
 * active user again after a profile, the device is registered again (a registration already made
 * with the same details is not sent twice).
 */
class NotificationsRegistrationAuthorizationEventListener(
    private val notificationsRegistrationManager: NotificationsRegistrationManager,
    private val userTypeProvider: UserTypeProvider,
) : AuthorizationEventListener {

    override fun onSignInEvent(event: SignedInEvent) = registerForAccount()

    override fun onActiveUserChanged() = registerForAccount()

    private fun registerForAccount() {
        // Any user type other than ACCOUNT skips registration, so nothing is sent for these
        // events.
        if (userTypeProvider.userType != UserType.ACCOUNT) return
        // Both outcomes are ignored: a failed registration is neither retried nor reported from
        // here.
        notificationsRegistrationManager.register(object : NotificationRegistrationCallback {
            override fun success() {}
            override fun failure(reason: NotificationsRegistrationFailureReason) {}
        })
    }
}
