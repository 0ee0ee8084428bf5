/*
 * Wires up the whole auth toolkit from a Context and an AuthConfig and returns the pieces in one
 * AuthToolkitDependencies. A single OkHttp-based client is shared by both config repos,
 * monitoring, the token provider and the auth manager factory. One storage instance backs the
 * simple store, the login provider writer and the auth manager factory. Values taken from the
 * remote config's last-known config are read once, when this runs. Each call also changes state
 * outside the result: it sets the app key and registers another set of activity lifecycle
 * callbacks on the Application.
 */
package uk.co.quarator.authtoolkit

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager

import java.util.concurrent.Executors

import uk.co.quarator.authtoolkit.AndroidStorage.SharedPreferenceName
import uk.co.quarator.authtoolkit.appkey.AppKeyFactory
import uk.co.quarator.authtoolkit.autoSignIn.AndroidOsVersionProvider
import uk.co.quarator.authtoolkit.autoSignIn.DefaultAutoSignInPerformer
import uk.co.quarator.authtoolkit.autoSignIn.DefaultLoginProviderWriter
import uk.co.quarator.authtoolkit.autoSignIn.RemoteLoginProviderReader
import uk.co.quarator.authtoolkit.domain.ConfigAllowListProvider
import uk.co.quarator.authtoolkit.federatedFlow.AuthFederatedFlowProvider
import uk.co.quarator.authtoolkit.federatedFlow.AuthTokenProvider
import uk.co.quarator.authtoolkit.federatedFlow.IdentityTokenUserDetailsExtractor
import uk.co.quarator.authtoolkit.idctaConfig.AndroidIdctaConfigRepo
import uk.co.quarator.authtoolkit.idctaConfig.AndroidIdctaConfigStore
import uk.co.quarator.authtoolkit.idctaConfig.DefaultPollingService
import uk.co.quarator.authtoolkit.monitoring.DefaultMonitoringRequestFactory
import uk.co.quarator.authtoolkit.monitoring.DefaultMonitoringUserAgentProvider
import uk.co.quarator.authtoolkit.monitoring.MonitoringService
import uk.co.quarator.authtoolkit.startup.AuthToolkitWebUI
import uk.co.quarator.httpclient.BBCHttpClient
import uk.co.quarator.httpclient.bbchttpclient.okclient.OkHttpClientBuilder
import uk.co.quarator.iDAuth.AuthConfig
import uk.co.quarator.iDAuth.android.AndroidAuthManagerFactory
import uk.co.quarator.iDAuth.authorisationUi.SignInActivityLauncher
import uk.co.quarator.iDAuth.cookies.IDAuthCookieManager
import uk.co.quarator.iDAuth.cookies.android.AndroidCookieManager
import uk.co.quarator.iDAuth.cookies.android.CookieManagerProvider
import uk.co.quarator.iDAuth.events.SequenceIdGenerator
import uk.co.quarator.iDAuth.v5.refresh.TokenRefreshCoordinator
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStoreFactory
import uk.co.quarator.iDAuth.v5.usercore.android.AndroidBase64Decoder

class AuthToolkitDependencyFactory {

    /**
     * Polling interval given to DefaultPollingService together with the IDCTA config repo; the
     * name gives its unit as seconds.
     */
    private val idctaPollingTimerInSeconds = 30L

    /**
     * The default runs only when the caller omits tokenEncryptionKey. Passing null on purpose
     * skips it, and that null then goes to AppKey.setAppKey and into the result.
     */
    fun getDependencies(context: Context, tokenEncryptionKey: String? = getDefaultTokenEncryptionKey(
        context
    ), config: AuthConfig): AuthToolkitDependencies {
        // Storage, the HTTP client and monitoring get the application context. The lifecycle
        // registration further down casts this same value to Application.
        val appContext = context.applicationContext
        // Create an ok http client
        val httpClient: BBCHttpClient = OkHttpClientBuilder(appContext).withCookieStorage(SetOnlyCookieStorage()).build()

        // Config
        val buildConfigProvider = DefaultBuildConfigProvider()

        // Reports config changes to its listeners
        val configReporter = ConfigReporter()

        // Stored in its own shared preferences. configReporter is passed in so config changes
        // reach the listeners added to it, such as allowListProvider below.
        val remoteConfigRepo =
            RemoteConfigRepo(
                AndroidStorage(
                    context.applicationContext,
                    SharedPreferenceName.CONFIG_REPO_SHARED_PREFS_NAME
                ),
                httpClient,
                DefaultBuildConfigProvider(),
                configReporter
            )

        // Register the app key
        // The key is set process-wide before any store below is built. The result's
        // tokenEncryptionKey carries the same value.
        AppKey.setAppKey(tokenEncryptionKey)
        // Used only by AndroidAuthManagerFactory.
        val isAutomotive =
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)

