/*
 * Lets the host gate a profile user's switch back to the account holder; a refusal needs no call
 * at all.
 */
package uk.co.quarator.authtoolkit.profiles

/**
 * Asked before a profile user switches to the account holder; calls back only when the switch is
 * allowed.
 */
interface AccountSwitchAuthoriser {
    fun authoriseSwitch(callback: AuthorisedAccountSwitchCallBack)
}

interface AuthorisedAccountSwitchCallBack {
    fun authorised()
}
