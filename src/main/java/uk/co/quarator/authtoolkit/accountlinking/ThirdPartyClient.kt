package uk.co.quarator.authtoolkit.accountlinking

fun getThirdPartyClient(clientId: String): ThirdPartyClient {
    // Any id other than the two known clients maps to Unknown, which keeps the id.
    return when (clientId) {
        ThirdPartyClient.Sonos.clientId -> ThirdPartyClient.Sonos
        ThirdPartyClient.AmazonAlexa.clientId -> ThirdPartyClient.AmazonAlexa
        else -> ThirdPartyClient.Unknown(clientId)
    }
}
