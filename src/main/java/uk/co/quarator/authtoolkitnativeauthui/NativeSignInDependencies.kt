package uk.co.quarator.authtoolkitnativeauthui

import uk.co.quarator.authtoolkitshared.AutoSignInOption

/**
 * What the sign-in coordinator hands the native screen before launching it. needHelpUrl and
 * registerUrl are the pages the help and sign-up links open.
 */
data class NativeSignInDependencies(
    val signInCallback: NativeSignInCallback?,
    val isAutomotive: Boolean,
    val autoSignInEnabled: Boolean,
    val autoSignInOption: AutoSignInOption?,
    val hideUnder13Registration: Boolean,
    val needHelpUrl: String,
    val registerUrl: String = ""
)
