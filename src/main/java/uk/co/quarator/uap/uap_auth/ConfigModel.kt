/*
 * Describes config.json in three nested sections: the auth toolkit setup, the statistics
 * destination and the Echo key, whose only field is for Android.
 */
package uk.co.quarator.uap.uap_auth

/**
 * The app's assets/config.json; keys are the property names.
 */
data class ConfigModel(
    val authToolKit: AuthToolKitConfig,
    val stats: StatsConfig,
    val echoKeys: EchoKeysConfig
) {
    data class AuthToolKitConfig(
        val redirectUrl: String,
        val clientId: String,
        val userOrigin: String,
        val idctaConfigUrl: String,
        val context: String,
        val isHybrid: Boolean,
        val hideUnder13Registration: Boolean
    )

    data class StatsConfig(
        val appName: String,
        val destination: String,
        val debug: Boolean
    )

    data class EchoKeysConfig(val android: String)
}
