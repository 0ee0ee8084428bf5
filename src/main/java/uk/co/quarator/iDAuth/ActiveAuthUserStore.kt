/*
 * Returns the stored auth user for whichever identity is active. It first asks the
 * active-profile-id storage whether a profile is active. If one is, it reads from the profile user
 * store, and otherwise from the admin user store. A failure from that first lookup is returned
 * unchanged, and neither user store is read.
 */
package uk.co.quarator.iDAuth

import uk.co.quarator.authtoolkit.profiles.storage.ActiveProfileIdStorage
import uk.co.quarator.authtoolkit.profiles.storage.ActiveProfileStorage
import uk.co.quarator.iDAuth.storage.AuthUserStore
import uk.co.quarator.iDAuth.storage.StorageResult
import uk.co.quarator.iDAuth.v5.refresh.AdminStorage
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStore

internal class ActiveAuthUserStore(
        private val activeProfileIdStorage: ActiveProfileIdStorage,
        private val adminAuthUserStore: AuthUserStore,
        private val profileAuthUserStore: AuthUserStore
) {
    /**
     * The same ActiveProfileStorage object is passed both as the id storage and as the profile
     * user store, so one object answers both questions.
     */
    private constructor(
            adminStorage: AdminStorage,
            activeProfileStorage: ActiveProfileStorage)
            : this(activeProfileStorage, adminStorage, activeProfileStorage)

    constructor(simpleStore: SimpleStore) : this(
            adminStorage = AdminStorage(simpleStore),
            activeProfileStorage = ActiveProfileStorage(simpleStore)
    )

    fun getActiveAuthUserResult(): StorageResult<AuthUser?> =
            when (val isActiveProfileResult = activeProfileIdStorage.getIsActiveProfileResult()) {
                is StorageResult.Success -> {
                    val isActiveProfile = isActiveProfileResult.value
                    if (isActiveProfile) {
                        profileAuthUserStore.getAuthUserResult()
                    } else {
                        adminAuthUserStore.getAuthUserResult()
                    }
                }
                is StorageResult.Failure -> isActiveProfileResult
            }

}
