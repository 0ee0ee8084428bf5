package uk.co.quarator.authtoolkit

import java.util.concurrent.TimeUnit

import uk.co.quarator.iDAuth.v5.accesstoken.AccessToken

internal object AccessTokenValidator {

    private val V4_EXPIRY_TIME = 0L
    private val TEN_MINUTES = TimeUnit.MINUTES.toMillis(10)
    private val TWO_HOURS = TimeUnit.HOURS.toMillis(2)

    /**
     * Validates access token expiry time against the current time. A token with an expiry time of
     * [V4_EXPIRY_TIME] is always treated as valid.
     *
     * @return false if the token is null or has 10 minutes or less till expiry, true otherwise
     */
    fun validateAccessToken(accessToken: AccessToken?): Boolean {
        accessToken ?: return false
        val expiryTime = accessToken.expiryTime
        val timeToExpiry = expiryTime - System.currentTimeMillis()
        // Exactly ten minutes left counts as invalid, so a token expiring 600,000 ms from now
        // gives false. An expiry of 0 skips the time check entirely.
        return expiryTime == V4_EXPIRY_TIME || timeToExpiry > TEN_MINUTES
    }

    fun isAccessTokenFresh(tokenRefreshTimestamp: Long?): Boolean {
        tokenRefreshTimestamp ?: return false
        val timeSinceLastRefresh = System.currentTimeMillis() - tokenRefreshTimestamp
        // A null timestamp is never fresh. A refresh 1h59m ago is fresh, but exactly two hours ago
        // is not.
        return timeSinceLastRefresh < TWO_HOURS
    }
}
