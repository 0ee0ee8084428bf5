/*
 * The states of the account-linking screen, the statistics it sends, and a static holder of auth
 * services from which the screen gets its view model. Every setter must run before getViewModel,
 * because whatever the holder has at that moment, null included, goes into the new view model.
 */
package uk.co.quarator.authtoolkit.accountlinking

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import uk.co.quarator.authtoolkit.ConfigRepo
import uk.co.quarator.authtoolkit.EventConsumer
import uk.co.quarator.authtoolkit.EventConsumerProvider
import uk.co.quarator.authtoolkit.federatedFlow.TokenProvider
import uk.co.quarator.authtoolkit.profiles.domain.SignOutPerformer
import uk.co.quarator.iDAuth.AuthManager

/**
 * Each state is a singleton object, so a when over them needs no else branch.
 */
sealed class AccountLinkingUIModel {
    object ShowConsentScreen : AccountLinkingUIModel()
    object AgePolicy : AccountLinkingUIModel()
    object FailedSigningOut : AccountLinkingUIModel()
}

interface AccountLinkingStats {
    fun consentGivenActionStat()
    fun switchAccountActionStat()
    fun closeConsentScreenActionStat()
    fun errorPageViewed()
    fun consentScreenPageViewed()
    fun agePolicyPageViewed()
}

/**
 * The account-linking statistics, page names and actions carrying the linking app's identifier.
 */
class AccountLinkingStatReporter(
    private val eventConsumer: EventConsumer?,
    pageNameIdentifier: String,
) : AccountLinkingStats {
    /**
     * With identifier tv, the consent page is auth-toolkit.account-linking.tv.consent.page and
     * actions use the type account-linking-tv.
     */
    private val pagePrefix = "auth-toolkit.account-linking.$pageNameIdentifier"
    private val actionType = "account-linking-$pageNameIdentifier"

    /**
     * Every stat below is dropped when the event consumer is null.
     */
    override fun consentGivenActionStat() {
        eventConsumer?.userActionEvent(actionType, "consent-given")
    }

    override fun switchAccountActionStat() {
        eventConsumer?.userActionEvent(actionType, "switch-account")
    }

    override fun closeConsentScreenActionStat() {
        eventConsumer?.userActionEvent(actionType, "close")
    }

    override fun errorPageViewed() {
        eventConsumer?.viewEvent("$pagePrefix.error.page")
    }

    override fun consentScreenPageViewed() {
        eventConsumer?.viewEvent("$pagePrefix.consent.page")
    }

    override fun agePolicyPageViewed() {
        eventConsumer?.viewEvent("$pagePrefix.age-policy.page")
    }
}

/**
 * Set by the auth manager when it is built; the account-linking screen, started by another app,
 * takes its view model from here.
 */
object AccountLinkingDependencyProvider {
    /**
     * All of these start null and are only ever replaced, never cleared; there is no locking.
     */
    private var tokenProvider: TokenProvider? = null
    private var authManager: AuthManager? = null
    private var signOutPerformer: SignOutPerformer? = null
    private var eventConsumerProvider: EventConsumerProvider? = null
    private var configRepo: ConfigRepo? = null

    fun setTokenProvider(tokenProvider: TokenProvider) {
        this.tokenProvider = tokenProvider
    }

    fun setAuthManager(authManager: AuthManager) {
        this.authManager = authManager
    }

    fun setSignOutPerformer(signOutPerformer: SignOutPerformer) {
        this.signOutPerformer = signOutPerformer
    }

    fun setEventConsumerProvider(eventConsumerProvider: EventConsumerProvider) {
        this.eventConsumerProvider = eventConsumerProvider
    }

    fun setConfigRepo(configRepo: ConfigRepo) {
        this.configRepo = configRepo
    }

    /**
     * Kept in the activity's store under the default key, where the consent screen looks it up.
     */
    fun getViewModel(activity: AppCompatActivity): ViewModel {
        // The factory runs only when the activity's store has no such view model yet. One kept
        // across a rotation is returned unchanged, so setters called since then do not reach it.
        val factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because create ignores modelClass and always builds an
            // AccountLinkingViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                AccountLinkingViewModel(tokenProvider, authManager, signOutPerformer, eventConsumerProvider, configRepo) as T
        }
        // Tied to the activity, the view model lives across configuration changes and is cleared
        // when the activity finishes for good.
        return ViewModelProvider(activity, factory)[AccountLinkingViewModel::class.java]
    }
}
