package uk.co.quarator.authtoolkit.autoSignIn

import uk.co.quarator.authtoolkitshared.AutoSignInOption

/**
 * A sign-in another app of the family shares through its content provider.
 */
data class AutoSignInUserData(
    val token: String,
    val tokenStoredTimestamp: Long,
    val userPseudonym: String,
    val autoSignInOption: AutoSignInOption,
    val globalSignOutCalled: Boolean,
    val clientId: String,
)

/**
 * The JSON form of [AutoSignInUserData], as stored in a content provider row.
 */
data class AutoSignInUserDataDTO(
    val token: String,
    val tokenStoredTimestamp: Long?,
    val userPseudonym: String?,
    val autoSignInOption: AutoSignInOption?,
    val globalSignOutCalled: Boolean?,
    val clientId: String,
)
