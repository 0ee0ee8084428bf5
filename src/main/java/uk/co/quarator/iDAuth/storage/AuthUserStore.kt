/*
 * Declares one read of the stored user; the result may hold null.
 */
package uk.co.quarator.iDAuth.storage

import uk.co.quarator.iDAuth.AuthUser

interface AuthUserStore {
    fun getAuthUserResult(): StorageResult<AuthUser?>
}
