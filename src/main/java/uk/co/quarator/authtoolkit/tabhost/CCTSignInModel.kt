/*
 * The states a resumed custom-tab sign-in can be in, as viewDidResume receives them.
 */
package uk.co.quarator.authtoolkit.tabhost

enum class CCTSignInModel {
    FINISH,
    SAVE_CREDENTIALS_PROMPT,
    NEVER_SHOW_CREDENTIALS_PROMPT,
    FINISH_POST_FAILURE,
}
