/*
 * Which profile screen is shown, picker or manager, and how that screen ended.
 */
package uk.co.quarator.authtoolkit.profiles.domain

enum class AccountManagementMode {
    Manager,
    Picker
}

/** How a profile screen ended, told to the ProfilePickerResultListener. */
enum class AccountManagementOutcome {
    USER_SELECTED,
    CANCELLED,
    NOT_SHOWN,
    SIGNED_OUT
}
