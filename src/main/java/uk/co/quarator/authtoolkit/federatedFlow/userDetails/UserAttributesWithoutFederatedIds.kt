package uk.co.quarator.authtoolkit.federatedFlow.userDetails

import com.google.gson.annotations.SerializedName
import uk.co.quarator.authtoolkit.federatedFlow.UserDetails
import uk.co.quarator.iDAuth.v5.usercore.UserCore

/**
 * This is the same mapping as the federated form, except federatedUserIds is always null.
 */
internal fun UserAttributesObjectWithoutFederatedIds.toUserDetails() =
    userAttributes?.let { userAttributes ->
        UserDetails(
            UserCore(
                federatedUserIds = null,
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
            analyticsPseudonym = userAttributes.analyticsPseudonym
        )
    }

/**
 * The userAttributes object of a token response whose federated ids do not parse.
 */
internal data class UserAttributesWithoutFederatedIds(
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
