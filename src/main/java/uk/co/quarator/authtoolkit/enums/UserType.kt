/*
 * Two kinds of user: ACCOUNT and PROFILE.
 */
package uk.co.quarator.authtoolkit.enums

enum class UserType {
    ACCOUNT,
    PROFILE,
}
