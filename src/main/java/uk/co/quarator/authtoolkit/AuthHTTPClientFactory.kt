/*
 * Keeps the collaborators every authenticated client needs, and wraps any plain client in a new
 * AuthHTTPClient that shares them.
 */
package uk.co.quarator.authtoolkit

import java.util.concurrent.ScheduledExecutorService
import uk.co.quarator.authtoolkit.circuitBreaker.CircuitBreaker
import uk.co.quarator.httpclient.BBCHttpClient
import uk.co.quarator.iDAuth.AuthManager

class AuthHTTPClientFactory(
    private val authManager: AuthManager,
    private val requestAllowlist: RequestAllowlist,
    private val currentThreadWorker: CurrentThreadWorker,
    private val backgroundExecutor: ScheduledExecutorService,
    private val tokenRefresher: TokenRefresher,
    private val tokenValidator: TokenValidator,
    private val mainThreadHandler: MainThreadHandler,
    private val flagpoles: Flagpoles,
    private val circuitBreaker: CircuitBreaker,
) {
    /**
     * Each call builds a new wrapper, but all wrappers share the same refresher, executor, circuit
     * breaker and the rest. The arguments follow AuthHTTPClient's constructor order, which puts
     * backgroundExecutor after mainThreadHandler, unlike this class.
     */
    fun create(wrappedHttpClient: BBCHttpClient): AuthenticatedClient = AuthHTTPClient(
        wrappedHttpClient,
        authManager,
        requestAllowlist,
        currentThreadWorker,
        tokenRefresher,
        tokenValidator,
        mainThreadHandler,
        backgroundExecutor,
        flagpoles,
        circuitBreaker,
    )
}
