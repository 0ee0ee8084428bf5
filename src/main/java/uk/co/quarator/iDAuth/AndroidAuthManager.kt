/*
 * Implements the platform auth manager by handing sign-in, registration and uplift to the
 * authorization coordinator, sign-out to a sign-out coordinator, and token refresh to a refresh
 * coordinator. The token, profile, admin and user stores it reads all wrap the one SimpleStore it
 * is given. Construction puts account-linking dependencies into a static provider and may then
 * start auto sign-in or a sign-out at once. The profile picker and account management screens are
 * started only after a fresh ProfileDependencies bundle is pushed into four static providers. That
 * bundle is built from the last known endpoints, flagpoles and experiment variant, and it hands
 * this instance to the screens as both token refreshers.
 */
package uk.co.quarator.iDAuth

import android.app.Activity
import android.content.Intent

import uk.co.quarator.authtoolkit.AuthToolkitVersionStatSender
import uk.co.quarator.authtoolkit.ConfigRepo
import uk.co.quarator.authtoolkit.EventConsumerProvider
import uk.co.quarator.authtoolkit.FlagpoleState
import uk.co.quarator.authtoolkit.Storage
import uk.co.quarator.authtoolkit.accountlinking.AccountLinkingDependencyProvider
import uk.co.quarator.authtoolkit.autoSignIn.interfaces.AutoSignInPerformer
import uk.co.quarator.authtoolkit.autoSignIn.interfaces.LoginProviderWriter
import uk.co.quarator.authtoolkit.federatedFlow.TokenProvider
import uk.co.quarator.authtoolkit.idctaConfig.IdctaConfigRepo
import uk.co.quarator.authtoolkit.monitoring.Reporter
import uk.co.quarator.authtoolkit.profiles.AccountManagementActivity
import uk.co.quarator.authtoolkit.profiles.AccountSwitchAuthoriser
import uk.co.quarator.authtoolkit.profiles.ActivateAdminPerformer
import uk.co.quarator.authtoolkit.profiles.ProfilePickerActivity
import uk.co.quarator.authtoolkit.profiles.domain.AccountManagementDependencyProvider
import uk.co.quarator.authtoolkit.profiles.domain.ActiveProfileId
import uk.co.quarator.authtoolkit.profiles.domain.AgeBracketResult
import uk.co.quarator.authtoolkit.profiles.domain.CreateProfileDependencyProvider
import uk.co.quarator.authtoolkit.profiles.domain.PickerDependencyProvider
import uk.co.quarator.authtoolkit.profiles.domain.ProfileDependencies
import uk.co.quarator.authtoolkit.profiles.domain.SettingsDependencyProvider
import uk.co.quarator.authtoolkit.profiles.domain.SignOutPerformer
import uk.co.quarator.authtoolkit.profiles.domain.SignOutPerformerFactory
import uk.co.quarator.authtoolkit.profiles.listeners.ProfilePickerResultListener
import uk.co.quarator.authtoolkit.profiles.storage.ActiveProfileStorage
import uk.co.quarator.authtoolkit.profiles.storage.TokenStore
import uk.co.quarator.authtoolkitexperimentation.interfaces.ExperimentationToolkit
import uk.co.quarator.authtoolkitlibrary.R
import uk.co.quarator.authtoolkitshared.EventKey
import uk.co.quarator.authtoolkitshared.ExperimentKeys
import uk.co.quarator.authtoolkitshared.Variant
import uk.co.quarator.httpclient.BBCHttpClient
import uk.co.quarator.iDAuth.cookies.CookieManagerFacade
import uk.co.quarator.iDAuth.cookies.IDAuthCookieManager
import uk.co.quarator.iDAuth.events.RefreshTokenFailedEvent
import uk.co.quarator.iDAuth.storage.StorageResult
import uk.co.quarator.iDAuth.v5.V5AuthorizationCoordinator
import uk.co.quarator.iDAuth.v5.accesstoken.AccessToken
import uk.co.quarator.iDAuth.v5.accesstoken.RefreshTokenWithClientId
import uk.co.quarator.iDAuth.v5.refresh.AdminStorage
import uk.co.quarator.iDAuth.v5.refresh.AuthenticationTokensStorage
import uk.co.quarator.iDAuth.v5.refresh.RefreshCoordinator
import uk.co.quarator.iDAuth.v5.signout.PreSignOutTaskRegistry
import uk.co.quarator.iDAuth.v5.signout.SignOutCoordinator
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStore

/**
 * The [AuthManager] implementation for the Android platform
 */
