/*
 * Internal read access to the stored access, refresh and active-user tokens, plus clearing of
 * active-profile data. Each result comes wrapped in a StorageResult.
 */
package uk.co.quarator.authtoolkit.profiles.storage

import uk.co.quarator.iDAuth.storage.StorageResult
import uk.co.quarator.iDAuth.v5.accesstoken.AccessTokenWithRefreshTimestamp
import uk.co.quarator.iDAuth.v5.accesstoken.RefreshTokenWithClientId

internal interface AccessTokenStore {
    fun getAccessTokenResult(): StorageResult<AccessTokenWithRefreshTimestamp?>
}

internal interface RefreshTokenStore {
    fun getRefreshTokenResult(): StorageResult<RefreshTokenWithClientId?>
}

internal interface ActiveUserAccessTokenStore {
    fun getActiveUserAccessTokenResult(): StorageResult<AccessTokenWithRefreshTimestamp?>
}

/**
 * The result carries no data, only whether the storage call worked.
 */
internal interface ActiveProfileStorageClearer {
    fun clearAllActiveProfileDataForResult(): StorageResult<Unit>
}
