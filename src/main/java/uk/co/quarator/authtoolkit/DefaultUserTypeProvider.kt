/*
 * Reads the signed-in user's type from the auth manager; null when nobody is signed in.
 */
package uk.co.quarator.authtoolkit

import uk.co.quarator.authtoolkit.enums.UserType
import uk.co.quarator.iDAuth.AuthManager

class DefaultUserTypeProvider(val authManager: AuthManager) : UserTypeProvider {
    override fun getUserType(): UserType? {
        return authManager.signedInUser?.userType
    }
}