        val allowListProvider = ConfigAllowListProvider()
        // The provider is registered before the presenter is built, so the web UI sees allow-list
        // updates from later config changes.
        configReporter.addListener(allowListProvider)
        val federatedFlowPresenter =
            AuthToolkitWebUI.getFederatedFlowPresenter(context, allowListProvider, config.redirectUrl)
        val federatedFlowProvider = AuthFederatedFlowProvider()
        federatedFlowProvider.setFederatedFlowPresenter(federatedFlowPresenter)
        // This IDCTA repo is separate from remoteConfigRepo and has its own preferences file. In
        // the result it is idctaConfigRepo, while the field named configRepo holds
        // remoteConfigRepo.
        val configRepo = AndroidIdctaConfigRepo(
            AndroidIdctaConfigStore(
                AndroidStorage(
                    appContext,
                    SharedPreferenceName.IDCTA_CONFIG_REPO_SHARED_PREFS_NAME
                )
            ), httpClient, config
        )
        val monitoringUserAgentProvider =
            DefaultMonitoringUserAgentProvider(appContext, config.clientId)
        // The monitoring endpoint is read from the cached config once, here; config that arrives
        // later is not passed to this factory.
        val defaultMonitoringRequestFactory = DefaultMonitoringRequestFactory(
            remoteConfigRepo.getLastKnownConfig().monitoringEndpoint,
            monitoringUserAgentProvider
        )
        val monitoringService = MonitoringService(httpClient, defaultMonitoringRequestFactory)

        val autoSignInStorage = AndroidStorage(appContext, SharedPreferenceName.AUTO_SIGN_IN_STORAGE)
        // The simple store reports through monitoringService and shares autoSignInStorage with the
        // writer and the auth manager factory.
        val simpleStore = SimpleStoreFactory.buildSimpleStoreWithReporter(
            context = context,
            reporter = monitoringService,
            storage = autoSignInStorage
        )

        val loginProviderWriter =
            DefaultLoginProviderWriter(context, autoSignInStorage, monitoringService)

        val clock = SystemClock()

        // The same AuthTokenProvider instance goes to the refresh coordinator and to the result as
        // authTokenProvider.
        val identityPlatformTokenAndUserStore =
            AuthTokenProvider(
                httpClient, configRepo,
                simpleStore, config.clientId, IdentityTokenUserDetailsExtractor(
                AndroidBase64Decoder()
            ), clock
            )
        val signInLauncher = SignInActivityLauncher(context)
        val authManagerFactory =
            AndroidAuthManagerFactory(httpClient, isAutomotive, autoSignInStorage)
        val cookieManagerFacade = AndroidCookieManager(CookieManagerProvider())
        // The cookie blocklist, like the monitoring endpoint, comes from the last-known remote
        // config at build time.
        val cookieClearer = IDAuthCookieManager(cookieManagerFacade, config, configRepo, remoteConfigRepo.getLastKnownConfig().cookieBlocklist)
        // The coordinator gets its own single-thread scheduled executor, distinct from
        // backgroundExecutor.
        val refreshCoordinator = TokenRefreshCoordinator(
            cookieClearer,
            config,
            Executors.newSingleThreadScheduledExecutor(),
            remoteConfigRepo,
            identityPlatformTokenAndUserStore
        )
        // Uses remoteConfigRepo rather than the IDCTA repo, and shares refreshCoordinator with the
        // result.
        val autoSignInPerformer =
            DefaultAutoSignInPerformer(
                configRepo = remoteConfigRepo,
                simpleStore = simpleStore,
                authConfig = config,
                loginProviderReader = RemoteLoginProviderReader(
                    applicationContext = context,
                    reporter = monitoringService
                ),
                tokenRefreshCoordinator = refreshCoordinator,
                androidOsVersionProvider = AndroidOsVersionProvider()
            )
        val foreGroundDetector = DefaultForegroundDetector(appContext)
        val userPresenceDetector = UserPresenceDetector(
            foreGroundDetector = foreGroundDetector
        )
        // The detector only learns about activity changes through these callbacks. The cast
        // requires the application context to be an Application, or it throws ClassCastException.
        val userPresenceCallbacks = UserPresenceDetectorLifecycleCallbacks(userPresenceDetector)
        (appContext as Application).registerActivityLifecycleCallbacks(userPresenceCallbacks)

        // backgroundExecutor and the polling service are created anew on each call. This
        // RemoteLoginProviderReader is a different instance from the one inside
        // autoSignInPerformer.
        return AuthToolkitDependencies(
            presenceDetector = userPresenceDetector,
            tokenEncryptionKey = tokenEncryptionKey,
            v5config = config,
            factory = authManagerFactory,
            clock = clock,
            currentThreadWorker = HandlerWorker(),
            backgroundExecutor = Executors.newSingleThreadScheduledExecutor(),
            configRepo = remoteConfigRepo,
            reporter = monitoringService,
            idctaConfigRepo = configRepo,
            bbcHttpClient = httpClient,
            signOutRunnableExecutor = AsyncSignOutRunnableExecutor(),
            federatedFlowProvider = federatedFlowProvider,
            activeUserAccessTokenValidator = ActiveUserAccessTokenValidator(simpleStore),
            mainThreadHandler = AndroidMainLooper(),
            authTokenProvider = identityPlatformTokenAndUserStore,
            simpleStore = simpleStore,
            signInLauncher = signInLauncher,
            loginProviderReader = RemoteLoginProviderReader(
                applicationContext = context,
                reporter = monitoringService
            ),
            buildConfigProvider = buildConfigProvider,
            loginProviderWriter = loginProviderWriter,
            idGenerator = SequenceIdGenerator(),
            facade = cookieManagerFacade,
            tokenRefreshCoordinator = refreshCoordinator,
            autoSignInPerformer = autoSignInPerformer,
            idctaPollingService = DefaultPollingService(configRepo, idctaPollingTimerInSeconds)
        )
    }
    /**
     * Asks AppKeyFactory for a key derived from the context; runs on each call that leaves
     * tokenEncryptionKey out.
     */
    private fun getDefaultTokenEncryptionKey(context: Context): String {
        val appKeyFactory = AppKeyFactory()
        return appKeyFactory.getAppKey(context)
    }
}
