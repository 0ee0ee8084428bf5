/*
 * Builds the sign-in, register and authorise URLs for the federated flow by appending a fixed set
 * of query parameters to endpoints taken from the last known IDCTA config. Each public builder
 * passes its endpoint to buildFederatedUrl. That method adds client settings from AuthConfig and a
 * PKCE code challenge. It also adds optional parameters chosen by the native or automotive flag,
 * OTSI state, sequence id and the under-13 setting.
 */
package uk.co.quarator.authtoolkit.federatedFlow

import java.util.Locale

import uk.co.quarator.authtoolkit.idctaConfig.IdctaConfigRepo
import uk.co.quarator.iDAuth.AuthConfig
import uk.co.quarator.iDAuth.v5.pkce.PKCEPerformer

class FederatedURLBuilder(
    private val internalAuthConfig: AuthConfig,
    private val idctaConfigRepo: IdctaConfigRepo,
    private val pkcePerformer: PKCEPerformer,
    private val federatedAuthFlow: FederatedAuthenticationFlow,
    private val isNativeOrAutomotiveEnabled: Boolean,
    private val sequenceId: String? = null
) {
    /**
     * Formed once at construction from the default locale. For example, language "en" and country
     * "GB" give "en-GB", while an empty country leaves a trailing hyphen.
     */
    private var deviceLanguage: String = Locale.getDefault().language + "-" + Locale.getDefault().country

    /**
     * Chosen and read once at construction, so later changes to the repo's endpoints do not affect
     * register URLs built by this instance.
     */
    private val registerUrl = if (!internalAuthConfig.hideUnder13Registration) idctaConfigRepo.lastKnownFederatedEndpoints.registerEndpoint
                              else idctaConfigRepo.lastKnownFederatedEndpoints.skipUnder13RegistrationEndpoint
    /**
     * Appended last, and only to the register URL, after suppressRegisterLinks, when under-13
     * registration is hidden.
     */
    private val queryParametersToAdd = if (internalAuthConfig.hideUnder13Registration) "&ab=o13&action=register" else null

    fun buildSignInURL(): String {
        return buildFederatedUrl(idctaConfigRepo.lastKnownFederatedEndpoints.signInEndpoint)
    }

    fun buildRegisterURL(): String {
        return buildFederatedUrl(registerUrl, queryParametersToAdd)
    }

    fun buildAuthoriseURL(): String {
        return buildFederatedUrl(idctaConfigRepo.lastKnownFederatedEndpoints.authoriseEndpoint)
    }

    /**
     * Any config URL that contains ".com" anywhere yields "com", and every other URL falls back to
     * "co.uk".
     */
    private fun tld(idctaConfigUrl: String): String {
        return if (idctaConfigUrl.contains(".com")) {
            "com"
        } else {
            "co.uk"
        }
    }

    @Suppress("detekt:ComplexMethod")
    private fun buildFederatedUrl(
        base: String,
        queryParametersToAdd: String? = null
    ): String {
        val topLevelDomain = tld(internalAuthConfig.idctaConfigUrl)
        val urlToOpen = StringBuilder()
        urlToOpen.append(base).append("?")
            .append("thirdPartyRedirectUri=${internalAuthConfig.redirectUrl}")
            .append("&clientId=${internalAuthConfig.clientId}")
            .append("&context=${internalAuthConfig.context}")
            .append("&userOrigin=${internalAuthConfig.userOrigin}")
            .append("&tld=$topLevelDomain")
            .append("&isHybrid=${internalAuthConfig.isHybrid}")
            .append("&realm=NMARealm")
            .append("&codeChallenge=${pkcePerformer.getChallenge()}")
        if (isNativeOrAutomotiveEnabled) {
            urlToOpen.append("&lang=$deviceLanguage")
        }
        if (federatedAuthFlow.isOtsiEnabled()) {
            urlToOpen.append("&isOtsi=true")
        }
        if (!sequenceId.isNullOrEmpty()) {
            urlToOpen.append("&sequenceId=$sequenceId")
        }
        if (internalAuthConfig.hideUnder13Registration) {
            urlToOpen.append("&suppressRegisterLinks=true")
        }
        queryParametersToAdd?.let {
            urlToOpen.append(it)
        }

        return urlToOpen.toString()
    }
}
