/*
 * Restores an IDToken from JSON written with either the current keys or the legacy single-letter
 * keys, trying the current form first. toDto writes only the current form.
 */
package uk.co.quarator.iDAuth.v5.accesstoken

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class IDTokenHelpers {
    @Suppress("unused")
    data class IDTokenDto(
        @SerializedName("value") val tokenValue: String,
        @SerializedName("expiryTime") val expiryTimeEpochMilli: Long?
    )

    @Suppress("unused")
    data class LegacyIDTokenDto(
        @SerializedName("a") val tokenValue: String,
        @SerializedName("b") val expiryTimeEpochMilli: Long?
    )

    /**
     * The !! on a missing expiry throws inside the caller's try, so a wrong-format match becomes
     * null and the legacy parse runs.
     */
    private fun IDTokenDto.toIDToken() = IDToken(tokenValue, expiryTimeEpochMilli!!)

    private fun LegacyIDTokenDto.toIDToken() = IDToken(tokenValue, expiryTimeEpochMilli!!)

    private fun parseIDTokenOrNull(json: String, gson: Gson) = try {
        gson.fromJson(json, IDTokenDto::class.java).toIDToken()
    } catch (_: Exception) {
        null
    }

    private fun parseLegacyIDTokenOrNull(json: String, gson: Gson) = try {
        gson.fromJson(json, LegacyIDTokenDto::class.java).toIDToken()
    } catch (_: Exception) {
        null
    }

    /**
     * Null if neither key set yields a token.
     */
    fun parseIDToken(json: String, gson: Gson) = parseIDTokenOrNull(json, gson) ?: parseLegacyIDTokenOrNull(json, gson)

}

fun IDToken.toDto() = IDTokenHelpers.IDTokenDto(tokenValue, expiryTime)
