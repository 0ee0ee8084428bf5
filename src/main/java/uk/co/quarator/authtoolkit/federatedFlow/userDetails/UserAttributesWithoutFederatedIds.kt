package uk.co.quarator.authtoolkit.federatedFlow.userDetails

import uk.co.quarator.authtoolkit.federatedFlow.UserDetails
import uk.co.quarator.iDAuth.v5.usercore.UserCore

/**
 * This is the same mapping as the federated form, except identifiers is always null.
 */
internal fun UserAttributesObjectWithoutFederatedIds.toUserCore() =
    userAttributes?.let { userAttributes ->
        UserDetails(
            UserCore(
                identifiers = null,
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
            analyticsPseudonym = userAttributes.analyticsPseudonym
        )
    }
