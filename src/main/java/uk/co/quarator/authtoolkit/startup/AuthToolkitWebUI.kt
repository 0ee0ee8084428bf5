/*
 * Sets up the custom-tab sign-in. getFederatedFlowPresenter builds a capability checker from the
 * allow list, the installed custom tab packages, and app link verification of the redirect URL. It
 * then pairs the checker with a tab manager in a presenter. The presenter runs the check on each
 * call, then launches the tab host with three lambdas that forward to the SignInCallBack.
 */
package uk.co.quarator.authtoolkit.startup

import android.content.Context
import uk.co.quarator.authtoolkit.capability.AndroidCustomTabPackageProvider
import uk.co.quarator.authtoolkit.capability.AppLinkVerifier
import uk.co.quarator.authtoolkit.capability.CustomTabCapabilityChecker
import uk.co.quarator.authtoolkit.capability.CustomTabCapabilityStatus
import uk.co.quarator.authtoolkit.capability.interfaces.CustomTabAllowListProvider
import uk.co.quarator.authtoolkit.federatedFlow.FederatedFlowPresenter
import uk.co.quarator.authtoolkit.startup.interfaces.SignInCallBack
import uk.co.quarator.authtoolkit.tabhost.CustomTabHostPresenter
import uk.co.quarator.authtoolkit.tabhost.SignInActivityCustomTabManager

/**
 * Builds the presenter of the federated (custom tab) sign-in.
 */
object AuthToolkitWebUI {
    fun getFederatedFlowPresenter(
        context: Context,
        allowListProvider: CustomTabAllowListProvider,
        redirectUrl: String,
    ): FederatedFlowPresenter {
        // Only the application context is passed on, so an activity given as context is not held
        // by anything built here.
        val appContext = context.applicationContext
        val checker = CustomTabCapabilityChecker(
            allowListProvider,
            AndroidCustomTabPackageProvider(appContext),
            AppLinkVerifier(appContext, redirectUrl),
        )
        return CustomTabFederatedFlowPresenter(checker, SignInActivityCustomTabManager(appContext))
    }
}

/**
 * Presents the sign-in page in a custom tab of the browser the capability check picked. The
 * result comes back through the callback: the exchange and success from the host's view model,
 * failure and cancel from the tab host presenter.
 */
internal class CustomTabFederatedFlowPresenter(
    private val checker: CustomTabCapabilityChecker,
    private val customTabManager: SignInActivityCustomTabManager,
) : FederatedFlowPresenter {

    /**
     * Runs a fresh capability check on every call, since nothing is cached here.
     */
    override fun canPresentFederatedFlow(): CustomTabCapabilityStatus = checker.checkCapability().status

    override fun present(callback: SignInCallBack) {
        // Checks again instead of relying on an earlier canPresentFederatedFlow result.
        val packageName = checker.checkCapability().customTabPackage?.name
        // With no custom tab package, this ends in onFailure at once and launches nothing.
        if (packageName == null) {
            callback.onFailure()
            return
        }
        // Creates a new host presenter on each call. Its three lambdas map success, failure and
        // cancel one to one onto the callback, passing the response, option and text through on
        // success.
        CustomTabHostPresenter(customTabManager).launch(
            packageName,
            { response, option, text -> callback.onSuccess(response, option, text) },
            { callback.onFailure() },
            { callback.onCancel() },
        )
    }
}
