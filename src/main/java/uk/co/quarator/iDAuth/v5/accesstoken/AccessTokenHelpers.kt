/*
 * Turns stored JSON back into an AccessToken, accepting both the current field names and the older
 * single-letter ones. parseAccessToken tries the current shape first and falls back to the legacy
 * shape. toDto builds only the current shape, so anything written back uses the new names.
 */
package uk.co.quarator.iDAuth.v5.accesstoken

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class AccessTokenHelpers {
    @Suppress("unused")
    data class AccessTokenDto(
        @SerializedName("value") val tokenValue: String,
        @SerializedName("hashedUserId") val hashedUserId: String?,
        @SerializedName("expiryTime") val expiryTimeEpochMilli: Long?
    )

    @Suppress("unused")
    data class LegacyAccessTokenDto(
        @SerializedName("a") val tokenValue: String,
        @SerializedName("b") val hashedUserId: String?,
        @SerializedName("c") val expiryTimeEpochMilli: Long?
    )

    /**
     * A missing expiryTime leaves the field null and the !! throws; the caller's catch turns that
     * into null, which is how JSON in the other key format gets rejected.
     */
    private fun AccessTokenDto.toAccessToken() = AccessToken(tokenValue, hashedUserId, expiryTimeEpochMilli!!)

    private fun LegacyAccessTokenDto.toAccessToken() = AccessToken(tokenValue, hashedUserId, expiryTimeEpochMilli!!)

    private fun parseAccessTokenOrNull(json: String, gson: Gson) = try {
        gson.fromJson(json, AccessTokenDto::class.java).toAccessToken()
    } catch (_: Exception) {
        null
    }

    private fun parseLegacyAccessTokenOrNull(json: String, gson: Gson) = try {
        gson.fromJson(json, LegacyAccessTokenDto::class.java).toAccessToken()
    } catch (_: Exception) {
        null
    }

    /**
     * Returns null when neither shape yields a token, for example on malformed JSON or no expiry
     * under either key.
     */
    fun parseAccessToken(json: String, gson: Gson) = parseAccessTokenOrNull(json, gson) ?: parseLegacyAccessTokenOrNull(json, gson)
}

fun AccessToken.toDto() = AccessTokenHelpers.AccessTokenDto(tokenValue, hashedUserId, expiryTime)
