/*
 * Keeps an authentication token bundle in a SimpleStore under fixed string keys and reads the same
 * keys back for the refresh token, the access token and the auth user. Writes go through a single
 * storeObjects call. Each read wraps a SimpleStoreException in StorageResult.Failure.
 * getAuthUserResult builds on getAccessTokenResult, so a user is returned only while an access
 * token is stored.
 */
package uk.co.quarator.iDAuth.v5.refresh

import uk.co.quarator.authtoolkit.enums.UserType
import uk.co.quarator.authtoolkit.profiles.storage.AccessTokenStore
import uk.co.quarator.authtoolkit.profiles.storage.RefreshTokenStore
import uk.co.quarator.iDAuth.AuthUser
import uk.co.quarator.iDAuth.StorageException
import uk.co.quarator.iDAuth.V4AndV5AuthUser
import uk.co.quarator.iDAuth.storage.AuthUserStore
import uk.co.quarator.iDAuth.storage.StorageResult
import uk.co.quarator.iDAuth.v5.AuthenticationTokens
import uk.co.quarator.iDAuth.v5.RefreshTokenClientId
import uk.co.quarator.iDAuth.v5.TokenRefreshTimestamp
import uk.co.quarator.iDAuth.v5.accesstoken.AccessToken
import uk.co.quarator.iDAuth.v5.accesstoken.AccessTokenWithRefreshTimestamp
import uk.co.quarator.iDAuth.v5.accesstoken.IDToken
import uk.co.quarator.iDAuth.v5.accesstoken.RefreshToken
import uk.co.quarator.iDAuth.v5.accesstoken.RefreshTokenWithClientId
import uk.co.quarator.iDAuth.v5.hasheduserid.ComscoreHashedUserID
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStore
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStoreException
import uk.co.quarator.iDAuth.v5.usercore.UserCore

/**
 * Implements four store interfaces over one SimpleStore, so tokens written through one interface
 * are what the others read back.
 */
internal class AdminStorage(
    private val simpleStore: SimpleStore
) : AuthenticationTokensStorage, RefreshTokenStore, AccessTokenStore, AuthUserStore {
    override fun storeAuthenticationTokensForResult(authenticationTokens: AuthenticationTokens): StorageResult<Unit> {
        return try {
            // All seven keys go to the store in this one storeObjects call, built by
            // toSimpleStoreMap.
            simpleStore.storeObjects(toSimpleStoreMap(authenticationTokens))
            StorageResult.Success(Unit)
        } catch (e: SimpleStoreException) {
            StorageResult.Failure(e)
        }
    }

    override fun getRefreshTokenResult(): StorageResult<RefreshTokenWithClientId> {
        return try {
            val refreshToken = simpleStore.retrieveObjectForClass("REFRESH_TOKEN", RefreshToken::class.java)
            // The client id may be null and is passed on as it is; success depends only on the
            // refresh token.
            val refreshTokenClientId = simpleStore.retrieveObjectForClass("REFRESH_TOKEN_CLIENT_ID", RefreshTokenClientId::class.java)
            if (refreshToken != null) {
                StorageResult.Success(RefreshTokenWithClientId(refreshToken, refreshTokenClientId))
            } else {
                // A missing refresh token is a Failure with a bare Exception, while
                // getAccessTokenResult reports a missing access token as Success(null).
                StorageResult.Failure(Exception())
            }
        } catch (e: SimpleStoreException) {
            StorageResult.Failure(e)
        }
    }

    override fun getAccessTokenResult(): StorageResult<AccessTokenWithRefreshTimestamp?> {
        try {
            val accessToken = simpleStore.retrieveObjectForClass("ACCESS_TOKEN", AccessToken::class.java)
            var refreshTimestamp = simpleStore.retrieveObjectForClass("TOKEN_REFRESH_TIMESTAMP", TokenRefreshTimestamp::class.java)
            if (refreshTimestamp == null) {
                // A stored access token with no stored timestamp is paired with
                // TokenRefreshTimestamp(0).
                refreshTimestamp = TokenRefreshTimestamp(0)
            }
            val accessTokenWithRefreshTimestamp = if (accessToken != null) AccessTokenWithRefreshTimestamp(accessToken, refreshTimestamp) else null
            return StorageResult.Success(accessTokenWithRefreshTimestamp)
        } catch (e: SimpleStoreException) {
            return StorageResult.Failure(e)
        }
    }

    override fun getAuthUserResult(): StorageResult<AuthUser?> {
        try {
            // With no stored access token this returns Success(null) at once, and the user core,
            // hashed id and ID token keys are not read.
            val accessToken = getAccessTokenResult().getValueOrThrow()?.accessToken ?: return StorageResult.Success(null)

            val userCore = simpleStore.retrieveObjectForClass("USER_CORE", UserCore::class.java)
            val comscoreHashedUserID = simpleStore.retrieveObjectForClass("COMSCORE_HASHED_USER_ID", ComscoreHashedUserID::class.java)
            val idToken = simpleStore.retrieveObjectForClass("ID_TOKEN", IDToken::class.java)
            // This second read of the timestamp key does not apply the 0 default, so a missing
            // timestamp reaches V4AndV5AuthUser as null.
            val refreshUserDataTimestamp = simpleStore.retrieveObjectForClass("TOKEN_REFRESH_TIMESTAMP", TokenRefreshTimestamp::class.java)

            // The user type is always ACCOUNT, whatever is stored.
            val userType = UserType.ACCOUNT

            return StorageResult.Success(
                V4AndV5AuthUser(
                    accessToken,
                    userCore,
                    comscoreHashedUserID,
                    idToken,
                    refreshUserDataTimestamp?.value,
                    userType
                )
            )
        } catch (e: SimpleStoreException) {
            // Unlike the other reads, the store error is wrapped in a StorageException before it
            // goes into the Failure.
            return StorageResult.Failure(StorageException(cause = e))
        }
    }

    /**
     * The admin user's keys. A null hashed user id or refresh-token client id removes its entry.
     */
    private fun toSimpleStoreMap(authenticationTokens: AuthenticationTokens): Map<String, Any?> = mapOf(
        "ACCESS_TOKEN" to authenticationTokens.accessToken,
        "ID_TOKEN" to authenticationTokens.idToken,
        "REFRESH_TOKEN" to authenticationTokens.refreshToken,
        "TOKEN_REFRESH_TIMESTAMP" to authenticationTokens.tokenRefreshTimestamp,
        "USER_CORE" to authenticationTokens.userCore,
        "COMSCORE_HASHED_USER_ID" to authenticationTokens.comscoreHashedUserID,
        "REFRESH_TOKEN_CLIENT_ID" to authenticationTokens.refreshTokenClientId
    )
}
