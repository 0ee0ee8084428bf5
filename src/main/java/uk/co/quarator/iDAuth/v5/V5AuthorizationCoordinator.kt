/*
 * Coordinates one sign-in or registration attempt across one-tap, custom tab, web view and native
 * screens, and reports the outcome as events and stats. signIn, register and the two uplift
 * methods begin an attempt: each sets a new sequence id (the uplift methods only after their
 * flagpole check passes), resets the per-attempt fields, and routes through flagpole and
 * capability checks to one launcher. Before each launch, a shared dependency provider is filled
 * with URLs, flags and a callback. Those callbacks exchange codes through tokenProvider with the
 * PKCE verifier and end in onSignInSuccess, onSignInFailure or onSignInCancelled. authType,
 * flowType, sequenceId and the auto sign-in fields hold the current attempt's state, so starting a
 * new attempt overwrites what the callbacks of the previous one would read.
 */
package uk.co.quarator.iDAuth.v5

import android.app.Activity
import uk.co.quarator.authtoolkit.ConfigRepo
import uk.co.quarator.authtoolkit.FlagpoleState
import uk.co.quarator.authtoolkit.SignInStatSender
import uk.co.quarator.authtoolkit.capability.CustomTabCapabilityStatus
import uk.co.quarator.authtoolkit.domain.AuthResponse
import uk.co.quarator.authtoolkit.enums.AuthFlowType
import uk.co.quarator.authtoolkit.enums.AuthFlowType.AUTOMATIC_DIALOG
import uk.co.quarator.authtoolkit.enums.AuthFlowType.FALLBACK
import uk.co.quarator.authtoolkit.enums.AuthFlowType.FALLBACK_REGISTRATION
import uk.co.quarator.authtoolkit.enums.AuthFlowType.FEDERATED
import uk.co.quarator.authtoolkit.enums.AuthFlowType.FEDERATED_REGISTRATION
import uk.co.quarator.authtoolkit.enums.AuthFlowType.NATIVE
import uk.co.quarator.authtoolkit.enums.AuthFlowType.NATIVE_HELP
import uk.co.quarator.authtoolkit.enums.AuthFlowType.NATIVE_REGISTER
import uk.co.quarator.authtoolkit.enums.AuthFlowType.ONETAP
import uk.co.quarator.authtoolkit.enums.AuthType
import uk.co.quarator.authtoolkit.enums.AuthType.REGISTER
import uk.co.quarator.authtoolkit.enums.AuthType.SIGN_IN
import uk.co.quarator.authtoolkit.federatedFlow.FederatedAuthenticationFlow
import uk.co.quarator.authtoolkit.federatedFlow.FederatedFlowProvider
import uk.co.quarator.authtoolkit.federatedFlow.FederatedURLBuilder
import uk.co.quarator.authtoolkit.federatedFlow.TokenProvider
import uk.co.quarator.authtoolkit.idctaConfig.IdctaConfigRepo
import uk.co.quarator.authtoolkit.onetap.OneTapCallBack
import uk.co.quarator.authtoolkit.onetap.OneTapDependencyProvider
import uk.co.quarator.authtoolkit.onetap.OneTapSignInFailureType
import uk.co.quarator.authtoolkit.startup.interfaces.SignInCallBack
import uk.co.quarator.authtoolkit.tabhost.InterceptingWebViewClient
import uk.co.quarator.authtoolkit.tabhost.SignInDependencyProvider
import uk.co.quarator.authtoolkitnativeauthui.NativeSignInCallback
import uk.co.quarator.authtoolkitnativeauthui.NativeSignInDependencies
import uk.co.quarator.authtoolkitnativeauthui.NativeSignInDependencyProvider
import uk.co.quarator.authtoolkitnativeauthui.ui.error.SignInErrorType
import uk.co.quarator.authtoolkitshared.AutoSignInOption
import uk.co.quarator.iDAuth.AuthConfig
import uk.co.quarator.iDAuth.AuthorizationEventDispatcherSingleton
import uk.co.quarator.iDAuth.RegistrationRequestFactory
import uk.co.quarator.iDAuth.SignInRequestFactory
import uk.co.quarator.iDAuth.authorisationUi.SignInLauncher
import uk.co.quarator.iDAuth.events.IdGenerator
import uk.co.quarator.iDAuth.events.MarketingOptInEvent
import uk.co.quarator.iDAuth.events.SignInCancelledEvent
import uk.co.quarator.iDAuth.events.SignInFailedEvent
import uk.co.quarator.iDAuth.events.SignedInEvent
import uk.co.quarator.iDAuth.v5.pkce.PKCEPerformer
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStore

