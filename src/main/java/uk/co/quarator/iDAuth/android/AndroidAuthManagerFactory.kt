/*
 * Wires the Android auth manager in three steps. First it builds a sign-in coordinator from the
 * passed collaborators, then an experimentation toolkit on the factory's own HTTP client, and
 * finally the manager from both plus the remaining arguments. The automotive flag and the auto
 * sign-in storage come from the factory's constructor, so every manager one factory builds gets
 * the same values for them. Each call builds a fresh coordinator and toolkit; nothing is kept
 * between calls.
 */
package uk.co.quarator.iDAuth.android

import uk.co.quarator.authtoolkit.AuthToolkitVersionStatSender
import uk.co.quarator.authtoolkit.Clock
import uk.co.quarator.authtoolkit.ConfigRepo
import uk.co.quarator.authtoolkit.EventConsumerProvider
import uk.co.quarator.authtoolkit.SignInStatSender
import uk.co.quarator.authtoolkit.Storage
import uk.co.quarator.authtoolkit.autoSignIn.interfaces.AutoSignInPerformer
import uk.co.quarator.authtoolkit.autoSignIn.interfaces.LoginProviderReader
import uk.co.quarator.authtoolkit.autoSignIn.interfaces.LoginProviderWriter
import uk.co.quarator.authtoolkit.federatedFlow.FederatedAuthenticationFlow
import uk.co.quarator.authtoolkit.federatedFlow.FederatedFlowProvider
import uk.co.quarator.authtoolkit.federatedFlow.TokenProvider
import uk.co.quarator.authtoolkit.idctaConfig.IdctaConfigRepo
import uk.co.quarator.authtoolkit.monitoring.Reporter
import uk.co.quarator.authtoolkitexperimentation.DefaultExperimentFetcher
import uk.co.quarator.authtoolkitexperimentation.DefaultExperimentTracker
import uk.co.quarator.authtoolkitexperimentation.DefaultExperimentationToolkit
import uk.co.quarator.httpclient.BBCHttpClient
import uk.co.quarator.iDAuth.AndroidAuthManager
import uk.co.quarator.iDAuth.AuthConfig
import uk.co.quarator.iDAuth.AuthManager
import uk.co.quarator.iDAuth.AuthManagerFactory
import uk.co.quarator.iDAuth.SignOutRunnableExecutor
import uk.co.quarator.iDAuth.authorisationUi.FontProvider
import uk.co.quarator.iDAuth.authorisationUi.SignInLauncher
import uk.co.quarator.iDAuth.cookies.CookieManagerFacade
import uk.co.quarator.iDAuth.events.IdGenerator
import uk.co.quarator.iDAuth.v5.V5AuthorizationCoordinator
import uk.co.quarator.iDAuth.v5.pkce.PKCEPerformer
import uk.co.quarator.iDAuth.v5.refresh.RefreshCoordinator
import uk.co.quarator.iDAuth.v5.signout.PreSignOutTaskRegistry
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStore

/**
 * Builds the AndroidAuthManager with its sign-in coordinator, one PKCE pair shared by the sign-in
 * URLs and the code exchange, and the experimentation toolkit (its datafile is fetched here, with
 * a wait of at most 3 s).
 */
class AndroidAuthManagerFactory(
    private val httpClient: BBCHttpClient,
    private val isAutomotive: Boolean,
    private val autoSignInStorage: Storage,
    private val experimentDatafileUrl: String = EXPERIMENT_DATAFILE_URL
) : AuthManagerFactory() {

    /**
     * Fails with IllegalArgumentException, carrying the message given to requireNotNull, when
     * federatedFlow is null. The check runs while the coordinator's arguments are being evaluated,
     * so no coordinator, toolkit or manager exists yet when it throws.
     */
    internal override fun createAuthManager(
        v5Config: AuthConfig,
        tokenEncryptionKey: String?,
        idctaConfig: IdctaConfigRepo,
        config: ConfigRepo,
        fontProvider: FontProvider,
        signInStatSender: SignInStatSender,
        echoAuthToolkitVersion: AuthToolkitVersionStatSender,
        eventConsumerProvider: EventConsumerProvider,
        preSignOutTaskRegistry: PreSignOutTaskRegistry,
        backgroundExecutor: SignOutRunnableExecutor,
        reporter: Reporter,
        federatedFlowProvider: FederatedFlowProvider,
        authTokenProvider: TokenProvider,
        clock: Clock?,
        simpleStore: SimpleStore,
        signInLauncher: SignInLauncher,
        federatedFlow: FederatedAuthenticationFlow?,
        loginProviderReader: LoginProviderReader,
        loginProviderWriter: LoginProviderWriter,
        idGenerator: IdGenerator,
        cookieManagerFacade: CookieManagerFacade,
        tokenRefreshCoordinator: RefreshCoordinator,
        autoSignInPerformer: AutoSignInPerformer,
        bbcHttpClient: BBCHttpClient
    ): AuthManager {
        // The PKCEPerformer is created here and given to nothing else, so this coordinator alone
        // holds its verifier. The challenge in its sign-in URLs and the verifier in its exchanges
        // therefore come from the same random value. Another call of this factory gives another
        // coordinator with a different verifier.
        val coordinator = V5AuthorizationCoordinator(
            v5Config,
            idctaConfig,
            signInStatSender,
            federatedFlowProvider,
            authTokenProvider,
            PKCEPerformer(),
            signInLauncher,
            requireNotNull(federatedFlow) { "The federated flow is set up before the auth manager" },
            config,
            isAutomotive,
            simpleStore,
            idGenerator
        )
        // The fetcher asks for the URL through a lambda over the constructor value. Fetcher and
        // tracker both use the factory's httpClient, while the bbcHttpClient argument goes only to
        // the manager.
        val experimentationToolkit = DefaultExperimentationToolkit(
            DefaultExperimentFetcher(httpClient, { experimentDatafileUrl }),
            DefaultExperimentTracker(httpClient)
        )
        // The arguments are positional, so their order must follow the AndroidAuthManager
        // constructor. The coordinator built above is the only sign-in path the manager receives,
        // and autoSignInStorage is the constructor value rather than an argument of this method.
        return AndroidAuthManager(
            v5Config,
            simpleStore,
            bbcHttpClient,
            cookieManagerFacade,
            config,
            coordinator,
            eventConsumerProvider,
            idctaConfig,
            echoAuthToolkitVersion,
            preSignOutTaskRegistry,
            backgroundExecutor,
            reporter,
            authTokenProvider,
            autoSignInPerformer,
            tokenRefreshCoordinator,
            autoSignInStorage,
            loginProviderWriter,
            experimentationToolkit
        )
    }

    companion object {
        /**
         * The experiment datafile (child profile date-of-birth test). Runs point it at a local
         * server through the constructor.
         */
        const val EXPERIMENT_DATAFILE_URL = "https://experiments.idp.co.uk.example/authtoolkit/android/datafile.json"
    }
}
