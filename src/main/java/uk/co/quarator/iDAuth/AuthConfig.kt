/*
 * All properties are non-null Kotlin types with no defaults, so each implementation must supply
 * every value.
 */
package uk.co.quarator.iDAuth

/**
 * The app's sign-in settings: who it is (clientId, userOrigin, context), where the sign-in pages
 * return to (redirectUrl) and where the IDCTA config lives.
 */
interface AuthConfig {
    val redirectUrl: String
    val clientId: String
    val userOrigin: String
    val idctaConfigUrl: String
    val context: String
    val isHybrid: Boolean
    val hideUnder13Registration: Boolean
}
