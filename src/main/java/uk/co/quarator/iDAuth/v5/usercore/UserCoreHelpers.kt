/*
 * Turns a stored JSON user record into a UserCore by trying three layouts in turn: full key names,
 * then single-letter keys with a pseudonym, then single-letter keys without one. Each attempt
 * catches any exception and yields null, so a record that fails one layout falls through to the
 * next, and parseUserCore returns null only when all three fail. The toDto extension goes the
 * other way, building the full-key DTO from a UserCore, so a record serialised from it matches the
 * first layout.
 */
package uk.co.quarator.iDAuth.v5.usercore

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import uk.co.quarator.authtoolkit.federatedFlow.userDetails.EmailDigest

class UserCoreHelpers {

    /**
     * The order matters: the first layout that parses without throwing wins, so a record readable
     * under more than one layout takes the earliest reader's field mapping.
     */
    fun parseUserCore(json: String, gson: Gson): UserCore? =
        parseUserCoreOrNull(json, gson)
            ?: parseLegacyUserCoreOrNull(json, gson)
            ?: parseNewsBitesizeLegacyUserCoreOrNull(json, gson)

    /**
     * Reads the full-key layout. If the JSON has no "ageBracket" key, as with the single-letter
     * layouts, the !! on ageBracket throws and the catch returns null, which is what sends
     * parseUserCore on to the legacy readers. A missing expiryTime or profileCount becomes 0
     * rather than failing.
     */
    private fun parseUserCoreOrNull(json: String, gson: Gson): UserCore? =
        try {
            gson.fromJson(json, UserCoreDto::class.java).run {
                UserCore(
                    federatedUserIds = federatedUserIds,
                    emailDigest = emailDigest,
                    displayName = displayName,
                    ageBracket = ageBracket!!,
                    postcodeArea = postcodeArea,
                    pseudonym = pseudonym,
                    enablePersonalisation = enablePersonalisation,
                    upliftNeeded = upliftNeeded,
                    mailVerified = mailVerified,
                    hasLinkToParent = hasLinkToParent,
                    hasPermissionToComment = hasPermissionToComment,
                    hasDisplayNamePermission = hasDisplayNamePermission,
                    expiryTime = expiryTime ?: 0,
                    credential = credential,
                    profileCount = profileCount ?: 0
                )
            }
        } catch (ignored: Exception) {
            // Any exception, whether from Gson on malformed JSON or from the null check on
            // ageBracket, ends this attempt without a result.
            null
        }

    /**
     * Reads single-letter keys "a" to "m", with "d" as the pseudonym. This layout carries no
     * federated ids or email digest, so both are set to null. As with the full-key reader, a
     * missing "b" makes ageBracket!! throw and the attempt return null.
     */
    private fun parseLegacyUserCoreOrNull(json: String, gson: Gson): UserCore? =
        try {
            gson.fromJson(json, LegacyUserCoreDto::class.java).run {
                UserCore(
                    federatedUserIds = null,
                    emailDigest = null,
                    displayName = displayName,
                    ageBracket = ageBracket!!,
                    postcodeArea = postcodeArea,
                    pseudonym = pseudonym,
                    enablePersonalisation = enablePersonalisation,
                    upliftNeeded = upliftNeeded,
                    mailVerified = mailVerified,
                    hasLinkToParent = hasLinkToParent,
                    hasPermissionToComment = hasPermissionToComment,
                    hasDisplayNamePermission = hasDisplayNamePermission,
                    expiryTime = expiryTime ?: 0,
                    credential = credential,
                    profileCount = profileCount ?: 0
                )
            }
        } catch (ignored: Exception) {
            null
        }

    /**
     * Last fallback: single letters "a" to "l" with no pseudonym key, so every letter from "d" on
     * names a different field than in LegacyUserCoreDto. For example, "k" is expiryTime there but
     * credential here. The pseudonym is filled with an empty string, and ageBracket is passed
     * without a null check because this DTO declares it non-null.
     */
    private fun parseNewsBitesizeLegacyUserCoreOrNull(json: String, gson: Gson): UserCore? =
        try {
            gson.fromJson(json, NewsBitesizeLegacyUserCoreDto::class.java).run {
                UserCore(
                    federatedUserIds = null,
                    emailDigest = null,
                    displayName = displayName,
                    ageBracket = ageBracket,
                    postcodeArea = postcodeArea,
                    pseudonym = "",
                    enablePersonalisation = enablePersonalisation,
                    upliftNeeded = upliftNeeded,
                    mailVerified = mailVerified,
                    hasLinkToParent = hasLinkToParent,
                    hasPermissionToComment = hasPermissionToComment,
                    hasDisplayNamePermission = hasDisplayNamePermission,
                    expiryTime = expiryTime ?: 0,
                    credential = credential,
                    profileCount = profileCount ?: 0
                )
            }
        } catch (ignored: Exception) {
            // Returning null here makes parseUserCore as a whole return null.
            null
        }