/**
 * isAutomotive is fixed for the coordinator's life and is checked on every route. It skips
 * one-tap, bypasses the custom tab, forces the native screen for sign-in and switches the URL
 * builder's native flag.
 */
internal class V5AuthorizationCoordinator(
    private val authConfiguration: AuthConfig,
    private val idctaConfigRepo: IdctaConfigRepo,
    internal val signInStatSender: SignInStatSender,
    private val federatedFlowProvider: FederatedFlowProvider,
    internal val tokenProvider: TokenProvider,
    internal val pkcePerformer: PKCEPerformer,
    private val signInLauncher: SignInLauncher,
    private val federatedAuthenticationFlow: FederatedAuthenticationFlow,
    internal val configRepo: ConfigRepo,
    private val isAutomotive: Boolean,
    internal val simpleStore: SimpleStore,
    private val idGenerator: IdGenerator
) {

    /**
     * authType and flowType are set by the launch paths and read later by the stats and callbacks.
     * Calling onSignInCancelled or onSignInSuccess before any launch has assigned them throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var authType: AuthType
    private lateinit var flowType: AuthFlowType
    /**
     * Assigned only in sendStartCustomEvent, which signIn, register and the uplift paths call
     * first. Reading it before then throws UninitializedPropertyAccessException.
     */
    internal lateinit var sequenceId: String

    /**
     * autoSignInEnabled is per attempt: signIn and register overwrite it. The uplift paths leave
     * the previous value in place.
     */
    private var autoSignInEnabled = false
    /**
     * shouldSaveAutoSignInOption is true only when auto sign-in is enabled and the starting option
     * is not NEVER. onSignInSuccess uses it to decide whether to share the option after a
     * federated flow.
     */
    private var shouldSaveAutoSignInOption = false
    /**
     * mostRecentAutoSignInOption is nullable because the custom tab callback can report a null
     * choice. That null overwrites the stored value and then suppresses the share in
     * onSignInSuccess.
     */
    private var mostRecentAutoSignInOption: AutoSignInOption? = AutoSignInOption.ENABLE

    private var accountLinkingCallback: (() -> Unit)? = null
    private var accountLinkingActivity: Activity? = null

    /**
     * This callback serves both the custom tab and the web view, because both launchers install it
     * in SignInDependencyProvider.
     */
    private val callback: SignInCallBack = object : SignInCallBack {
        override suspend fun exchange(authResponse: AuthResponse): Result<Boolean> {
            // Uses the verifier from pkcePerformer, so the exchange has to pair with a URL that
            // federatedUrlFor built from the same performer.
            return tokenProvider.exchange(authResponse, pkcePerformer.getVerifier(), configRepo.lastKnownConfig.scope)
        }

        override fun onSuccess(
            authResponse: AuthResponse,
            autoSignInOptInChoice: AutoSignInOption?,
            autoSignInOptionText: String?
        ) {
            // The auto sign-in select stats are sent only when both the choice and its text are
            // non-null. The choice itself is stored either way, on the next line.
            autoSignInOptInChoice?.let {
                autoSignInOptionText?.let {
                    autoSignInSelectCustomEvent(autoSignInOptInChoice, autoSignInOptionText)
                }
            }
            mostRecentAutoSignInOption = autoSignInOptInChoice
            // flowType is FEDERATED, FEDERATED_REGISTRATION or FALLBACK/FALLBACK_REGISTRATION
            // here, depending on which launcher installed this callback.
            onSignInSuccess(authResponse, flowType)
        }

        override fun onFailure() {
            onSignInFailure()
        }

        override fun onCancel() {
            onSignInCancelled()
            // Closes the activity passed to signIn. The account-linking callback is not invoked on
            // cancel.
            accountLinkingActivity?.finish()
        }
    }

    private val nativeCallBack = object : NativeSignInCallback {
        override suspend fun signIn(username: String, password: String): Result<String> {
            // Sends the select stat before the network call, so it is recorded even if authorise
            // fails.
            signInStatSender.sendCustomSelectEvent(flowType, sequenceId, "Sign in", "SignIn")
            // Uses the authorise URL, built without a sequence id, rather than the sign-in URL.
            return tokenProvider.authorise(username, password, federatedUrlFor(AuthType.NATIVE))
        }

        override suspend fun exchange(authCode: String): Result<Boolean> {
            return tokenProvider.exchange(AuthResponse(authCode), pkcePerformer.getVerifier(), configRepo.lastKnownConfig.scope)
        }

        override fun onSuccess() {
            // Passes NATIVE explicitly. Because onSignInSuccess shares the option only for
            // federated flows, the native path shares only through onSignInShare.
            onSignInSuccess(null, NATIVE)
        }

        override fun onSignInShare(autoSignInOptInChoice: AutoSignInOption, autoSignInOptionText: String) {
            // The choice is always recorded. Sharing and stats happen only when auto sign-in is
            // enabled for this attempt.
            mostRecentAutoSignInOption = autoSignInOptInChoice
            if (autoSignInEnabled) {
                simpleStore.shareSignIn(autoSignInOptInChoice)
                autoSignInSelectCustomEvent(autoSignInOptInChoice, autoSignInOptionText)
            }
        }

        override fun onCancel() {
            onSignInCancelled()
        }

        override fun onHelpViewed(helpText: String) {
            signInStatSender.sendCustomSelectEvent(flowType, sequenceId, NATIVE_HELP.groupName, helpText)
            signInStatSender.sendPageViewStat(NATIVE_HELP)
        }

        override fun onRegistrationViewed() {
            signInStatSender.sendCustomSelectEvent(flowType, sequenceId, NATIVE_REGISTER.groupName, "Register")
            signInStatSender.sendPageViewStat(NATIVE_REGISTER)
        }

        override fun onSignInViewed() {
            signInStatSender.sendPageViewStat(NATIVE)
        }

        override fun showOrHideToggleClicked(itemName: String) {
            // Always tags the toggle event as NATIVE with "NULL" and "toggle", regardless of the
            // current flowType.
            signInStatSender.sendCustomSelectEvent(NATIVE, sequenceId, itemName, "NULL", "toggle")
        }

        override fun onError(message: String, signInErrorType: SignInErrorType, errorType: String?) {
            // The SignInErrorType's own errorType is used when the caller passes null.
            signInStatSender.sendSignInErrorEvent(SIGN_IN, NATIVE, sequenceId, signInErrorType.errorName, message,
                errorType ?: signInErrorType.errorType)
        }
    }

    /**
     * Case-insensitive match of this app's clientId against the configured list. For example,
     * "abc" matches "ABC". An empty list yields false.
     */
    private fun isNativeSignInEnabled(): Boolean {
        val clientIdsEnabledForNativeSignIn = configRepo.lastKnownConfig.isNativeSignInEnabled
        return clientIdsEnabledForNativeSignIn.any {
            it.equals(authConfiguration.clientId, ignoreCase = true)
        }
    }

    fun signIn(
        accountLinkingCallback: (() -> Unit)? = null,
        clientId: String? = null,
        forceWebView: Boolean = false,
        activity: Activity? = null,
        isAutoSignInEnabled: Boolean = false,
        mostRecentSignInOption: AutoSignInOption = AutoSignInOption.ENABLE
    ) {
        // Sends the start event first, so sequenceId exists before any stat or URL below reads it,
        // even if the flagpole check then stops the attempt.
        sendStartCustomEvent(SIGN_IN)
        accountLinkingActivity = activity
        this.accountLinkingCallback = accountLinkingCallback
        autoSignInEnabled = isAutoSignInEnabled
        mostRecentAutoSignInOption = mostRecentSignInOption
        // Example: isAutoSignInEnabled true with NEVER gives false, and with ENABLE gives true.
        // When auto sign-in is disabled, the result is always false.
        shouldSaveAutoSignInOption = autoSignInEnabled && mostRecentSignInOption != AutoSignInOption.NEVER
        // One-tap is tried first. Its failure lambda continues with the custom tab, native or web
        // view route.
        attemptOneTapSignIn { launchAuthenticationFor(SIGN_IN, clientId, forceWebView) }
    }

    fun signInWithUplift(policy: String) {
        // The uplift paths go straight to the web view. They skip one-tap, native and custom tab
        // selection, but set the attempt's state that the web view's callbacks read.
        if (idctaConfigRepo.getLastKnownFlagpoles().signIn != FlagpoleState.GREEN) {
            // On a non-GREEN flagpole, returns before a sequence id is generated, so no start
            // event is sent.
            sendSignInFailedFlagpoleEvent(SIGN_IN)
            return
        }
        sendStartCustomEvent(SIGN_IN)
        authType = SIGN_IN
        flowType = FALLBACK
        accountLinkingCallback = null
        accountLinkingActivity = null

        // The URL comes from SignInRequestFactory with the uplift policy, not from
        // federatedUrlFor, so no sequence id is added here.
        launchWebViewAuthorisationUI(SignInRequestFactory(authConfiguration, idctaConfigRepo, policy).createUrl())
    }

    fun register(isAutoSignInEnabled: Boolean = false, mostRecentSignInOption: AutoSignInOption = AutoSignInOption.ENABLE) {
        autoSignInEnabled = isAutoSignInEnabled
        accountLinkingCallback = null
        accountLinkingActivity = null
        // Unlike signIn, register skips one-tap and clears the account-linking fields, so a
        // success never invokes a callback left from an earlier signIn.
        sendStartCustomEvent(REGISTER)
        mostRecentAutoSignInOption = mostRecentSignInOption
        shouldSaveAutoSignInOption = autoSignInEnabled && mostRecentSignInOption != AutoSignInOption.NEVER
        launchAuthenticationFor(REGISTER)
    }

    fun registerWithUplift(policy: String) {

        // Gates on the signIn flagpole even though this path is registration.
        if (idctaConfigRepo.getLastKnownFlagpoles().signIn != FlagpoleState.GREEN) {
            sendSignInFailedFlagpoleEvent(REGISTER)
            return
        }
        sendStartCustomEvent(REGISTER)
        authType = REGISTER
        flowType = FALLBACK_REGISTRATION
        accountLinkingCallback = null
        accountLinkingActivity = null

        launchWebViewAuthorisationUI(
            RegistrationRequestFactory(
                authConfiguration,
                idctaConfigRepo,
                policy
            ).createUrl()
        )
    }

    private fun attemptOneTapSignIn(failure: () -> Unit) {

        // Returns without invoking failure, so a non-GREEN flagpole ends the attempt with one
        // failed event and no fallback.
        if (idctaConfigRepo.getLastKnownFlagpoles().signIn != FlagpoleState.GREEN) {
            sendSignInFailedFlagpoleEvent(SIGN_IN)
            return
        }

        if (isAutomotive) {
            // Automotive goes straight to the fallback, and one-tap is never shown.
            failure.invoke()
            return
        }

        showOneTapSignIn { failure.invoke() }
    }

    private fun showOneTapSignIn(failure: () -> Unit) {
        // Set before launch so that sendOTSIViewEvents and onSignInSuccess report ONETAP while
        // one-tap is showing.
        flowType = ONETAP
        authType = SIGN_IN
        // The callback is replaced on each attempt. Its failure branches all call the fallback
        // lambda, so every one-tap failure leads to launchAuthenticationFor.
        OneTapDependencyProvider.oneTapCallBack = object : OneTapCallBack {
            override fun onFailure(failureType: OneTapSignInFailureType) {
                when (failureType) {
                    // Having no stored credential falls through silently, with no view or failure
                    // stats, since no one-tap UI was recorded as shown.
                    OneTapSignInFailureType.NoCredentialFailure -> failure()
                    OneTapSignInFailureType.OneTapCanceled -> {
                        sendOTSIViewEvents()
                        // Reports the close using flowType, which is still ONETAP at this point,
                        // and then continues to the fallback rather than dispatching a cancel
                        // event.
                        signInCancelledSelectCustomEvent(SIGN_IN)
                        failure()
                    }

                    else -> {
                        sendOTSIViewEvents()
                        signInStatSender.sendFailedSignInStat()
                        failure()
                    }
                }
            }

            override fun onSuccess() {
                sendOTSIViewEvents()
                // flowType is ONETAP here, so onSignInSuccess skips the SimpleStore share. Sharing
                // happens through onSignInShare instead.
                onSignInSuccess(null, flowType)
            }

            override suspend fun signIn(username: String, password: String): Result<String> {
                return tokenProvider.authorise(username, password, federatedUrlFor(AuthType.NATIVE))
            }

            override suspend fun exchange(authCode: String): Result<Boolean> {
                return tokenProvider.exchange(AuthResponse(authCode), pkcePerformer.getVerifier(), configRepo.lastKnownConfig.scope)
            }

            override fun onSignInShare(autoSignInOptInChoice: AutoSignInOption, autoSignInOptionText: String) {
                mostRecentAutoSignInOption = autoSignInOptInChoice
                if (autoSignInEnabled) {
                    simpleStore.shareSignIn(autoSignInOptInChoice)
                    autoSignInSelectCustomEvent(autoSignInOptInChoice, autoSignInOptionText)
                }
            }
        }
        // These provider fields are set after the callback and before launchOneTapSignIn, so all
        // are in place when the launcher is called.
        OneTapDependencyProvider.autoSignInEnabled = autoSignInEnabled
        OneTapDependencyProvider.autoSignInOption = mostRecentAutoSignInOption
        signInLauncher.launchOneTapSignIn()
    }

    /**
     * Reads the current flowType and sequenceId, so it reports whichever flow is active when it is
     * called.
     */
    internal fun sendOTSIViewEvents() {
        signInStatSender.sendPageViewStat(flowType, null)
        signInStatSender.sendCustomViewEvent(flowType, sequenceId)
    }

    private fun launchAuthenticationFor(
        authenticationType: AuthType,
        clientId: String? = null,
        forceWebView: Boolean = false
    ) {
        // authType is assigned before the flagpole check, so the failed event below names the
        // requested type.
        authType = authenticationType

        // Capability is queried up front, even when the flagpole or flags lead to a different
        // route, so that sendFallBackStat can report why the custom tab was skipped.
        val canPresent = federatedFlowProvider.presenter.canPresentFederatedFlow()

        // In signIn this check repeats the one in attemptOneTapSignIn, covering a flagpole that
        // changed while one-tap was showing.
        if (idctaConfigRepo.getLastKnownFlagpoles().signIn != FlagpoleState.GREEN) {
            sendSignInFailedFlagpoleEvent(authType)
            return
        }

        // The custom tab is used only when the federated flow is enabled, the web view is not
        // forced, the device is not automotive and the presenter reports CAPABLE. Every other
        // combination takes the fallback.
        if (federatedAuthenticationFlow.isEnabled() && !forceWebView && !isAutomotive) {
            if (canPresent == CustomTabCapabilityStatus.CAPABLE) {
                launchCustomTabAuthorisationUI(authType, clientId)
            } else {
                launchFallbackAuthorisationUIFor(authType, clientId)
                // The fallback stat is sent only when the custom tab was otherwise allowed but the
                // presenter could not show it.
                signInStatSender.sendFallBackStat(canPresent)
            }
        } else {
            launchFallbackAuthorisationUIFor(authType, clientId)
        }
    }

    private fun launchCustomTabAuthorisationUI(authType: AuthType, clientId: String? = null) {
        // Starts as FEDERATED and is switched to FEDERATED_REGISTRATION below for registration,
        // before the URL and stats use it.
        flowType = FEDERATED

        SignInDependencyProvider.apply {
            customTab = true
            signInCallback = callback
        }

        if (authType == SIGN_IN) {
            signInStatSender.sendPageViewStat(flowType, clientId)
            signInStatSender.sendCustomViewEvent(flowType, sequenceId)
        } else {
            flowType = FEDERATED_REGISTRATION
            signInStatSender.sendPageViewStat(FEDERATED_REGISTRATION, clientId)
            signInStatSender.sendCustomViewEvent(flowType, sequenceId, REGISTER)
        }

        SignInDependencyProvider.apply {
            // The URL is built after flowType is settled and includes sequenceId, which is why it
            // is set in a second apply block.
            url = federatedUrlFor(authType, sequenceId)
            this.autoSignInEnabled = this@V5AuthorizationCoordinator.autoSignInEnabled
            this.readAutoSignInOption = mostRecentAutoSignInOption
        }
        // The same callback instance goes to both the provider and present.
        federatedFlowProvider.presenter.present(callback)
    }

    private fun launchWebViewAuthorisationUI(url: String) {
        // customTab is set to false and an intercepting web view client watches for the configured
        // redirect URL.
        SignInDependencyProvider.apply {
            signInCallback = callback
            customTab = false
            this.url = url
            webViewClient = InterceptingWebViewClient(authConfiguration.redirectUrl)
        }

        // Launches against the activity passed to signIn when there is one, and otherwise uses the
        // launcher's no-argument form.
        accountLinkingActivity?.let {
            signInLauncher.launchFallbackSignIn(it)
        } ?: run {
            signInLauncher.launchFallbackSignIn()
        }
    }

    private fun launchWebViewAuthorisationUIForSignIn() {
        launchWebViewAuthorisationUI(federatedUrlFor(SIGN_IN, sequenceId))
    }

    internal fun onSignInCancelled() {
        // Uses the current flowType and authType, so the close stat names whichever flow was
        // active when it was cancelled.
        signInCancelledSelectCustomEvent(authType)

        val event = SignInCancelledEvent(authConfiguration.clientId)
        AuthorizationEventDispatcherSingleton.getInstance().onSignInCancelled(event)
    }

    internal fun onSignInSuccess(authResponse: AuthResponse?, authFlowType: AuthFlowType) {

        // Runs before the events, so the account-linking callback from signIn fires first on
        // success.
        accountLinkingCallback?.invoke()

        val signInEvent = SignedInEvent(authConfiguration.clientId)
        AuthorizationEventDispatcherSingleton.getInstance().onSignInEvent(signInEvent)

        signInStatSender.sendSignInCompleteEvent(authFlowType, sequenceId, authType)
        // The sequence id is reset only after the completion stat has used it.
        idGenerator.resetSequenceId()

        authResponse?.marketingOptIn?.also {
            // The marketing value maps to true only for the exact string "on". Any other non-null
            // value gives false. A null marketingOptIn sends no event.
            val optInEvent = MarketingOptInEvent("on" == it)
            AuthorizationEventDispatcherSingleton.getInstance().onMarketingOptInReceived(optInEvent)
        }

        // Reads the field flowType rather than the authFlowType parameter. For example, native
        // success passes NATIVE while flowType is NATIVE, so no share happens.
        val shouldShareAutoSignInAction =
            flowType == FEDERATED_REGISTRATION || flowType == FEDERATED

        // Example: enabled, in a FEDERATED flow, with a starting option of ENABLE and a callback
        // choice of ENABLE, the option is shared. The same flow with a starting option of NEVER
        // does not share, even if the choice changes later.
        if (autoSignInEnabled && shouldShareAutoSignInAction && shouldSaveAutoSignInOption) {
            mostRecentAutoSignInOption?.let {
                simpleStore.shareSignIn(it)
            }
        }
    }

    internal fun onSignInFailure() {
        // Dispatches a failure with code 3. The flagpole failure path uses code 1.
        signInStatSender.sendFailedSignInStat()

        val failureEvent = SignInFailedEvent(
            authConfiguration.clientId,
            "Token provider failed when exchanging and storing auth tokens",
            3
        )
        AuthorizationEventDispatcherSingleton.getInstance().onSignInFailed(failureEvent)
    }

    private fun launchNativeUIForSignIn() {
        flowType = NATIVE
        // Both are set to their native values, so later stats and the cancel select event report
        // NATIVE.
        authType = AuthType.NATIVE

        val nativeSignInDependencies = NativeSignInDependencies(
            signInCallback = nativeCallBack,
            isAutomotive = isAutomotive,
            autoSignInEnabled = autoSignInEnabled,
            autoSignInOption = mostRecentAutoSignInOption,
            hideUnder13Registration = authConfiguration.hideUnder13Registration,
            needHelpUrl = idctaConfigRepo.lastKnownFederatedEndpoints.needHelpSigningInUrl,
            registerUrl = federatedUrlFor(REGISTER)
        )

        // The dependencies are stored before launchNativeSignIn is called.
        NativeSignInDependencyProvider.nativeSignInDependencies = nativeSignInDependencies
        signInLauncher.launchNativeSignIn()
    }

    private fun launchWebViewAuthorisationUIForRegistration() {
        launchWebViewAuthorisationUI(federatedUrlFor(REGISTER, sequenceId))
    }

    private fun sendSignInFailedFlagpoleEvent(authType: AuthType) {
        val signInOrRegistration =
            if (authType == SIGN_IN) "sign in" else "registration"

        val message = "The AuthManager prevents $signInOrRegistration " +
            "when the signin flagpole is RED"

        val signInFailedEvent = SignInFailedEvent(authConfiguration.clientId, message, 1)
        AuthorizationEventDispatcherSingleton.getInstance().onSignInFailed(signInFailedEvent)
    }

    private fun launchFallbackAuthorisationUIFor(authType: AuthType, clientId: String? = null) {
        when (authType) {
            SIGN_IN -> {
                // Automotive always gets the native screen for sign-in, even if the client is not
                // in the native list.
                if (isNativeSignInEnabled() || isAutomotive) {
                    launchNativeUIForSignIn()
                    signInStatSender.sendCustomViewEvent(NATIVE, sequenceId)
                    signInStatSender.sendPageViewStat(NATIVE)
                } else {
                    flowType = FALLBACK
                    signInStatSender.sendPageViewStat(FALLBACK, clientId)
                    signInStatSender.sendCustomViewEvent(flowType, sequenceId)
                    launchWebViewAuthorisationUIForSignIn()
                }
            }
            else -> {
                // Every non-SIGN_IN type goes to web view registration. Here the launch happens
                // before the stats are sent, the reverse of the sign-in branch.
                flowType = FALLBACK_REGISTRATION
                launchWebViewAuthorisationUIForRegistration()
                signInStatSender.sendCustomViewEvent(FALLBACK_REGISTRATION, sequenceId, REGISTER)
                signInStatSender.sendPageViewStat(FALLBACK_REGISTRATION, clientId)
            }
        }
    }

    /**
     * A new builder is made per call, so it picks up the current config, PKCE state and native
     * flag. sequenceId is included only when passed.
     */
    private fun federatedUrlFor(authType: AuthType, sequenceId: String? = null): String {
        val federatedURLBuilder = FederatedURLBuilder(
            authConfiguration,
            idctaConfigRepo,
            pkcePerformer,
            federatedAuthenticationFlow,
            isAutomotive || isNativeSignInEnabled(),
            sequenceId
        )
        // The when has no else branch, so these three cases are all of AuthType's values.
        return when (authType) {
            SIGN_IN -> federatedURLBuilder.buildSignInURL()
            AuthType.NATIVE -> federatedURLBuilder.buildAuthoriseURL()
            REGISTER -> federatedURLBuilder.buildRegisterURL()
        }
    }

    /**
     * The authType argument is forwarded, while flowType and sequenceId come from the current
     * attempt.
     */
    internal fun signInCancelledSelectCustomEvent(authType: AuthType) {
        signInStatSender.sendCustomSelectEvent(
            flowType,
            sequenceId,
            "Close",
            "close",
            "button",
            authType
        )
    }

    internal fun autoSignInSelectCustomEvent(
        autoSignInOption: AutoSignInOption,
        autoSignInOptionText: String
    ) {
        // Records the auto sign-in dialog as viewed, then records the selection against the
        // current flowType.
        signInStatSender.sendAutoSignInDialogPageViewStat()
        signInStatSender.sendCustomViewEvent(AUTOMATIC_DIALOG, sequenceId)
        signInStatSender.sendCustomSelectEvent(
            flowType,
            sequenceId,
            autoSignInOption.itemName,
            autoSignInOptionText
        )
    }

    private fun sendStartCustomEvent(authType: AuthType) {
        // This is the only place that assigns sequenceId. Each call replaces the previous id
        // before the start stat is sent.
        sequenceId = idGenerator.generateSequenceId()
        signInStatSender.sendCustomStartEvent(sequenceId, authType)
    }
}
