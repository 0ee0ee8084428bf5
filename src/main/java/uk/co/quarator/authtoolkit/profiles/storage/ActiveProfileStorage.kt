/*
 * Persists the active profile's id and session data (access token, ID token, user core, hashed
 * user ID and refresh timestamp) in a SimpleStore under fixed keys. Each method catches
 * SimpleStoreException and returns StorageResult.Failure instead of throwing.
 * storeAuthenticationTokensForResult writes the session entries. The getters read them back either
 * as an access token with its timestamp or as a full AuthUser of type PROFILE.
 * clearAllActiveProfileDataForResult deletes the id and every session key in one call.
 */
package uk.co.quarator.authtoolkit.profiles.storage

import uk.co.quarator.authtoolkit.enums.UserType
import uk.co.quarator.authtoolkit.profiles.domain.ActiveProfileId
import uk.co.quarator.iDAuth.AuthUser
import uk.co.quarator.iDAuth.StorageException
import uk.co.quarator.iDAuth.V4AndV5AuthUser
import uk.co.quarator.iDAuth.storage.AuthUserStore
import uk.co.quarator.iDAuth.storage.StorageResult
import uk.co.quarator.iDAuth.v5.AuthenticationTokens
import uk.co.quarator.iDAuth.v5.TokenRefreshTimestamp
import uk.co.quarator.iDAuth.v5.accesstoken.AccessToken
import uk.co.quarator.iDAuth.v5.accesstoken.AccessTokenWithRefreshTimestamp
import uk.co.quarator.iDAuth.v5.accesstoken.IDToken
import uk.co.quarator.iDAuth.v5.hasheduserid.ComscoreHashedUserID
import uk.co.quarator.iDAuth.v5.refresh.AuthenticationTokensStorage
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStore
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStoreException
import uk.co.quarator.iDAuth.v5.usercore.UserCore

