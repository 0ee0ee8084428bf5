package uk.co.quarator.authtoolkit.federatedFlow.userDetails

import com.google.gson.annotations.SerializedName
import uk.co.quarator.authtoolkit.federatedFlow.UserDetails
import uk.co.quarator.iDAuth.v5.usercore.UserCore

/**
 * Returns null when userAttributes is absent. In this mapping, upliftNeeded and hasDisplayNamePermission
 * are always null.
 */
internal fun UserAttributesObject.toUserDetails() =
    userAttributes?.let { userAttributes ->
        UserDetails(
            UserCore(
                federatedUserIds = userAttributes.federatedUserIds,
                emailDigest = userAttributes.emailDigest,
                displayName = userAttributes.displayName,
                ageBracket = userAttributes.ageBracket,
                postcodeArea = userAttributes.postcodeArea,
                pseudonym = userAttributes.pseudonym,
                enablePersonalisation = userAttributes.personalisationEnable,
                upliftNeeded = null,
                mailVerified = userAttributes.emailUnverified != true,
                hasLinkToParent = userAttributes.hasLinkToParent,
                hasPermissionToComment = userAttributes.hasCommentPermission,
                hasDisplayNamePermission = null,
                expiryTime = userAttributes.tokenExpiry,
                credential = userAttributes.credential,
                profileCount = userAttributes.profileCount
            ),
            userAttributes.analyticsPseudonym
        )
    }

/**
 * The userAttributes object of a token response, with the federated user ids.
 */
internal data class UserAttributes(
    val federatedUserIds: HashMap<String, HashMap<String, String>>?,
    @SerializedName("ed")
    val emailDigest: EmailDigest?,
    val displayName: String?,
    val ageBracket: String?,
    val postcodeArea: String?,
    val pseudonym: String?,
    val personalisationEnable: Boolean?,
    val emailUnverified: Boolean?,
    val hasLinkToParent: Boolean?,
    val hasCommentPermission: Boolean?,
    val tokenExpiry: Long?,
    val credential: String?,
    val profileCount: Int?,
    val analyticsPseudonym: String?,
)
