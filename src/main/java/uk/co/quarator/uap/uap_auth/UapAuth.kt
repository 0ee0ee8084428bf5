package uk.co.quarator.uap.uap_auth

import android.app.Activity
import android.content.Context
import com.google.gson.Gson
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import uk.co.quarator.authtoolkit.AuthToolkit
import uk.co.quarator.authtoolkit.profiles.AccountSwitchAuthoriser
import uk.co.quarator.echo.BBCUser
import uk.co.quarator.iDAuth.AuthManager
import uk.co.quarator.iDAuth.AuthUser
import uk.co.quarator.iDAuth.V5AuthConfig
import uk.co.quarator.uap.stats.EchoManager

/**
 *  Wrapper class around the AuthManager AuthUser API
 * */
open class UapAuth(private val pluginInstance: UapAuthPlugin, private val appContext: Context) :
    UapAuthProvider {


    /**
     * Scope used to run coroutines for asynchronous operations within the UapAuth instance.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO)

    /**
     * AuthManager is responsible for account creation, signing in and out as well as getting user's tokens
     */
    private lateinit var authManager: AuthManager

    /**
     * Job running the asynchronous initialization started on construction.
     */
    val initJob: Job

    private var isInitialized: Boolean = false

    /**
     * Forwards iDAuth events to Echo so the integrating app can send statistics
     */
    private var echoEventConsumer: EchoEventConsumer? = null

    // Initialize asynchronously
    init {
        // Store the job for later use
        initJob = coroutineScope.launch {
            val model = retrieveAuthToolKitConfig(appContext)

            val config = V5AuthConfig(
                model.authToolKit.redirectUrl, // redirect url
                model.authToolKit.clientId, // client id
                model.authToolKit.userOrigin, // userOrigin
                model.authToolKit.idctaConfigUrl, // idctaConfigUrl
                model.authToolKit.context, // context
                model.authToolKit.isHybrid, // isHybrid
                model.authToolKit.hideUnder13Registration
            )

            val toolkit =
                AuthToolkit.initialiseToolkitAsync(pluginInstance.context, config = config)

            authManager = toolkit.authManager

            // getBBCUser() runs after authManager is assigned, so Echo starts with the user's
            // current sign-in state and not the signed-out default.
            val echoClient = EchoManager.getInstance().initializeEcho(
                model.stats.appName,
                pluginInstance.context,
                model.stats.destination,
                model.stats.debug,
                pluginInstance.bridge.activity,
                model.echoKeys.android,
                getBBCUser()
            )

            // With no Echo client no consumer is attached, and enableStats() and disableStats()
            // then do nothing.
            echoClient?.let {
                val consumer = EchoEventConsumer(it, toolkit.authManager)
                toolkit.setEventConsumer(consumer)
                echoEventConsumer = consumer
            }

            authManager.addListener(AuthEventListener(pluginInstance))

            // Set last, so ensureInitialized skips the join only once the event consumer and
            // listener are attached.
            isInitialized = true
        }
    }

    /**
     * Until authManager is assigned this reports a signed-out user with no id or tokens.
     */
    private fun getBBCUser(): BBCUser {

        if (!this::authManager.isInitialized) {
            return BBCUser(
                false,
                null,
                null,
                null,
                null
            )
        }

        val isSignedIn = authManager.isSignedIn()

        var bbcUser = BBCUser(
            isSignedIn,
            null,
            null,
            null,
            null
        )

        if (isSignedIn) {
            val signedInUser = authManager.getSignedInUser()

            bbcUser = BBCUser(
                isSignedIn,
                signedInUser!!.hashedUserId,
                signedInUser.token.tokenValue,
                signedInUser.identityToken.tokenValue,
                Date(signedInUser.refreshTokenTimestamp),
            )
        }
        return bbcUser
    }

    open suspend fun retrieveAuthToolKitConfig(context: Context): ConfigModel {
        val inputStream = context.assets.open("config.json")
        val json = inputStream.bufferedReader().use { it.readText() }
        return Gson().fromJson(json, ConfigModel::class.java)
    }

    /**
     * Returns at once and runs the block later on the IO dispatcher. After cleanup() the scope is
     * cancelled, so the block never runs.
     */
    private fun ensureInitialized(block: suspend () -> Unit) {
        coroutineScope.launch {
            if (!isInitialized) {
                initJob.join() // Ensure initialization is complete
            }
            block()
        }
    }

    /**
     * Does not wait for initialisation and reports signed out until authManager is set.
     */
    override fun isSignedIn(): Boolean {
        if (this::authManager.isInitialized) {
            return authManager.isSignedIn()
        }
        return false
    }

    /**
     * Does not wait for initialisation and returns null until authManager is set.
     */
    override fun getSignedInUser(): AuthUser? {
        if (this::authManager.isInitialized) {
            return authManager.getSignedInUser()
        }
        return null
    }

    override fun startSignIn() {
        ensureInitialized { authManager.signIn() }
    }

    override fun signOut() {
        ensureInitialized { authManager.signOut() }
    }

    override fun register() {
        ensureInitialized { authManager.register() }
    }

    override fun showProfilePicker(activity: Activity) {
        // Unlike sign in, this does not wait for initialisation; the lateinit authManager throws
        // UninitializedPropertyAccessException if it is not yet set.
        authManager.showProfilePicker(activity, ProfilePickerListener(pluginInstance))
    }

    /**
     * Cleans up any resources used by the UapAuth instance. Users of this class should call
     * cleanup() when they are done with the instance, to ensure that resources are
     * released.
     */

    fun cleanup() {
        // Cancelling does not stop the init inside AuthToolkit.initialiseToolkit, which does not
        // suspend, so wait for it to end: it must not set AuthToolkit's shared instance after the
        // plugin resets it.
        runBlocking { initJob.cancelAndJoin() }
        // The instance cannot be reused afterwards, because later launches in a cancelled scope
        // never run.
        coroutineScope.cancel() // Cancel all coroutines launched in this scope
    }

    /**
     * Enables statistics for Echo events. This will cause events to be sent from iDAuth to Echo.
     **/
    fun enableStats() {
        ensureInitialized { echoEventConsumer?.enableStats() }
    }

    /**
     * Disables statistics for Echo events. This will stop events being sent from iDAuth to Echo.
     **/
    fun disableStats() {
        ensureInitialized { echoEventConsumer?.disableStats() }
    }

    private fun safetyLockAuthoriser(activity: Activity): AccountSwitchAuthoriser {
        return SafetyLockAuthoriser(activity)
    }

    /**
     * Call this method within an Activity to launch the Account Manager Activity
     */
    override fun showAccountManagement(activity: Activity) {
        pluginInstance.allowSensorOrientation(true)

        val profilePickerListener = ProfilePickerListener(pluginInstance)

        val authoriser = safetyLockAuthoriser(activity)
        // This also reads authManager without waiting for initialisation.
        authManager.showAccountManager(activity, true, authoriser, profilePickerListener)
    }

}
