package uk.co.quarator.authtoolkit.federatedFlow.userDetails

import com.google.gson.annotations.SerializedName

/**
 * The "ed" object of the user attributes.
 */
data class EmailDigest(
    @SerializedName("id")
    val id: String?,
    @SerializedName("version")
    val version: String?,
)
