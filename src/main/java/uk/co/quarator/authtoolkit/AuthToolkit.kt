/*
 * Keeps one process-wide AuthToolkit in companion state and exposes it through static entry points
 * that reach it via getSafeShared, which throws UninitialisedException until initialisation has
 * run. Initialisation first refreshes config, then builds the auth manager, the decorated HTTP
 * client factory, token refresh and freshness checks, and foreground and background listeners.
 * Only then does it store the instance, post true to the initialised LiveData and create the
 * companion's authHttpClient. A second initialisation throws MultipleInstanceException until
 * resetProvider clears shared. Notification methods build a new manager on each call around
 * authHttpClient; registration replaces the single auth-event listener and installs a pre-sign-out
 * task that unregisters.
 */
package uk.co.quarator.authtoolkit

import android.content.Context
import android.graphics.Typeface
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import uk.co.quarator.authtoolkit.appkey.AppKeyFactory
import uk.co.quarator.authtoolkit.circuitBreaker.DefaultCircuitBreaker
import uk.co.quarator.authtoolkit.circuitBreaker.DefaultJitterProvider
import uk.co.quarator.authtoolkit.enums.AuthFlowType
import uk.co.quarator.authtoolkit.federatedFlow.FederatedAuthenticationFlow
import uk.co.quarator.authtoolkit.idctaConfig.IdctaConfigRepo
import uk.co.quarator.authtoolkit.monitoring.Reporter
import uk.co.quarator.authtoolkit.notifications.DefaultNotificationTagSubscriptionsProvider
import uk.co.quarator.authtoolkit.notifications.DefaultNotificationTagsSubscriptionManager
import uk.co.quarator.authtoolkit.notifications.NotificationRegistrationCallback
import uk.co.quarator.authtoolkit.notifications.NotificationTagDetails
import uk.co.quarator.authtoolkit.notifications.NotificationsRegistrationAuthorizationEventListener
import uk.co.quarator.authtoolkit.notifications.NotificationsRegistrationManager
import uk.co.quarator.authtoolkit.notifications.NotificationsRegistrationManagerFactory
import uk.co.quarator.authtoolkit.notifications.NotificationsRegistrationRequestConfig
import uk.co.quarator.httpclient.BBCHttpClient
import uk.co.quarator.iDAuth.AuthConfig
import uk.co.quarator.iDAuth.AuthManager
import uk.co.quarator.iDAuth.AuthorizationEventDispatcherSingleton
import uk.co.quarator.iDAuth.authorisationUi.FontProvider
import uk.co.quarator.iDAuth.authorisationUi.SimpleFontProvider
import uk.co.quarator.iDAuth.events.IdGenerator
import uk.co.quarator.iDAuth.events.SequenceIdGenerator
import uk.co.quarator.iDAuth.v5.signout.PreSignOutTask
import uk.co.quarator.iDAuth.v5.signout.PreSignOutTaskRegistry
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStore

/**
 * Instances are built by the companion's initialiseToolkit, which hands over the collaborators it
 * has just wired together; the constructor is internal.
 */
