/*
 * Turns a stored JSON hashed user id into a ComscoreHashedUserID by trying the current shape,
 * keyed "value", and then the legacy shape, keyed "a". Each parser returns null when Gson throws
 * or when its field is absent, because the `!!` throw is caught too. For example, `{"a":"x"}`
 * first yields a DTO with a null value, so that attempt gives null and the legacy parser returns
 * "x". toDto always writes the current shape back out.
 */
package uk.co.quarator.iDAuth.v5.hasheduserid

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class ComscoreHashedUserIDHelpers {

    data class ComscoreHashedUserIDDto(@SerializedName("value") val value: String?)
    data class LegacyComscoreHashedUserIDDto(@SerializedName("a") val value: String?)

    fun parseComscoreHashedUserID(json: String, gson: Gson): ComscoreHashedUserID? {
        return parseComscoreHashedUserIDOrNull(json, gson) ?: parseLegacyComscoreHashedUserIDOrNull(json, gson)
    }

    private fun parseComscoreHashedUserIDOrNull(json: String, gson: Gson): ComscoreHashedUserID? {
        return try {
            val comscoreDtoTryResult = gson.fromJson(json, ComscoreHashedUserIDDto::class.java)
            comscoreDtoTryResult.toComscoreHashedUserID()
        } catch (e: Exception) {
            null
        }
    }

    private fun parseLegacyComscoreHashedUserIDOrNull(json: String, gson: Gson): ComscoreHashedUserID? {
        return try {
            val legacyComscoreDtoTryResult = gson.fromJson(json, LegacyComscoreHashedUserIDDto::class.java)
            legacyComscoreDtoTryResult.toComscoreHashedUserID()
        } catch (e: Exception) {
            null
        }
    }

    private fun LegacyComscoreHashedUserIDDto.toComscoreHashedUserID(): ComscoreHashedUserID {
        return ComscoreHashedUserID(value!!)
    }

    private fun ComscoreHashedUserIDDto.toComscoreHashedUserID(): ComscoreHashedUserID {
        return ComscoreHashedUserID(value!!)
    }
}

fun ComscoreHashedUserID.toDto() = ComscoreHashedUserIDHelpers.ComscoreHashedUserIDDto(value)
