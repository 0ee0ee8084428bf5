package uk.co.quarator.authtoolkitshared

/**
 * The user's answer to the auto sign-in offer. itemName is the label sent with the dialog stats.
 */
enum class AutoSignInOption(val itemName: String) {
    ENABLE("Turn on"),
    NOT_NOW("Not now"),
    NEVER("Never")
}
