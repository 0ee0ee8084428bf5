package uk.co.quarator.authtoolkit

/**
 * The toolkit's remote config, read from JSON with Gson. Every field has a default, so a JSON
 * object that leaves a field out keeps the default.
 */
data class Config(
    val allowList: List<String> = emptyList(),
    val fallBackCustomTab: String = "",
    val monitoringEndpoint: String = "",
    val cookieBlocklist: List<String> = emptyList(),
    val federatedAuthEnabled: Boolean = true,
    val isOtsiEnabled: Boolean = false,
    val autoSignInEnabledApps: List<String> = emptyList(),
    val autoSignInPackageList: List<String> = emptyList(),
    val sonosAllowedPackages: List<String>? = null,
    val scope: String = "",
    val isNativeSignInEnabled: List<String> = emptyList(),
    val circuitBreakerDurationInSeconds: Int = 60,
)
