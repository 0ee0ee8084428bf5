/*
 * Answers whether the token is usable; the active-user form reads the store afresh on every call.
 */
package uk.co.quarator.authtoolkit

import uk.co.quarator.authtoolkit.profiles.storage.TokenStore
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStore

interface TokenValidator {
    fun validate(): Boolean
}

/**
 * Valid while the active user's stored access token has more than ten minutes left.
 */
class ActiveUserAccessTokenValidator(private val simpleStore: SimpleStore) : TokenValidator {
    override fun validate(): Boolean {
        // No active user or a failed read gives a null token, which is still passed to
        // AccessTokenValidator.
        val token = TokenStore(simpleStore).getActiveUserAccessTokenResult().getValueOrNull()?.accessToken
        return AccessTokenValidator.validateAccessToken(token)
    }
}
