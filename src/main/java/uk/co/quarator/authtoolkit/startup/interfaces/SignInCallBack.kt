/*
 * exchange returns a Result for an AuthResponse; the other hooks report success with any auto
 * sign-in choice and its text, failure or cancel.
 */
package uk.co.quarator.authtoolkit.startup.interfaces

import uk.co.quarator.authtoolkit.domain.AuthResponse
import uk.co.quarator.authtoolkitshared.AutoSignInOption

interface SignInCallBack {
    suspend fun exchange(authResponse: AuthResponse): Result<Boolean>
    fun onSuccess(authResponse: AuthResponse, autoSignInOptInChoice: AutoSignInOption?, autoSignInOptionText: String?)
    fun onFailure()
    fun onCancel()
}
