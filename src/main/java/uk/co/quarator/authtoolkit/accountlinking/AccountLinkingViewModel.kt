/*
 * Drives the account linking screen: it asks the auth manager to link the signed-in account,
 * requests an auth code once consent is given, and turns that code into the response the calling
 * client expects. Screen state goes out through uiModelLiveData and one-off events through
 * observeViewModelEvents, both set with postValue so background callbacks can update them.
 * clientId, redirectUri and state must be set before any path that reads them. The first stat call
 * fixes the third-party client and stat reporter for the rest of the model's life.
 */
package uk.co.quarator.authtoolkit.accountlinking

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import uk.co.quarator.authtoolkit.ConfigRepo
import uk.co.quarator.authtoolkit.EventConsumerProvider
import uk.co.quarator.authtoolkit.federatedFlow.TokenProvider
import uk.co.quarator.authtoolkit.profiles.domain.PerformSignOutResult
import uk.co.quarator.authtoolkit.profiles.domain.SignOutPerformer
import uk.co.quarator.iDAuth.AuthManager
import uk.co.quarator.iDAuth.v5.viewModelEvent.SignInSuccessEvent
import uk.co.quarator.iDAuth.v5.viewModelEvent.ViewModelEvent

class AccountLinkingViewModel(
    private val tokenProvider: TokenProvider?,
    private val authManager: AuthManager?,
    private val signOutPerformer: SignOutPerformer?,
    private val eventConsumerProvider: EventConsumerProvider?,
    private val configRepo: ConfigRepo?
) : ViewModel() {

    /**
     * Reading any of these before assignment throws UninitializedPropertyAccessException:
     * thirdPartyClient, and with it every stat call, reads clientId, and both response builders
     * read redirectUri and state.
     */
    lateinit var clientId: String
    lateinit var redirectUri: String
    lateinit var state: String

    val uiModelLiveData = MutableLiveData<AccountLinkingUIModel?>()

    private val observableEvents = MutableLiveData<ViewModelEvent>()

    /**
     * Resolved from clientId on first read and then cached, so assigning clientId later does not
     * change it.
     */
    val thirdPartyClient by lazy { getThirdPartyClient(clientId) }
    /**
     * Built on first use with the consumer present at that moment, so a consumer set on the
     * provider afterwards is not seen; a null provider gives it a null consumer.
     */
    private val accountLinkingStatReporter: AccountLinkingStats by lazy {
        AccountLinkingStatReporter(eventConsumerProvider?.eventConsumer, thirdPartyClient.statsPageNameIdentifier)
    }

    fun observeViewModelEvents(): LiveData<ViewModelEvent> {
        return observableEvents
    }

    fun getUserDisplayName(): String? {
        return authManager?.signedInUser?.displayName()
    }

    fun getUserCredential(): String? {
        return authManager?.signedInUser?.credential()
    }

    /**
     * A null or blank display name falls back to the credential, so display name " " with
     * credential "user@x" gives "user@x".
     */
    fun getUserMoniker(): String? {
        return if (getUserDisplayName().isNullOrBlank()) {
            getUserCredential()
        } else {
            getUserDisplayName()
        }
    }

    private fun postViewModelEvent(event: ViewModelEvent) {
        observableEvents.postValue(event)
    }

    /**
     * The first callback leads to the consent screen and the second to the age policy screen; with
     * no manager nothing happens and neither is called.
     */
    fun accountLink(clientId: String, activity: Activity?) {
        authManager?.accountLink(
            { showConsentScreen() },
            { showAgePolicy() },
            clientId,
            activity
        )
    }

    /**
     * True when there is no manager or no one is signed in.
     */
    fun shouldShowSignInMessage(): Boolean {
        return !(authManager != null && authManager.isSignedIn)
    }

    /**
     * False when there is no config repo, no known config or no package list; otherwise true only
     * for an exact match in the list.
     */
    fun isCallingPackageAllowed(callingPackage: String?): Boolean {
        val sonosAllowedPackages = configRepo?.lastKnownConfig?.sonosAllowedPackages

        return sonosAllowedPackages != null && sonosAllowedPackages.contains(callingPackage)
    }

    /**
     * The consent stat is recorded before the request, so it is sent even when tokenProvider is
     * null and no callback ever runs.
     */
    fun requestAuthCode(success: (authCode: String) -> Unit, failure: () -> Unit) {
        accountLinkingStatReporter.consentGivenActionStat()
        tokenProvider?.requestAuthCode(clientId, redirectUri, success, failure)
    }

    /**
     * Success needs no action here; only failure reaches the screen, as FailedSigningOut.
     */
    fun requestSignOut() {
        signOutPerformer?.performUserSelectedSignOut(
            { result ->
                when (result) {
                    PerformSignOutResult.Success -> {}
                    PerformSignOutResult.Failure -> {
                        uiModelLiveData.postValue(AccountLinkingUIModel.FailedSigningOut)
                    }
                }
            }, false
        )
    }

    fun switchAccount() {
        accountLinkingStatReporter.switchAccountActionStat()
    }

    fun close() {
        accountLinkingStatReporter.closeConsentScreenActionStat()
    }

    fun failure() {
        accountLinkingStatReporter.errorPageViewed()
    }

    fun getUserAvatar(context: Context): Drawable? {
        return authManager?.signedInUser?.getAvatarIcon(context, 100)
    }

    /**
     * Both account link callbacks post SignInSuccessEvent first, then record their page stat, then
     * post the UI model.
     */
    private fun showConsentScreen() {
        postViewModelEvent(SignInSuccessEvent())
        accountLinkingStatReporter.consentScreenPageViewed()
        uiModelLiveData.postValue(AccountLinkingUIModel.ShowConsentScreen)
    }

    private fun showAgePolicy() {
        postViewModelEvent(SignInSuccessEvent())
        accountLinkingStatReporter.agePolicyPageViewed()
        uiModelLiveData.postValue(AccountLinkingUIModel.AgePolicy)
    }

    fun alexaAccountLinkingResponse(authCode: String): String {
        // For example, redirectUri "r", state "s" and code "c" give "r?state=s&code=c". The values
        // are URL-encoded, so a state or code holding "=", "+", "&" or "/" arrives as sent.
        return "$redirectUri?state=${Uri.encode(state)}&code=${Uri.encode(authCode)}"
    }

    /**
     * Unlike the URL form, the code, state and redirect URI go into the extras as they are, with
     * no encoding.
     */
    fun sonosAccountLinkingResponse(authCode: String): Intent {
        return Intent()
            .putExtra("com.sonos.MusicServicesWizard.extras.code", authCode)
            .putExtra("com.sonos.MusicServicesWizard.extras.state", state)
            .putExtra("com.sonos.MusicServicesWizard.extras.callbackPath", redirectUri)
    }
}
