/*
 * Turns stored JSON strings back into typed values, using the one Gson instance passed in. Access,
 * refresh and ID tokens, user-core records and hashed user IDs each go to their own helper parser,
 * and any other class falls back to plain Gson deserialization.
 */
package uk.co.quarator.iDAuth.v5.simplestore

import com.google.gson.Gson
import uk.co.quarator.iDAuth.v5.accesstoken.AccessToken
import uk.co.quarator.iDAuth.v5.accesstoken.AccessTokenHelpers
import uk.co.quarator.iDAuth.v5.accesstoken.IDToken
import uk.co.quarator.iDAuth.v5.accesstoken.IDTokenHelpers
import uk.co.quarator.iDAuth.v5.accesstoken.RefreshToken
import uk.co.quarator.iDAuth.v5.accesstoken.RefreshTokenHelpers
import uk.co.quarator.iDAuth.v5.hasheduserid.ComscoreHashedUserID
import uk.co.quarator.iDAuth.v5.hasheduserid.ComscoreHashedUserIDHelpers
import uk.co.quarator.iDAuth.v5.usercore.UserCore
import uk.co.quarator.iDAuth.v5.usercore.UserCoreHelpers

class SimpleStoreHelpers(val gson: Gson) {

    fun <T> fromJson(json: String, retrievalClass: Class<T>): T? {
        // Matching is on exact Class identity, so a subclass of a listed type takes the generic
        // Gson branch. The unchecked casts rely on each helper returning the type its branch
        // matched.
        return when (retrievalClass) {
            AccessToken::class.java -> AccessTokenHelpers().parseAccessToken(json, gson) as T?
            RefreshToken::class.java -> RefreshTokenHelpers().parseRefreshToken(json, gson) as T?
            UserCore::class.java -> UserCoreHelpers().parseUserCore(json, gson) as T?
            IDToken::class.java -> IDTokenHelpers().parseIDToken(json, gson) as T?
            ComscoreHashedUserID::class.java -> ComscoreHashedUserIDHelpers().parseComscoreHashedUserID(json, gson) as T?
            else -> gson.fromJson(json, retrievalClass)
        }
    }
}
