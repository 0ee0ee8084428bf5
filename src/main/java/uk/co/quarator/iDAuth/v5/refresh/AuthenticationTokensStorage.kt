/*
 * Saves a full token set and reports success or failure as a StorageResult.
 */
package uk.co.quarator.iDAuth.v5.refresh

import uk.co.quarator.iDAuth.storage.StorageResult
import uk.co.quarator.iDAuth.v5.AuthenticationTokens

interface AuthenticationTokensStorage {
    fun storeAuthenticationTokensForResult(authenticationTokens: AuthenticationTokens): StorageResult<Unit>
}
