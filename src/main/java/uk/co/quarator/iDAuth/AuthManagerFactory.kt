/*
 * Declares the single build step that turns the app's auth settings and the toolkit's
 * collaborators into an AuthManager. A concrete factory such as AndroidAuthManagerFactory receives
 * every collaborator already built and only wires them together. What the manager depends on is
 * therefore decided by whoever fills in these arguments. Only the token encryption key, the clock
 * and the federated flow may be null at this level, and a subclass may still insist on any of
 * them.
 */
package uk.co.quarator.iDAuth

import uk.co.quarator.authtoolkit.AuthToolkitVersionStatSender
import uk.co.quarator.authtoolkit.Clock
import uk.co.quarator.authtoolkit.ConfigRepo
import uk.co.quarator.authtoolkit.EventConsumerProvider
import uk.co.quarator.authtoolkit.SignInStatSender
import uk.co.quarator.authtoolkit.autoSignIn.interfaces.AutoSignInPerformer
import uk.co.quarator.authtoolkit.autoSignIn.interfaces.LoginProviderReader
import uk.co.quarator.authtoolkit.autoSignIn.interfaces.LoginProviderWriter
import uk.co.quarator.authtoolkit.federatedFlow.FederatedAuthenticationFlow
import uk.co.quarator.authtoolkit.federatedFlow.FederatedFlowProvider
import uk.co.quarator.authtoolkit.federatedFlow.TokenProvider
import uk.co.quarator.authtoolkit.idctaConfig.IdctaConfigRepo
import uk.co.quarator.authtoolkit.monitoring.Reporter
import uk.co.quarator.httpclient.BBCHttpClient
import uk.co.quarator.iDAuth.authorisationUi.FontProvider
import uk.co.quarator.iDAuth.authorisationUi.SignInLauncher
import uk.co.quarator.iDAuth.cookies.CookieManagerFacade
import uk.co.quarator.iDAuth.events.IdGenerator
import uk.co.quarator.iDAuth.v5.refresh.RefreshCoordinator
import uk.co.quarator.iDAuth.v5.signout.PreSignOutTaskRegistry
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStore

/**
 * Builds the AuthManager from the toolkit's parts. The stat sender is internal to the toolkit, so
 * the factory method is too.
 */
abstract class AuthManagerFactory {
    /**
     * The only abstract member is internal, so a subclass declared outside this module cannot
     * implement it, and every concrete factory has to live in this module. bbcHttpClient is the
     * client handed on to the manager itself. The Android subclass takes a second client in its
     * constructor for its experiment traffic, so requests from the two paths do not share a client
     * object unless the caller passes the same one twice.
     */
    internal abstract fun createAuthManager(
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
    ): AuthManager
}
