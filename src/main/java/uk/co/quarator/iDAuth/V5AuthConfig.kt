/*
 * A concrete AuthConfig holding seven plain values; as a data class, two configs with equal values
 * compare equal.
 */
package uk.co.quarator.iDAuth

data class V5AuthConfig(
    override val redirectUrl: String,
    override val clientId: String,
    override val userOrigin: String,
    override val idctaConfigUrl: String,
    override val context: String,
    override val isHybrid: Boolean,
    override val hideUnder13Registration: Boolean
) : AuthConfig
