/*
 * Builds a sign-in URL from the last known sign-in endpoint plus query parameters. The parameters
 * come from the auth config, the subclass's action and the policy given at construction.
 * Subclasses supply only action, and createUrl renders the assembled builder as a string.
 */
package uk.co.quarator.iDAuth

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

import uk.co.quarator.authtoolkit.idctaConfig.IdctaConfigRepo

internal abstract class AuthorisationRequestFactory(
        private val authConfiguration: AuthConfig,
        protected var idctaConfigRepo: IdctaConfigRepo,
        private val policy: String
) {

    abstract val action: String

    private fun create(): StringBuilder {
        // clientId is appended first and carries the leading '?', and every later parameter starts
        // with '&'.
        return StringBuilder()
                .append(idctaConfigRepo.lastKnownNmaEndpoints.signInUrl)
                .append(String.format(
                        "?clientId=%s",
                        authConfiguration.clientId
                ))
                .append(String.format("&action=%s", action))
                .append("&realm=NMARealm")
                .append(String.format("&ptrt=%s", encode(authConfiguration.redirectUrl)))
                .append(String.format("&userOrigin=%s", authConfiguration.userOrigin))
                .append(String.format("&context=%s", authConfiguration.context))
                .append(String.format("&policy=%s", policy))
    }

    fun createUrl(): String {
        return create().toString()
    }

    /**
     * Only the redirect URL is percent-encoded; the other values are inserted as they are, and an
     * encoding failure gives an empty ptrt.
     */
    private fun encode(input: String?): String {
        return try {
            URLEncoder.encode(input, "utf-8")
        } catch (e: UnsupportedEncodingException) {
            ""
        }

    }
}
