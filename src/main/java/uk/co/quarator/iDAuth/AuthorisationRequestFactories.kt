/*
 * Supplies the two authorisation request kinds, which differ only in the action value they give
 * the shared base factory: "sign-in" for one and "register" for the other.
 */
package uk.co.quarator.iDAuth

import uk.co.quarator.authtoolkit.idctaConfig.IdctaConfigRepo

internal class SignInRequestFactory(authConfig: AuthConfig, idctaConfigRepo: IdctaConfigRepo, policy: String) :
    AuthorisationRequestFactory(authConfig, idctaConfigRepo, policy) {
    override val action: String = "sign-in"
}

internal class RegistrationRequestFactory(authConfig: AuthConfig, idctaConfigRepo: IdctaConfigRepo, policy: String) :
    AuthorisationRequestFactory(authConfig, idctaConfigRepo, policy) {
    override val action: String = "register"
}
