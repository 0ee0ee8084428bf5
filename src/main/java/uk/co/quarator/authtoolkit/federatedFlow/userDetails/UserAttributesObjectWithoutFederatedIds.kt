/*
 * Fallback Gson model for responses whose userAttributes are read without federated ids.
 */
package uk.co.quarator.authtoolkit.federatedFlow.userDetails

import com.google.gson.annotations.SerializedName

internal data class UserAttributesObjectWithoutFederatedIds(
    @SerializedName("userAttributes")
    val userAttributes: UserAttributesWithoutFederatedIds?
)
