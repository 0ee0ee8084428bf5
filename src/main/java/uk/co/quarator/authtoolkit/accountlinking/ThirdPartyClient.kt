/*
 * Maps a client id to one of two fixed third-party clients, or to an Unknown carrying the id, and
 * holds each client's display name, stats identifier and privacy policy link.
 */
package uk.co.quarator.authtoolkit.accountlinking

/**
 * Matching is exact and case-sensitive, and any other id, the empty one included, becomes a new
 * Unknown.
 */
fun getThirdPartyClient(clientId: String): ThirdPartyClient {
    return when (clientId) {
        ThirdPartyClient.Sonos.clientId -> ThirdPartyClient.Sonos
        ThirdPartyClient.AmazonAlexa.clientId -> ThirdPartyClient.AmazonAlexa
        else -> ThirdPartyClient.Unknown(clientId)
    }
}

/**
 * The apps that can link a user's account, with what the consent screen shows of them.
 */
sealed class ThirdPartyClient(
    val clientId: String,
    val clientName: String,
    val statsPageNameIdentifier: String,
    val privacyPolicyUrl: String,
    val privacyPolicy: String,
) {
    object Sonos : ThirdPartyClient(
        "sonos",
        "Sonos",
        "sonos",
        "https://www.sonos.com/legal/privacy",
        "Sonos Privacy Statement",
    )

    object AmazonAlexa : ThirdPartyClient(
        "alexa",
        "Amazon Alexa",
        "alexa",
        "https://www.amazon.co.uk/privacy",
        "Amazon Privacy Notice",
    )

    /**
     * The id doubles as the display name, stats use "unknown", and both privacy fields are empty.
     */
    class Unknown(clientId: String) : ThirdPartyClient(clientId, clientId, "unknown", "", "")
}