class AndroidAuthManager internal constructor(
    private val authConfiguration: AuthConfig,
    private val simpleStore: SimpleStore,
    private val bbcHttpClient: BBCHttpClient,
    private val facade: CookieManagerFacade,
    private val configRepo: ConfigRepo,
    private val authorizationCoordinator: V5AuthorizationCoordinator,
    private val eventConsumerProvider: EventConsumerProvider,
    private val idctaConfigRepo: IdctaConfigRepo,
    private val authToolkitVersionStatSender: AuthToolkitVersionStatSender,
    private val preSignOutTaskRegistry: PreSignOutTaskRegistry,
    private val signOutRunnableExecutor: SignOutRunnableExecutor,
    private val reporter: Reporter,
    private val tokenProvider: TokenProvider,
    private val autoSignInPerformer: AutoSignInPerformer,
    private val tokenRefreshCoordinator: RefreshCoordinator,
    private val autoSignInStorage: Storage,
    private val loginProviderWriter: LoginProviderWriter,
    private val experimentationToolkit: ExperimentationToolkit
) : AuthManager, ProfileSelectionTokenRefresher {

    /**
     * These three stores are each built over the same SimpleStore passed to the constructor rather
     * than over separate stores.
     */
    private val tokenStore = TokenStore(simpleStore)
    private val activeProfileStorage = ActiveProfileStorage(simpleStore)
    private val adminStorage = AdminStorage(simpleStore)
    /**
     * This one listener instance goes into every ProfileDependencies bundle and into
     * ActivateAdminPerformer in disableProfiles.
     */
    private val activeUserChangedListener = ActiveUserChangedListenerImpl()
    /**
     * Kotlin initialises properties and init blocks in declaration order, so this coordinator
     * exists before signOutPerformer below needs it and before init can sign out through it.
     */
    private val signOutCoordinator = createSignOutCoordinator()
    /**
     * This one performer is handed to account linking, to every profile dependencies bundle and to
     * disableProfiles for forced sign-out.
     */
    private val signOutPerformer =
        SignOutPerformerFactory.generateSignOutPerformer(
            signOutCoordinator,
            AuthorizationEventDispatcherSingleton.getInstance()
        )

    /**
     * Set by accountLink and read by launchAccountLinkingConsent, possibly later from the sign-in
     * completion lambda; reading them before any accountLink call throws
     * UninitializedPropertyAccessException, and each new accountLink call replaces the pair.
     */
    private lateinit var success: () -> Unit
    private lateinit var failure: () -> Unit

    init {
        // Runs first so the provider holds this manager and its sign-out performer before any auto
        // sign-in or sign-out below starts.
        setUpAccountLinkingDependencies()

        // Three cases: signed out with the local sign-out flag clear tries auto sign-in; signed in
        // with the global sign-out option set signs out as a revoked token; every other
        // combination does nothing.
        if (isSignedIn().not() && shouldAllowAutoSignIn()) {
            autoSignInPerformer.autoSignInIfTokensAvailable()
        } else if (isSignedIn() && autoSignInPerformer.getGlobalSignOutOption()) {
            signOutDueToRevokedToken()
        }
    }

    /**
     * Only the admin user's access token decides this, so it does not depend on which profile is
     * active.
     */
    override fun isSignedIn(): Boolean {
        return tokenStore.getAdminUserAccessTokenResult().getValueOrNull() != null
    }

    override fun signIn() {
        // When the local sign-out flag is set, auto sign-in is passed as false whatever the
        // performer holds; the most recent sign-in option is passed either way.
        authorizationCoordinator.signIn(
            isAutoSignInEnabled = if (shouldAllowAutoSignIn()) autoSignInPerformer.isAutoSignInEnabled else false,
            mostRecentSignInOption = autoSignInPerformer.mostRecentAutoSignInOption
        )
    }

    /**
     * Either runs the consent check at once, or signs in first and runs the same check as the
     * sign-in completion.
     */
    override fun accountLink(success: () -> Unit, failure: () -> Unit, clientId: String?, activity: Activity?) {
        this.success = success
        this.failure = failure

        if (isSignedIn()) {
            launchAccountLinkingConsent()
        } else {
            authorizationCoordinator.signIn({ launchAccountLinkingConsent() }, clientId, true, activity)
        }
    }

    internal fun launchAccountLinkingConsent() {
        // A signed-in user is required here, since the !! throws when getSignedInUser returns
        // null; only the exact bracket "u13" calls failure, and any other value calls success.
        if (getSignedInUser()!!.ageBracket() == "u13") {
            failure()
        } else {
            success()
        }
    }

    override fun signInWithUplift(policy: String) {
        authorizationCoordinator.signInWithUplift(policy)
    }

    override fun registerWithUplift(policy: String) {
        authorizationCoordinator.registerWithUplift(policy)
    }

    override fun signOut() {
        // This and the next two sign-out entry points differ only in the fixed reason code they
        // pass; all of them go through signOutForReason as a global sign-out.
        signOutForReason(1)
    }

    override fun signOutDueToRevokedToken() {
        signOutForReason(3)
    }

    override fun register() {
        authorizationCoordinator.register(
            isAutoSignInEnabled = if (shouldAllowAutoSignIn()) autoSignInPerformer.isAutoSignInEnabled else false,
            mostRecentSignInOption = autoSignInPerformer.mostRecentAutoSignInOption
        )
    }

    /**
     * Listeners are held by the process-wide dispatcher singleton, not by this instance, so they
     * outlive a replaced manager until removed.
     */
    override fun addListener(authorizationEventListener: AuthorizationEventListener?) {
        AuthorizationEventDispatcherSingleton.getInstance().addListener(authorizationEventListener)
    }

    override fun removeListener(authorizationEventListener: AuthorizationEventListener?) {
        AuthorizationEventDispatcherSingleton.getInstance().removeListener(authorizationEventListener)
    }

    @Throws(NotAuthorizedException::class)
    override fun createAuthenticatedRequestMetadata(): AuthorizedRequestMetadata {
        try {
            // Uses the active user's token, which may belong to a profile, unlike isSignedIn,
            // which checks the admin token.
            val accessTokenWithRefreshTimestamp =
                tokenStore.getActiveUserAccessTokenResult().getValueOrThrow()
            // A missing token and a storage failure both reach the caller as
            // NotAuthorizedException carrying the configured client id.
            val token = accessTokenWithRefreshTimestamp?.accessToken
                ?: throw NotAuthorizedException(authConfiguration.clientId, Throwable("Missing access token"))
            return TokenAuthorizedRequestMetadata(token)
        } catch (storageException: StorageException) {
            throw NotAuthorizedException(authConfiguration.clientId, storageException)
        }
    }

    override fun getSignedInUser(): AuthUser? {
        // A new ActiveAuthUserStore is made on every call over the shared SimpleStore.
        return ActiveAuthUserStore(simpleStore).getActiveAuthUserResult().getValueOrNull()
    }

    override fun refreshToken(callback: RefreshEventListener) {
        try {
            // A null active profile id is passed on as-is, so performTokenRefresh then picks the
            // admin storage; only a storage failure is reported as a refresh failure.
            val activeProfileId = activeProfileStorage.activeProfileIdResult.getValueOrThrow()
            performTokenRefresh(activeProfileId, callback)
        } catch (exception: StorageException) {
            onRefreshTokenFailed(callback)
        }
    }

    override fun refreshTokenForProfile(activeProfileId: ActiveProfileId, callback: RefreshEventListener) {
        performTokenRefresh(activeProfileId, callback)
    }

    /**
     * Only triggers a global sign-out with its own reason code.
     */
    internal fun testAutoSignIn() {
        signOutForReason(5)
    }

    private fun performTokenRefresh(activeProfileId: ActiveProfileId?, callback: RefreshEventListener) {
        try {
            // The refresh token is read first, so when it is missing the access token is never
            // read; both must be present before the coordinator is called.
            val refreshTokenWithClientId = getRefreshTokenOrThrow()
            val accessToken = getAccessTokenOrThrow()
            // Profile tokens are refreshed into the active profile storage, otherwise into the admin storage
            val authenticationTokensStorage: AuthenticationTokensStorage =
                if (activeProfileId != null) activeProfileStorage else adminStorage

            // The access token passed is the active user's token even when results go to the admin
            // storage; clientId is null when the stored refresh token has no client id.
            this.tokenRefreshCoordinator.refresh(
                authenticationTokensStorage = authenticationTokensStorage,
                refreshToken = refreshTokenWithClientId.refreshToken,
                accessToken = accessToken,
                callback = callback,
                profileId = activeProfileId,
                clientId = refreshTokenWithClientId.clientId?.value
            )
        } catch (exception: NotAuthorizedException) {
            onRefreshTokenFailed(callback)
        } catch (exception: StorageException) {
            onRefreshTokenFailed(callback)
        }
    }

    private fun onRefreshTokenFailed(callback: RefreshEventListener) {
        // Every failure path builds this same event with the same message and reason code, even
        // when the missing piece was the access token or the store itself failed.
        val refreshTokenFailedEvent = RefreshTokenFailedEvent(
            clientId = authConfiguration.clientId,
            message = "Refresh token not found in store",
            refreshReason = 2
        )
        callback.onRefreshTokenFailed(refreshTokenFailedEvent)
    }

    override fun showProfilePicker(
        activity: Activity,
        profilePickerResultListener: ProfilePickerResultListener?,
        accountSwitchAuthoriser: AccountSwitchAuthoriser?
    ) {
        // The picker always passes true for switching, unlike showAccountManager, which forwards
        // the caller's value.
        setUpProfileSelectionDependencies(
            profilePickerResultListener,
            activity.getString(R.string.authtoolkit_default_moniker),
            true,
            accountSwitchAuthoriser
        )
        val intent = Intent(activity, ProfilePickerActivity::class.java)
        activity.startActivity(intent)
    }

    override fun showAccountManager(
        activity: Activity,
        switchingEnabled: Boolean?,
        accountSwitchAuthoriser: AccountSwitchAuthoriser?,
        profilePickerResultListener: ProfilePickerResultListener?
    ) {
        // switchingEnabled must not be null here, because the dependency builder unwraps it with
        // !!.
        setUpProfileSelectionDependencies(
            profilePickerResultListener,
            activity.getString(R.string.authtoolkit_default_moniker),
            switchingEnabled,
            accountSwitchAuthoriser
        )
        val intent = Intent(activity, AccountManagementActivity::class.java)
        activity.startActivity(intent)
    }

    private fun shouldAllowAutoSignIn(): Boolean {
        // Auto sign-in is not allowed while the local sign out flag is set.
        return autoSignInStorage.getString("local_sign_out_flag") != "true"
    }

    private fun setUpAccountLinkingDependencies() {
        // These are static setters, so the most recently built manager replaces any earlier one's
        // dependencies.
        AccountLinkingDependencyProvider.setTokenProvider(tokenProvider)
        AccountLinkingDependencyProvider.setAuthManager(this)
        AccountLinkingDependencyProvider.setSignOutPerformer(signOutPerformer)
        AccountLinkingDependencyProvider.setEventConsumerProvider(eventConsumerProvider)
        AccountLinkingDependencyProvider.setConfigRepo(configRepo)
    }

    private fun setUpProfileSelectionDependencies(
        profilePickerResultListener: ProfilePickerResultListener?,
        defaultMoniker: String?,
        switchingEnabled: Boolean?,
        accountSwitchAuthoriser: AccountSwitchAuthoriser?
    ) {
        // True only for the NoDrawer variant; any other variant, including none, gives false, and
        // the result is passed on as shouldShowDobInfo.
        val newDrawerRequired =
            experimentationToolkit.getVariant(ExperimentKeys.ChildProfileDateOfBirthTest) == Variant.NoDrawer
        // All endpoints and flagpoles come from the last known config, so no fetch happens here
        // and values may be stale until the repo updates.
        val profileListEndpoint = idctaConfigRepo.getLastKnownProfilesEndpoints().profilesListUrl
        val profileCreationEndpoint = idctaConfigRepo.getLastKnownNmaEndpoints().profileCreationUrl
        val settingsEndpoint = idctaConfigRepo.getLastKnownEndpoints().settingsUrl
        // A separate cookie manager from the one inside the sign-out coordinator, built from the
        // same inputs and the current cookie blocklist.
        val cookieClearer = IDAuthCookieManager(
            facade,
            authConfiguration,
            idctaConfigRepo,
            configRepo.getLastKnownConfig().cookieBlocklist
        )
        // The admin age bracket is captured once, when the screen is opened, and is not re-read if
        // the admin user later changes.
        val adminUserAgeBracketResult = getAdminAgeBracketResult()
        // A flagpole counts as enabled only when it is exactly GREEN.
        val profileCreationEnabled = idctaConfigRepo.getLastKnownFlagpoles().profileCreation == FlagpoleState.GREEN
        val tokenRefreshEnabled = idctaConfigRepo.getLastKnownFlagpoles().tokenRefresh == FlagpoleState.GREEN

        // profileCreationEndpoint and defaultMoniker must be non-null, or the !! unwraps throw
        // before any provider is updated.
        val profileDependencies = ProfileDependencies(
            profilesListUrl = profileListEndpoint,
            profilesCreateUrl = profileCreationEndpoint!!,
            settingsUrl = settingsEndpoint,
            httpClient = bbcHttpClient,
            cookieClearer = cookieClearer,
            adminUserAgeBracketResult = adminUserAgeBracketResult,
            authConfigClientId = authConfiguration.clientId,
            profileTokenRefresher = this,
            tokenRefresher = this,
            simpleStore = simpleStore,
            activeUserChangedListener = activeUserChangedListener,
            signOutPerformer = signOutPerformer,
            profilePickerResultListener = profilePickerResultListener,
            profileCreationFlagpoleIsGreen = profileCreationEnabled,
            tokenRefreshFlagpoleIsGreen = tokenRefreshEnabled,
            defaultMoniker = defaultMoniker!!,
            eventConsumerProvider = eventConsumerProvider,
            switchingEnabled = switchingEnabled!!,
            accountSwitchAuthoriser = accountSwitchAuthoriser,
            isAutoSignInEnabled = autoSignInPerformer.isAutoSignInEnabled,
            shouldShowDobInfo = newDrawerRequired,
            activateCampaign = {
                experimentationToolkit.activateCampaign(ExperimentKeys.ChildProfileDateOfBirthTest)
            },
            sendEvent = {
                experimentationToolkit.sendEvent(ExperimentKeys.ChildProfileDateOfBirthTest, EventKey.ProfileCreated)
            },
            onTokenRevoked = { signOutDueToRevokedToken() }
        )

        // The same bundle is stored in all four providers, replacing what any earlier call put
        // there.
        AccountManagementDependencyProvider.setDependenciesInternal(profileDependencies)
        PickerDependencyProvider.setDependenciesInternal(profileDependencies)
        CreateProfileDependencyProvider.setDependenciesInternal(profileDependencies)
        SettingsDependencyProvider.setDependenciesInternal(profileDependencies)
    }

    override fun disableProfiles() {
        // Makes the admin user active again; on a storage failure the user is force signed out
        // with that error, and success needs no further step.
        val result = ActivateAdminPerformer(activeProfileStorage, activeUserChangedListener).makeAdminUserActive()

        when (result) {
            is StorageResult.Failure -> signOutPerformer.performForcedSignOut(result.error)
            else -> {
            }
        }
    }

    private fun getAdminAgeBracketResult(): AgeBracketResult {
        return try {
            val adminUser = adminStorage.getAuthUserResult().getValueOrThrow()
            // A stored but absent admin user and a storage failure both become Failed, with
            // different messages; the exception is only printed, not rethrown.
            return if (adminUser != null) {
                AgeBracketResult.Success(adminUser.ageBracket())
            } else {
                AgeBracketResult.Failed("No Admin user signed in")
            }
        } catch (exception: StorageException) {
            exception.printStackTrace()
            AgeBracketResult.Failed("Storage Exception")
        }
    }

    @Throws(NotAuthorizedException::class, StorageException::class)
    private fun getRefreshTokenOrThrow(): RefreshTokenWithClientId {
        // Storage failures propagate as StorageException, while a missing refresh token becomes
        // NotAuthorizedException; performTokenRefresh handles both the same way.
        return tokenStore.getRefreshTokenResult().getValueOrThrow() ?: throw NotAuthorizedException(
            authConfiguration.clientId, Throwable("Refresh token was null")
        )
    }

    @Throws(NotAuthorizedException::class, StorageException::class)
    private fun getAccessTokenOrThrow(): AccessToken {
        // Reads the active user's access token, the same source that
        // createAuthenticatedRequestMetadata uses.
        return tokenStore.getActiveUserAccessTokenResult().getValueOrThrow()?.accessToken ?: throw NotAuthorizedException(
            authConfiguration.clientId,
            Throwable("Access Token was null")
        )
    }

    private fun signOutForReason(signOutReason: Int) {
        // Every sign-out from this class is global, differing only by reason code.
        signOutCoordinator.onReady(signOutReason = signOutReason, isGlobalSignOut = true)
    }

    /**
     * Called during property initialisation, so configRepo must already hold a last known config
     * when the manager is built.
     */
    private fun createSignOutCoordinator(): SignOutCoordinator {
        val cookieManager = IDAuthCookieManager(
            facade,
            authConfiguration,
            idctaConfigRepo,
            configRepo.getLastKnownConfig().cookieBlocklist
        )

        return SignOutCoordinator(
            authConfiguration = authConfiguration,
            store = simpleStore,
            httpClient = bbcHttpClient,
            idctaConfigRepo = idctaConfigRepo,
            cookieClearer = cookieManager,
            eventConsumerProvider = eventConsumerProvider,
            authToolkitVersionStatSender = authToolkitVersionStatSender,
            preSignOutTaskRegistry = preSignOutTaskRegistry,
            signOutRunnableExecutor = signOutRunnableExecutor,
            reporter = reporter,
            loginProviderWriter = loginProviderWriter,
            configRepo = configRepo
        )
    }
}
