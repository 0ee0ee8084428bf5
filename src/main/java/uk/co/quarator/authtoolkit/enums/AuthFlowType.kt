/*
 * Each flow holds two fixed strings: a page name under auth-toolkit and a short group name.
 */
package uk.co.quarator.authtoolkit.enums

/**
 * The ways a user can get signed in, with the page name and group name their statistics carry.
 */
enum class AuthFlowType(val pageName: String, val groupName: String) {
    /**
     * Changing a string changes the names that statistics record, while renaming an entry leaves
     * them as they are.
     */
    AUTOMATIC("auth-toolkit.automatic-signin", "automatic"),
    AUTOMATIC_DIALOG("auth-toolkit.automatic-signin-dialog", "automatic-dialog"),
    FALLBACK("auth-toolkit.fallback-signin", "fallback"),
    FALLBACK_REGISTRATION("auth-toolkit.fallback-register", "fallback-registration"),
    FEDERATED("auth-toolkit.federated-signin", "federated"),
    FEDERATED_REGISTRATION("auth-toolkit.federated-register", "federated-registration"),
    NATIVE("auth-toolkit.native-signin", "native"),
    NATIVE_HELP("auth-toolkit.native-signin-help", "native-help"),
    NATIVE_REGISTER("auth-toolkit.native-register", "native-register"),
    ONETAP("auth-toolkit.onetap-signin", "onetap"),
}
