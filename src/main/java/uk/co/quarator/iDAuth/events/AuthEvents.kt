/*
 * Plain payloads handed to auth listeners. They are ordinary classes, not data classes, so two
 * events compare equal only when they are the same object.
 */
package uk.co.quarator.iDAuth.events

class SignedInEvent(val clientId: String)

class SignInCancelledEvent(val clientId: String)

class SignInFailedEvent(val clientId: String, val reason: String, val errorCode: Int)

class MarketingOptInEvent(val optIn: Boolean)

class SignedOutEvent(val clientId: String, val reason: Int)

class SignOutFailedEvent(val clientId: String, val reason: String, val errorCode: Int)

class RefreshTokenCompletedEvent(val clientId: String)

/**
 * errorCode is the refresh reason: the HTTP status of a refused refresh, 1000 when no response
 * came back, 2 when no token was stored.
 */
class RefreshTokenFailedEvent(val clientId: String, message: String, refreshReason: Int) {
    /**
     * reason and errorCode give this event the same property names as the sign-in and sign-out
     * failure events.
     */
    val reason: String = message
    val errorCode: Int = refreshReason
}