    /**
     * Full-key layout. Every field is nullable, so Gson can build it from a record with keys
     * missing, leaving the required-field check to parseUserCoreOrNull.
     */
    data class UserCoreDto(
        @SerializedName("federatedUserIds")
        val federatedUserIds: HashMap<String, HashMap<String, String>>?,
        @SerializedName("emailDigest")
        val emailDigest: EmailDigest?,
        @SerializedName("displayName")
        val displayName: String?,
        @SerializedName("ageBracket")
        val ageBracket: String?,
        @SerializedName("postcodeArea")
        val postcodeArea: String?,
        @SerializedName("pseudonym")
        val pseudonym: String?,
        @SerializedName("enablePersonalisation")
        val enablePersonalisation: Boolean?,
        @SerializedName("upliftNeeded")
        val upliftNeeded: Boolean?,
        @SerializedName("mailVerified")
        val mailVerified: Boolean?,
        @SerializedName("hasLinkToParent")
        val hasLinkToParent: Boolean?,
        @SerializedName("hasPermissionToComment")
        val hasPermissionToComment: Boolean?,
        @SerializedName("hasDisplayNamePermission")
        val hasDisplayNamePermission: Boolean?,
        @SerializedName("expiryTime")
        val expiryTime: Long?,
        @SerializedName("credential")
        val credential: String?,
        @SerializedName("profileCount")
        val profileCount: Int?
    )

    /**
     * Compact layout. The letters are positional, so changing one reassigns which JSON value lands
     * in which field for every stored record of this form.
     */
    data class LegacyUserCoreDto(
        @SerializedName("a")
        val displayName: String?,
        @SerializedName("b")
        val ageBracket: String?,
        @SerializedName("c")
        val postcodeArea: String?,
        @SerializedName("d")
        val pseudonym: String?,
        @SerializedName("e")
        val enablePersonalisation: Boolean?,
        @SerializedName("f")
        val upliftNeeded: Boolean?,
        @SerializedName("g")
        val mailVerified: Boolean?,
        @SerializedName("h")
        val hasLinkToParent: Boolean?,
        @SerializedName("i")
        val hasPermissionToComment: Boolean?,
        @SerializedName("j")
        val hasDisplayNamePermission: Boolean?,
        @SerializedName("k")
        val expiryTime: Long?,
        @SerializedName("l")
        val credential: String?,
        @SerializedName("m")
        val profileCount: Int?
    )

    // Legacy single-letter format without a pseudonym field
    data class NewsBitesizeLegacyUserCoreDto(
        @SerializedName("a")
        val displayName: String?,
        @SerializedName("b")
        val ageBracket: String,
        @SerializedName("c")
        val postcodeArea: String?,
        @SerializedName("d")
        val enablePersonalisation: Boolean?,
        @SerializedName("e")
        val upliftNeeded: Boolean?,
        @SerializedName("f")
        val mailVerified: Boolean?,
        @SerializedName("g")
        val hasLinkToParent: Boolean?,
        @SerializedName("h")
        val hasPermissionToComment: Boolean?,
        @SerializedName("i")
        val hasDisplayNamePermission: Boolean?,
        @SerializedName("j")
        val expiryTime: Long?,
        @SerializedName("k")
        val credential: String?,
        @SerializedName("l")
        val profileCount: Int?
    )
}

/**
 * Arguments are positional and must stay in the same order as UserCoreDto's constructor
 * parameters. Neighbouring parameters of the same type, such as the Boolean flags, would silently
 * swap if reordered. An expiryTime or profileCount that was defaulted to 0 on parsing is written
 * back as 0, not omitted.
 */
fun UserCore.toDto() = UserCoreHelpers.UserCoreDto(
    federatedUserIds, emailDigest, displayName, ageBracket, postcodeArea, pseudonym, enablePersonalisation,
    upliftNeeded, mailVerified, hasLinkToParent, hasPermissionToComment, hasDisplayNamePermission, expiryTime,
    credential, profileCount
)