internal class ActiveProfileStorage(
    private val simpleStore: SimpleStore
) :
    ActiveProfileIdStorage,
    AccessTokenStore,
    AuthUserStore,
    AuthenticationTokensStorage,
    ActiveProfileStorageClearer {

    /**
     * A Success(null) here means no active profile, and getIsActiveProfileResult reports it as
     * false.
     */
    override val activeProfileIdResult: StorageResult<ActiveProfileId?>
        get() {
            return try {
                val id = simpleStore.retrieveObjectForClass(
                    ACTIVE_PROFILE_ID,
                    ActiveProfileId::class.java
                )

                StorageResult.Success(id)
            } catch (e: SimpleStoreException) {
                StorageResult.Failure(e)
            }
        }

    /**
     * Only the id is overwritten; session entries stored for a previous profile stay until they
     * are rewritten or cleared.
     */
    override fun setActiveProfileIdForResult(profileId: ActiveProfileId): StorageResult<Unit> {
        return try {
            simpleStore.storeObject(
                ACTIVE_PROFILE_ID,
                profileId
            )

            StorageResult.Success(Unit)
        } catch (e: SimpleStoreException) {
            StorageResult.Failure(e)
        }
    }

    /**
     * All five session entries are written in a single storeObjects call; neither the active id
     * nor the refresh token is written here.
     */
    override fun storeAuthenticationTokensForResult(authenticationTokens: AuthenticationTokens): StorageResult<Unit> {
        return try {
            simpleStore.storeObjects(authenticationTokens.toSimpleStoreMap())
            StorageResult.Success(Unit)
        } catch (e: SimpleStoreException) {
            StorageResult.Failure(e)
        }
    }

    /**
     * The set covers the active id and all five session keys, so the data that
     * storeAuthenticationTokensForResult wrote is removed along with the id.
     */
    override fun clearAllActiveProfileDataForResult(): StorageResult<Unit> {
        return try {
            simpleStore.deleteEntries(
                setOf(
                    ACTIVE_PROFILE_ID,
                    PROFILE_ACCESS_TOKEN,
                    PROFILE_ID_TOKEN,
                    PROFILE_USER_CORE,
                    PROFILE_COMSCORE_HASHED_USER_ID,
                    PROFILE_TOKEN_REFRESH_TIMESTAMP
                )
            )
            StorageResult.Success(Unit)
        } catch (e: SimpleStoreException) {
            StorageResult.Failure(e)
        }
    }

    /**
     * With no stored access token this returns Success(null) whatever timestamp is stored; with a
     * token but no timestamp, the timestamp becomes 0.
     */
    override fun getAccessTokenResult(): StorageResult<AccessTokenWithRefreshTimestamp?> {
        return try {
            val accessToken = simpleStore.retrieveObjectForClass(PROFILE_ACCESS_TOKEN, AccessToken::class.java)
            val tokenRefreshTimestamp = simpleStore.retrieveObjectForClass(
                PROFILE_TOKEN_REFRESH_TIMESTAMP,
                TokenRefreshTimestamp::class.java
            )
            val accessTokenWithRefreshTimestamp = accessToken?.let {
                AccessTokenWithRefreshTimestamp(it, tokenRefreshTimestamp ?: TokenRefreshTimestamp(0L))
            }
            StorageResult.Success(accessTokenWithRefreshTimestamp)
        } catch (e: SimpleStoreException) {
            StorageResult.Failure(e)
        }
    }

    /**
     * The access token gates the rest: without one, the result is Success(null) and the other
     * entries are never read.
     */
    override fun getAuthUserResult(): StorageResult<AuthUser?> {
        return try {
            val accessToken = getAccessTokenResult().getValueOrThrow()?.accessToken
            if (accessToken == null) {
                StorageResult.Success(null)
            } else {
                // The user core, hashed user ID, ID token and timestamp may each be null and are
                // passed on as they are; the timestamp gets no 0 fallback here, unlike in
                // getAccessTokenResult.
                val userCore = simpleStore.retrieveObjectForClass(PROFILE_USER_CORE, UserCore::class.java)
                val hashedUserID = simpleStore.retrieveObjectForClass(
                    PROFILE_COMSCORE_HASHED_USER_ID,
                    ComscoreHashedUserID::class.java
                )
                val idToken = simpleStore.retrieveObjectForClass(PROFILE_ID_TOKEN, IDToken::class.java)
                val tokenRefreshTimestamp = simpleStore.retrieveObjectForClass(
                    PROFILE_TOKEN_REFRESH_TIMESTAMP,
                    TokenRefreshTimestamp::class.java
                )

                StorageResult.Success(
                    V4AndV5AuthUser(
                        accessToken,
                        userCore,
                        hashedUserID,
                        idToken,
                        tokenRefreshTimestamp?.value,
                        UserType.PROFILE
                    )
                )
            }
        } catch (e: SimpleStoreException) {
            // Unlike the other methods, this one wraps the store error in a StorageException
            // before returning it as a Failure.
            StorageResult.Failure(StorageException(cause = e))
        }
    }
}

/**
 * These strings are the storage keys themselves, so renaming one stops existing stored data from
 * being found under it.
 */
private const val ACTIVE_PROFILE_ID = "ACTIVE_PROFILE_ID"
private const val PROFILE_ACCESS_TOKEN = "PROFILE_ACCESS_TOKEN"
private const val PROFILE_ID_TOKEN = "PROFILE_ID_TOKEN"
private const val PROFILE_USER_CORE = "PROFILE_USER_CORE"
private const val PROFILE_COMSCORE_HASHED_USER_ID = "PROFILE_COMSCORE_HASHED_USER_ID"
private const val PROFILE_TOKEN_REFRESH_TIMESTAMP = "PROFILE_TOKEN_REFRESH_TIMESTAMP"

/**
 * The profile's own session entries; the refresh token stays with the account holder's data.
 */
private fun AuthenticationTokens.toSimpleStoreMap(): Map<String, Any?> = mapOf(
    PROFILE_ACCESS_TOKEN to accessToken,
    PROFILE_ID_TOKEN to idToken,
    PROFILE_USER_CORE to userCore,
    PROFILE_COMSCORE_HASHED_USER_ID to comscoreHashedUserID,
    PROFILE_TOKEN_REFRESH_TIMESTAMP to tokenRefreshTimestamp
)
