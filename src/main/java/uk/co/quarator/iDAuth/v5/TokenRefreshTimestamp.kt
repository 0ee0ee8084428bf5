package uk.co.quarator.iDAuth.v5

/**
 * When the tokens were last fetched, in epoch milliseconds.
 */
data class TokenRefreshTimestamp(val value: Long)
