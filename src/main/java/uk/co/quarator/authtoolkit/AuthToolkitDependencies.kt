/*
 * Gathers every collaborator the auth toolkit needs into one immutable value, so the whole set is
 * passed around as a single object. Nothing here creates, wires or calls these collaborators. The
 * threading pieces (a scheduled background executor, a current-thread worker and a main-thread
 * handler) sit beside the storage, token, config-polling, cookie and sign-in pieces. All are
 * exposed as read-only properties for whatever consumes the bundle.
 */
package uk.co.quarator.authtoolkit

import java.util.concurrent.ScheduledExecutorService

import uk.co.quarator.authtoolkit.autoSignIn.interfaces.AutoSignInPerformer
import uk.co.quarator.authtoolkit.autoSignIn.interfaces.LoginProviderReader
import uk.co.quarator.authtoolkit.autoSignIn.interfaces.LoginProviderWriter
import uk.co.quarator.authtoolkit.federatedFlow.FederatedFlowProvider
import uk.co.quarator.authtoolkit.federatedFlow.TokenProvider
import uk.co.quarator.authtoolkit.idctaConfig.IdctaConfigRepo
import uk.co.quarator.authtoolkit.idctaConfig.PollingService
import uk.co.quarator.authtoolkit.monitoring.Reporter
import uk.co.quarator.httpclient.BBCHttpClient
import uk.co.quarator.iDAuth.AuthConfig
import uk.co.quarator.iDAuth.AuthManagerFactory
import uk.co.quarator.iDAuth.SignOutRunnableExecutor
import uk.co.quarator.iDAuth.authorisationUi.SignInLauncher
import uk.co.quarator.iDAuth.cookies.CookieManagerFacade
import uk.co.quarator.iDAuth.events.IdGenerator
import uk.co.quarator.iDAuth.v5.refresh.RefreshCoordinator
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStore

/**
 * None of the properties has a default value, so a caller must supply every argument.
 * tokenEncryptionKey and clock are the only nullable types, and they are the only ones that may be
 * null. Because this is a data class, equals and hashCode compare every constructor property.
 * copy() builds a new bundle with one or more dependencies replaced and the rest shared by
 * reference.
 */
public data class AuthToolkitDependencies(val presenceDetector: UserPresenceDetector,
                                   val tokenEncryptionKey: String?,
                                   val v5config: AuthConfig,
                                   val factory: AuthManagerFactory,
                                   val clock: Clock?,
                                   val currentThreadWorker: CurrentThreadWorker,
                                   val backgroundExecutor: ScheduledExecutorService,
                                   val configRepo: ConfigRepo,
                                   val reporter: Reporter,
                                   val idctaConfigRepo: IdctaConfigRepo,
                                   val bbcHttpClient: BBCHttpClient,
                                   val signOutRunnableExecutor: SignOutRunnableExecutor,
                                   val federatedFlowProvider: FederatedFlowProvider,
                                   val activeUserAccessTokenValidator: TokenValidator,
                                   val mainThreadHandler: MainThreadHandler,
                                   val authTokenProvider: TokenProvider,
                                   val simpleStore: SimpleStore,
                                   val signInLauncher: SignInLauncher,
                                   val loginProviderReader: LoginProviderReader,
                                   val buildConfigProvider: BuildConfigProvider,
                                   val loginProviderWriter: LoginProviderWriter,
                                   val idGenerator: IdGenerator,
                                   val facade: CookieManagerFacade,
                                   val tokenRefreshCoordinator: RefreshCoordinator,
                                   val autoSignInPerformer: AutoSignInPerformer,
                                   val idctaPollingService: PollingService)
