/*
 * Gson model for a response whose userAttributes carry federated user ids.
 */
package uk.co.quarator.authtoolkit.federatedFlow.userDetails

import com.google.gson.annotations.SerializedName

internal data class UserAttributesObject(
    @SerializedName("userAttributes")
    val userAttributes: UserAttributes?
)
