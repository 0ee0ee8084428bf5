package uk.co.quarator.authtoolkit.federatedFlow.userDetails

import uk.co.quarator.authtoolkit.federatedFlow.UserDetails
import uk.co.quarator.iDAuth.v5.usercore.UserCore

/**
 * Returns null when userAttributes is absent. In this mapping, emailLocked and applicableRegion
 * are always null.
 */
internal fun UserAttributesObject.toUserCore() =
    userAttributes?.let { userAttributes ->
        UserDetails(
            UserCore(
                identifiers = userAttributes.federatedUserIds,
                emailDigest = userAttributes.emailDigest,
                displayName = userAttributes.displayName,
                ageBracket = userAttributes.ageBracket,
                postCodeArea = userAttributes.postcodeArea,
                pseudonym = userAttributes.pseudonym,
                peronalisationEnabled = userAttributes.personalisationEnable,
                emailLocked = null,
                emailVerified = userAttributes.emailUnverified != true,
                hasLinkedToParent = userAttributes.hasLinkToParent,
                hasCommentingPermissions = userAttributes.hasCommentPermission,
                applicableRegion = null,
                tokenExpiry = userAttributes.tokenExpiry,
                credential = userAttributes.credential,
                profileCount = userAttributes.profileCount
            ),
            userAttributes.analyticsPseudonym
        )
    }
