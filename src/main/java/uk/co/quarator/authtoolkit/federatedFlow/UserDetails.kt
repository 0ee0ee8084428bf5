/*
 * Value types passed between the federated sign-in code and its callers: decoded user details, raw
 * tokens, a refused refresh and a three-state toggle.
 */
package uk.co.quarator.authtoolkit.federatedFlow

import uk.co.quarator.iDAuth.v5.usercore.UserCore

data class UserDetails(val userCore: UserCore?, val analyticsPseudonym: String?)

data class FederatedAuthTokens(
    val accessToken: String,
    val idToken: String,
    val refreshToken: String,
    val expiresInSeconds: String,
)

/**
 * A refresh the server refused: its HTTP status and body.
 */
class RefreshException(val responseCode: Int?, val errorMessage: String) : Exception(errorMessage)

enum class LocalFeatureToggle {
    UNSET,
    ON,
    OFF,
}
