/*
 * Restores a RefreshToken from JSON under the current "value" key or the legacy "a" key, trying
 * the current key first. toDto writes back only the current key.
 */
package uk.co.quarator.iDAuth.v5.accesstoken

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class RefreshTokenHelpers {
    @Suppress("unused")
    data class RefreshTokenDto(
        @SerializedName("value") val tokenValue: String?
    )

    @Suppress("unused")
    data class LegacyRefreshTokenDto(
        @SerializedName("a") val tokenValue: String?
    )

    /**
     * tokenValue is nullable, so a JSON object lacking the key reaches this !!, and the caller
     * turns its exception into null so the next parse is tried.
     */
    private fun RefreshTokenDto.toRefreshToken() = RefreshToken(tokenValue!!)

    private fun LegacyRefreshTokenDto.toRefreshToken() = RefreshToken(tokenValue!!)

    private fun parseRefreshTokenOrNull(json: String, gson: Gson) = try {
        gson.fromJson(json, RefreshTokenDto::class.java).toRefreshToken()
    } catch (_: Exception) {
        null
    }

    private fun parseLegacyRefreshTokenOrNull(json: String, gson: Gson) = try {
        gson.fromJson(json, LegacyRefreshTokenDto::class.java).toRefreshToken()
    } catch (_: Exception) {
        null
    }

    fun parseRefreshToken(json: String, gson: Gson) = parseRefreshTokenOrNull(json, gson) ?: parseLegacyRefreshTokenOrNull(json, gson)
}

fun RefreshToken.toDto() = RefreshTokenHelpers.RefreshTokenDto(tokenValue)
