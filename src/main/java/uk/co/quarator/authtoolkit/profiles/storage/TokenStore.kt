/*
 * Chooses which stored access token counts as current: the active profile's when one is set,
 * otherwise the admin's. The admin token and the refresh token are always read from admin storage.
 * The public constructor builds one ActiveProfileStorage and one AdminStorage over the same
 * SimpleStore. Through the private constructor, each of them then fills two of the four roles.
 */
package uk.co.quarator.authtoolkit.profiles.storage

import uk.co.quarator.iDAuth.StorageException
import uk.co.quarator.iDAuth.storage.StorageResult
import uk.co.quarator.iDAuth.v5.accesstoken.AccessTokenWithRefreshTimestamp
import uk.co.quarator.iDAuth.v5.accesstoken.RefreshTokenWithClientId
import uk.co.quarator.iDAuth.v5.refresh.AdminStorage
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStore

internal class TokenStore(
    private val activeProfileIdStorage: ActiveProfileIdStorage,
    private val adminAccessTokenStore: AccessTokenStore,
    private val activeProfileAccessTokenStore: AccessTokenStore,
    private val refreshTokenStore: RefreshTokenStore
) :
    ActiveUserAccessTokenStore,
    RefreshTokenStore {
    constructor(
        simpleStore: SimpleStore
    ) : this(
        ActiveProfileStorage(simpleStore),
        AdminStorage(simpleStore)
    )

    private constructor(
        activeProfileStorage: ActiveProfileStorage,
        adminStorage: AdminStorage
    ) : this(
        activeProfileStorage,
        adminStorage,
        activeProfileStorage,
        adminStorage
    )

    /**
     * A StorageException thrown while checking for an active profile is returned as a Failure, and
     * neither token store is consulted.
     */
    override fun getActiveUserAccessTokenResult(): StorageResult<AccessTokenWithRefreshTimestamp?> {
        return try {
            if (activeProfileIdStorage.getIsActiveProfileResult().getValueOrThrow()) {
                activeProfileAccessTokenStore.getAccessTokenResult()
            } else {
                adminAccessTokenStore.getAccessTokenResult()
            }
        } catch (e: StorageException) {
            StorageResult.Failure(e)
        }
    }

    /**
     * Ignores any active profile; RemoteProfilesFetcher uses this so that profile requests always
     * carry the admin's token.
     */
    fun getAdminUserAccessTokenResult(): StorageResult<AccessTokenWithRefreshTimestamp?> =
        adminAccessTokenStore.getAccessTokenResult()

    override fun getRefreshTokenResult(): StorageResult<RefreshTokenWithClientId?> = refreshTokenStore.getRefreshTokenResult()
}
