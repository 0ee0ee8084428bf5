/*
 * Drives AuthTokenRefresher with two java.lang.reflect.Proxy stubs. The AuthManager stub records
 * each method name and keeps the RefreshEventListener given to refreshToken. The IdctaConfigRepo
 * stub's blocking config request can be held on a latch. Each test starts refreshes through
 * refresh, which records each caller's success or failure in outcomes. It then completes or fails
 * the single captured listener by hand and checks outcomes, calls and reported errors.
 */
package uk.co.quarator.authtoolkit

import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import uk.co.quarator.authtoolkit.idctaConfig.AndroidIdctaConfig
import uk.co.quarator.authtoolkit.idctaConfig.IdctaConfig
import uk.co.quarator.authtoolkit.idctaConfig.IdctaConfigRepo
import uk.co.quarator.authtoolkit.monitoring.ErrorCode
import uk.co.quarator.authtoolkit.monitoring.Reporter
import uk.co.quarator.iDAuth.AuthManager
import uk.co.quarator.iDAuth.RefreshEventListener
import uk.co.quarator.iDAuth.events.RefreshTokenCompletedEvent
import uk.co.quarator.iDAuth.events.RefreshTokenFailedEvent

/** Overlapping refreshes share one call; how a refused refresh reaches each caller. */
class AuthTokenRefresherTest {
    private val listeners = mutableListOf<RefreshEventListener>()
    private val calls = mutableListOf<String>()
    private val authManager = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AuthManager::class.java)) { _, method, args ->
        calls += method.name
        // isSignedIn always reports true. refreshToken only stores the listener, so the test
        // decides when and how the refresh ends. Every other method returns null.
        when (method.name) {
            "isSignedIn" -> true
            "refreshToken" -> listeners.add(args[0] as RefreshEventListener).let { null }
            else -> null
        }
    } as AuthManager
    private val reported = mutableListOf<ErrorCode>()
    private val reporter = object : Reporter {
        override fun reportError(code: ErrorCode, message: String?) {
            reported += code
        }
    }
    /** Held by the first config request that takes it, until the test lets it go. */
    private var configGate: CountDownLatch? = null
    private val configAsked = Semaphore(0)
    private val idcta = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IdctaConfigRepo::class.java)) { _, method, _ ->
        if (method.name != "blockingRequestIdctaConfig") return@newProxyInstance null
        // The gate is taken and cleared in one step, so only the first config request waits and
        // later ones pass straight through.
        val gate = configGate.also { configGate = null }
        // Released before waiting, so the test knows the request has started and is now held.
        configAsked.release()
        gate?.await(10, TimeUnit.SECONDS)
        AndroidIdctaConfig.defaultConfig("https://idcta.example")
    } as IdctaConfigRepo
    private val refresher = AuthTokenRefresher(authManager, idcta, reporter)
    private val outcomes = mutableListOf<String>()

    /**
     * The failure callback records the message and the unavailable flag, as in "b down false".
     */
    private fun refresh(name: String) = refresher.refresh({ outcomes += "$name ok" }, { message, unavailable -> outcomes += "$name $message $unavailable" })

    @Test
    fun overlappingRefreshesShareOneCallAndOneOutcome() {
        refresh("a")
        refresh("b")
        // Two refreshes before any completion make one refreshToken call and so capture one
        // listener.
        assertEquals(1, listeners.size)
        listeners[0].onRefreshTokenCompleted(RefreshTokenCompletedEvent("app-client"))
        // One completion reaches both callers, in the order they asked.
        assertEquals(listOf("a ok", "b ok"), outcomes)
    }

    @Test
    fun aRefreshAskedForWhileTheFirstWaitsForTheConfigJoinsIt() {
        val gate = CountDownLatch(1).also { configGate = it }
        val first = thread { refresh("a") }
        // Waits until the first refresh is inside the config request, so b is asked for while a is
        // still held there.
        assertTrue(configAsked.tryAcquire(10, TimeUnit.SECONDS))
        refresh("b")
        gate.countDown()
        first.join()
        assertEquals(1, listeners.size)
        listeners[0].onRefreshTokenCompleted(RefreshTokenCompletedEvent("app-client"))
        assertEquals(listOf("a ok", "b ok"), outcomes)
    }

    @Test
    fun serverErrorTellsTheStarterOnceThatTheServiceIsUnavailable() {
        refresh("a")
        refresh("b")
        listeners[0].onRefreshTokenFailed(RefreshTokenFailedEvent("app-client", "down", 503))
        // With status 503, the joining caller b gets the server's message with false first. The
        // starter a then gets "Server Error" with true.
        assertEquals(listOf("b down false", "a Server Error true"), outcomes)
    }

    @Test
    fun refusedTokenSignsTheUserOut() {
        refresh("a")
        listeners[0].onRefreshTokenFailed(RefreshTokenFailedEvent("app-client", "revoked", 400))
        assertEquals(listOf("a revoked false"), outcomes)
        // A 400 ends with a signOutDueToRevokedToken call on the AuthManager and exactly one
        // SIGNED_OUT_DUE_TO_TOKEN_REVOKED report.
        assertEquals("signOutDueToRevokedToken", calls.last())
        assertEquals(listOf(ErrorCode.SIGNED_OUT_DUE_TO_TOKEN_REVOKED), reported)
    }
}