public class AuthToolkit internal constructor(
    val internalAuthManager: AuthManager,
    private val internalAuthHTTPClientFactory: AuthHTTPClientFactory,
    private var idctaConfigRepo: IdctaConfigRepo?,
    private val eventConsumerProvider: EventConsumerProvider,
    private val preSignOutTaskRegistry: PreSignOutTaskRegistry,
    private var internalFontProvider: FontProvider,
    private var simpleStore: SimpleStore,
    private var autoSignInHasHappened: Boolean,
    private val signInStatSender: SignInStatSender,
    private val sequenceIdGenerator: IdGenerator,
    private val reporter: Reporter
) {

    /**
     * Constructing any instance makes it the one getSafeShared returns, so it replaces whatever
     * shared held before.
     */
    init {
        shared = this
    }

    /**
     * Goes through getSafeShared, so it throws UninitialisedException after resetProvider even
     * when called on a live instance.
     */
    public fun getDevAuthToolkit(): AuthToolkitDeveloperAPI {
        return AuthToolkitDeveloper(getSafeShared(), sequenceIdGenerator, reporter)
    }

    /**
     * Clears shared and sets the initialised LiveData back to false. eventConsumer, the
     * registration listener, authHttpClient and federatedAuthenticationFlow keep their values.
     */
    public fun resetProvider() {
        shared = null
        _isInitialisedLiveData.postValue(false)
    }

    /**
     * Each call asks the factory for a new client wrapped around the given one; nothing is cached
     * here.
     */
    public fun createDecoratedAuthHTTPClientInternal(wrappedHttpClient: BBCHttpClient): AuthenticatedClient {
        return internalAuthHTTPClientFactory.create(wrappedHttpClient)
    }

    /**
     * eventConsumer lives in the companion, and EventConsumerProvider reads it on every use, so
     * stat senders built before this call still reach the new consumer.
     */
    public fun setEventConsumerInternal(eventConsumerToSet: EventConsumer) {
        eventConsumer = eventConsumerToSet
        // autoSignInHasHappened is cleared once the batch is sent, so a later call to
        // setEventConsumer does not send it again.
        if (autoSignInHasHappened) {
            autoSignInHasHappened = false
            // A fresh generator, not the injected sequenceIdGenerator, so the three custom events
            // below share one sequence id that is reset once they are sent.
            val generator = SequenceIdGenerator()
            val sequenceId = generator.generateSequenceId()
            // The success stat is sent first, then start, view and complete events, each tagged
            // AUTOMATIC and carrying the same sequence id.
            signInStatSender.sendSuccessfulSignInWithAutoSignInStat()
            signInStatSender.sendCustomStartEvent(sequenceId)
            signInStatSender.sendCustomViewEvent(AuthFlowType.AUTOMATIC, sequenceId)
            signInStatSender.sendSignInCompleteEvent(AuthFlowType.AUTOMATIC, sequenceId)
            generator.resetSequenceId()
        }
    }

    /**
     * Returns the IDCTA config repo as the Flagpoles view, or null if the instance was built with
     * none.
     */
    public fun getInternalFlagpoles(): Flagpoles? = idctaConfigRepo

    public suspend fun internalSubscribeToNotificationTag(
        notificationTagDetails: NotificationTagDetails,
        url: String
    ): Result<Unit> {
        // The user type is read once when this call is made, so each subscription uses whatever
        // user the auth manager reports at that moment.
        val authManager = getSafeShared().internalAuthManager
        val userTypeProvider = DefaultUserTypeProvider(authManager)
        // authHttpClient is lateinit and is set only at the end of initialiseToolkit; the
        // getSafeShared call above throws first if there is no shared instance.
        val manager = DefaultNotificationTagsSubscriptionManager(authHttpClient, userTypeProvider.getUserType())
        return manager.subscribeToNotificationTags(notificationTagDetails, url)
    }

    public suspend fun internalUnsubscribeFromNotificationTag(
        notificationTagDetails: NotificationTagDetails,
        url: String
    ): Result<Unit> {
        val authManager = getSafeShared().internalAuthManager
        val userTypeProvider = DefaultUserTypeProvider(authManager)
        val manager = DefaultNotificationTagsSubscriptionManager(authHttpClient, userTypeProvider.getUserType())
        return manager.unsubscribeFromNotificationTags(notificationTagDetails, url)
    }

    /**
     * Unlike the subscribe methods, this does not go through getSafeShared, so before
     * initialisation the lateinit authHttpClient access throws
     * UninitializedPropertyAccessException instead of UninitialisedException.
     */
    public suspend fun getNotificationTagSubscriptions(
        url: String
    ): Result<List<NotificationTagDetails>> {
        val manager = DefaultNotificationTagSubscriptionsProvider(authHttpClient)
        return manager.getNotificationTagSubscriptions(url)
    }

    /**
     * The pre-sign-out task is installed as soon as register returns, whether or not the callback
     * has reported yet.
     */
    public fun internalRegisterForNotifications(
        notificationsRegistrationRequestConfig: NotificationsRegistrationRequestConfig,
        notificationRegistrationCallback: NotificationRegistrationCallback
    ) {
        val notificationsRegistrationManager =
            createRegistrationManager(notificationsRegistrationRequestConfig)
        notificationsRegistrationManager.register(notificationRegistrationCallback)
        setupPreSignOutTask(notificationsRegistrationManager)
    }

    /**
     * The pre-sign-out task is installed whatever the returned Result says, so a failed
     * registration still gets an unregister attempt on the next sign-out.
     */
    public suspend fun internalRegisterForNotifications(
        notificationsRegistrationRequestConfig: NotificationsRegistrationRequestConfig?
    ): Result<Unit> {
        val notificationsRegistrationManager =
            createRegistrationManager(notificationsRegistrationRequestConfig)
        val result = notificationsRegistrationManager.register()
        setupPreSignOutTask(notificationsRegistrationManager)
        return result
    }

    /**
     * The task captures this particular manager, so it unregisters the registration made by the
     * call that installed it.
     */
    private fun setupPreSignOutTask(notificationsRegistrationManager: NotificationsRegistrationManager) {
        preSignOutTaskRegistry.setPreSignOutTask(
            object : PreSignOutTask {
                // Unregisters from notifications before the user is signed out
                override fun doTask(): Boolean {
                    // unregister blocks until it has finished, so sign-out waits for it. A failed
                    // unregister keeps the task for the next sign-out.
                    return notificationsRegistrationManager.unregister().also { if (it) notificationsUnregistered() }
                }
            }
        )
    }

    /**
     * The config can be null here, as the suspend overload accepts a nullable one, and it is
     * passed straight to the factory.
     */
    private fun createRegistrationManager(
        notificationsRegistrationRequestConfig: NotificationsRegistrationRequestConfig?
    ): NotificationsRegistrationManager {

        val authManager = getSafeShared().internalAuthManager
        val userTypeProvider = DefaultUserTypeProvider(authManager)

        val notificationsRegistrationManagerFactory = NotificationsRegistrationManagerFactory(
            notificationsRegistrationRequestConfig,
            authHttpClient,
            eventConsumerProvider,
            userTypeProvider,
            simpleStore
        )

        val notificationsRegistrationManager = notificationsRegistrationManagerFactory.create()

        // Removing the old listener before adding the new one keeps at most one registration
        // listener attached to the auth manager, even across repeated registrations.
        internalAuthManager.removeListener(notificationsRegistrationAuthorizationEventListener)
        notificationsRegistrationAuthorizationEventListener =
            NotificationsRegistrationAuthorizationEventListener(
                notificationsRegistrationManager,
                userTypeProvider
            )

        // From now on, authorization events on internalAuthManager reach the new listener along
        // with the manager it was built with.
        internalAuthManager.addListener(notificationsRegistrationAuthorizationEventListener)

        return notificationsRegistrationManager
    }

    /**
     * Runs only after a successful unregister: it detaches the listener, forgets it and clears the
     * shared instance's pre-sign-out registry, so the next sign-out has no notification task.
     */
    internal fun notificationsUnregistered() {
        internalAuthManager.removeListener(notificationsRegistrationAuthorizationEventListener)
        notificationsRegistrationAuthorizationEventListener = null
        getSafeShared().preSignOutTaskRegistry.reset()
    }

    /**
     * This is the same SimpleFontProvider that initialiseToolkit passed to createAuthManager, so
     * the auth UI built by the auth manager gets the updated font.
     */
    public fun setInternalAuthToolkitFont(font: Typeface) {
        getSafeShared().internalFontProvider.updateFont(font)
    }

    /**
     * Static state shared by all instances; resetProvider clears only shared and the LiveData, not
     * the fields below.
     */
    public companion object {

        private var shared: AuthToolkit? = null
        private var eventConsumer: EventConsumer? = null
        /**
         * The single registration listener currently attached to the auth manager, or null when
         * none has been created or notifications were unregistered.
         */
        private var notificationsRegistrationAuthorizationEventListener: NotificationsRegistrationAuthorizationEventListener? =
            null

        private lateinit var authHttpClient: BBCHttpClient

        @JvmStatic
        @JvmOverloads
        @Throws(MultipleInstanceException::class, InterruptedException::class)
        public fun initialiseToolkit(
            context: Context,
            tokenEncryptionKey: String? = getDefaultTokenEncryptionKey(context),
            config: AuthConfig
        ): AuthToolkitAPI {
            val dependency = AuthToolkitDependencyFactory().getDependencies(
                context,
                tokenEncryptionKey,
                config
            )
            return internalInitialiseToolkit(dependency)
        }

        /**
         * Suspending variant; its key must be non-null, unlike the blocking entry point.
         */
        @Throws(MultipleInstanceException::class)
        public suspend fun initialiseToolkitAsync(
            context: Context,
            tokenEncryptionKey: String = getDefaultTokenEncryptionKey(context),
            config: AuthConfig
        ): AuthToolkitAPI {
            val dependency = AuthToolkitDependencyFactory().getDependencies(
                context,
                tokenEncryptionKey,
                config
            )
            return internalInitialiseToolkitAsync(dependency)
        }

        private suspend fun internalInitialiseToolkitAsync(dependencies: AuthToolkitDependencies): AuthToolkitAPI {
            // When the stored config version matches the build's version name, refreshConfig is
            // called. Otherwise this suspends on the blocking refresh with no timeout, unlike the
            // three-second limit in internalInitialiseToolkit.
            if (dependencies.buildConfigProvider.getVersionName() == dependencies.configRepo.getStoredConfigVersion()) {
                dependencies.configRepo.refreshConfig()
            } else {
                dependencies.configRepo.performBlockingConfigRefresh()
            }
            return initialiseToolkit(dependencies)
        }

        private fun getDefaultTokenEncryptionKey(context: Context): String {
            return AppKeyFactory().getAppKey(context)
        }

        @JvmStatic
        @Throws(MultipleInstanceException::class, InterruptedException::class)
        public fun internalInitialiseToolkit(
            dependencies: AuthToolkitDependencies
        ): AuthToolkitAPI {

            // When the stored config version equals the build's version name, refreshConfig is
            // called and the cached config is reused for the wiring below.
            if (dependencies.buildConfigProvider.getVersionName() == dependencies.configRepo.getStoredConfigVersion()) {
                dependencies.configRepo.refreshConfig()
            } else {
                // Waits at most three seconds for the config refresh
                runBlocking(Dispatchers.IO) {
                    // On timeout withTimeoutOrNull yields null and initialisation carries on with
                    // whatever config the repo already holds; runBlocking still blocks the calling
                    // thread for up to 3000 ms.
                    withTimeoutOrNull(3000) {
                        dependencies.configRepo.performBlockingConfigRefresh()
                    }
                }
            }

            return initialiseToolkit(dependencies)
        }

        /**
         * Starts false; postValue hands the new value to observers on the main thread rather than
         * setting it at once.
         */
        private val _isInitialisedLiveData = MutableLiveData<Boolean>(false)

        public var isInitialisedLiveData: LiveData<Boolean> = _isInitialisedLiveData

        /**
         * Replaced on every successful initialisation and passed to createAuthManager as its
         * federatedFlow.
         */
        public var federatedAuthenticationFlow: FederatedAuthenticationFlow? = null

        @Throws(MultipleInstanceException::class)
        public fun initialiseToolkit(
            dependencies: AuthToolkitDependencies
        ): AuthToolkitAPI {

            // Only a null shared allows initialisation, so a second call needs resetProvider
            // first.
            if (shared != null) {
                throw MultipleInstanceException()
            }

            // Created before the auth manager because the auth manager receives it as
            // federatedFlow.
            federatedAuthenticationFlow = FederatedAuthenticationFlow(dependencies.configRepo)

            dependencies.idctaConfigRepo.requestIdctaConfig()

            val fontProvider = SimpleFontProvider()

            val preSignOutTaskRegistry = PreSignOutTaskRegistry()

            // The lambda reads the companion's eventConsumer on each call, so it returns null
            // until setEventConsumer has been called.
            val eventConsumerProvider = EventConsumerProvider { eventConsumer }

            val signInStatSender = SignInStatSender(eventConsumerProvider)

            val internalAuthManager = dependencies.factory.createAuthManager(
                v5Config = dependencies.v5config,
                tokenEncryptionKey = dependencies.tokenEncryptionKey,
                idctaConfig = dependencies.idctaConfigRepo,
                config = dependencies.configRepo,
                fontProvider = fontProvider,
                signInStatSender = signInStatSender,
                echoAuthToolkitVersion = EchoAuthToolkitVersionStatSender(eventConsumerProvider),
                eventConsumerProvider = eventConsumerProvider,
                preSignOutTaskRegistry = preSignOutTaskRegistry,
                backgroundExecutor = dependencies.signOutRunnableExecutor,
                reporter = dependencies.reporter,
                federatedFlowProvider = dependencies.federatedFlowProvider,
                authTokenProvider = dependencies.authTokenProvider,
                clock = dependencies.clock,
                simpleStore = dependencies.simpleStore,
                signInLauncher = dependencies.signInLauncher,
                federatedFlow = federatedAuthenticationFlow,
                loginProviderReader = dependencies.loginProviderReader,
                loginProviderWriter = dependencies.loginProviderWriter,
                idGenerator = dependencies.idGenerator,
                cookieManagerFacade = dependencies.facade,
                tokenRefreshCoordinator = dependencies.tokenRefreshCoordinator,
                autoSignInPerformer = dependencies.autoSignInPerformer,
                bbcHttpClient = dependencies.bbcHttpClient
            )

            val userPromiseService = UserPromiseService(eventConsumerProvider)

            // Registered on the process-wide dispatcher singleton, not on the auth manager created
            // above.
            AuthorizationEventDispatcherSingleton.getInstance().addInternalListener(userPromiseService)

            // The breaker's duration comes from the last known config and its jitter is drawn
            // once, at initialisation.
            val circuitBreaker = DefaultCircuitBreaker(
                dependencies.configRepo.getLastKnownConfig().circuitBreakerDurationInSeconds,
                DefaultJitterProvider().getJitterInMillis()
            )

            // One refresher shared by the HTTP client factory and the freshness manager.
            val tokenRefresher = AuthTokenRefresher(
                internalAuthManager,
                dependencies.idctaConfigRepo,
                dependencies.reporter
            )

            val decoratedAuthHTTPClientFactory =
                AuthHTTPClientFactory(
                    internalAuthManager,
                    HTTPSRequestAllowlist(),
                    dependencies.currentThreadWorker,
                    dependencies.backgroundExecutor,
                    tokenRefresher,
                    dependencies.activeUserAccessTokenValidator,
                    dependencies.mainThreadHandler,
                    dependencies.idctaConfigRepo,
                    circuitBreaker
                )

            // Started on foreground and stopped on background by the listeners below.
            val freshnessManager =
                AuthTokenFreshnessManager(
                    internalAuthManager,
                    tokenRefresher,
                    dependencies.backgroundExecutor,
                    dependencies.activeUserAccessTokenValidator
                )

            // On return to the foreground, the IDCTA config is requested again (and then polled) and
            // token freshness checks resume.
            val foregroundListener = object : UserPresenceDetector.ForegroundListener {
                override fun onForeground() {
                    dependencies.idctaConfigRepo.requestIdctaConfig()
                    dependencies.idctaPollingService.start()
                    freshnessManager.start()
                }
            }
            dependencies.presenceDetector
                .addForegroundListener(foregroundListener)
            // In the background, freshness checks and IDCTA polling stop and the config is refreshed
            // for the next start.
            val backgroundListener = object : UserPresenceDetector.BackgroundListener {
                override fun onBackground() {
                    freshnessManager.stop()
                    dependencies.idctaPollingService.stop()
                    dependencies.configRepo.refreshConfig()
                }
            }
            dependencies.presenceDetector
                .addBackgroundListeners(backgroundListener)

            // Posted before shared and authHttpClient are assigned below.
            _isInitialisedLiveData.postValue(true)

            // The init block has already set shared to this same object; this assignment stores it
            // again.
            shared =
                AuthToolkit(
                    internalAuthManager,
                    decoratedAuthHTTPClientFactory,
                    dependencies.idctaConfigRepo,
                    eventConsumerProvider,
                    preSignOutTaskRegistry,
                    fontProvider,
                    dependencies.simpleStore,
                    dependencies.autoSignInPerformer.autoSignInHasHappened,
                    signInStatSender,
                    dependencies.idGenerator,
                    dependencies.reporter
                )

            // Assigned only after shared is set, because createDecoratedAuthHTTPClient goes
            // through getSafeShared. resetProvider leaves this field as it is.
            authHttpClient =
                createDecoratedAuthHTTPClient(dependencies.bbcHttpClient)

            // The returned API wraps the instance that getSafeShared now returns.
            return InternalAuthToolkit(getSafeShared())
        }

        @JvmStatic
        @Throws(UninitialisedException::class)
        public fun getAuthManager(): AuthManager {
            return getSafeShared().internalAuthManager
        }

        /**
         * Throws UninitialisedException before initialisation; null if the shared instance was
         * built without an IDCTA config repo.
         */
        @JvmStatic
        public val flagpoles: Flagpoles?
            get() = getSafeShared().getInternalFlagpoles()

        /**
         * Single gate for the static accessors: a null shared, whether before initialisation or
         * after resetProvider, becomes UninitialisedException.
         */
        private fun getSafeShared(): AuthToolkit {
            return shared ?: throw UninitialisedException()
        }

        @JvmStatic
        public fun setAuthToolkitFont(font: Typeface) {
            getSafeShared().setInternalAuthToolkitFont(font)
        }

        /**
         * Each call builds a new client around the given one; initialiseToolkit uses this to
         * create the companion's authHttpClient.
         */
        @JvmStatic
        public fun createDecoratedAuthHTTPClient(wrappedHttpClient: BBCHttpClient): AuthenticatedClient {
            return getSafeShared().createDecoratedAuthHTTPClientInternal(wrappedHttpClient)
        }

        /**
         * Calling this on a shared instance whose auto sign-in happened sends the auto sign-in
         * events on the first call only.
         */
        @JvmStatic
        public fun setEventConsumer(eventConsumerToSet: EventConsumer) {
            getSafeShared().setEventConsumerInternal(eventConsumerToSet)
        }

        /**
         * The static entry point offers only the callback form; the suspending form is reached
         * through the instance.
         */
        @JvmStatic
        public fun registerForNotifications(
            notificationsRegistrationRequestConfig: NotificationsRegistrationRequestConfig,
            notificationRegistrationCallback: NotificationRegistrationCallback
        ) {
            getSafeShared().internalRegisterForNotifications(
                notificationsRegistrationRequestConfig,
                notificationRegistrationCallback
            )
        }
    }

    /**
     * Thrown by getSafeShared when no instance is stored.
     */
    public class UninitialisedException :
        RuntimeException("AuthToolkit must be initialised first.")

    /**
     * Thrown by initialiseToolkit when shared is already set.
     */
    public class MultipleInstanceException :
        RuntimeException("AuthToolkit can only be initialised once. Use 'getAuthManager' instead.")
}
