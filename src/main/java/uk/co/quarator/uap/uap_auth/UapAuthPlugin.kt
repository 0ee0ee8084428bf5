/*
 * Connects a web page to the native sign-in flow: each plugin method hands off to a UapAuth
 * implementation and settles the JavaScript call, and the public handler methods turn sign-in,
 * sign-out, token and profile events into listener notifications. UapAuth is built with this
 * plugin instance itself. Two flags track the profile picker shown after sign-in, so that
 * profile-switch events during that flow are either held back or reported once as
 * onSignInUserChanged. load must run before any other member, because it fills the lateinit
 * fields. handleOnDestroy cleans up the implementation and resets the shared AuthToolkit provider
 * through reflection.
 */
package uk.co.quarator.uap.uap_auth

import android.content.Context
import android.content.pm.ActivityInfo

import androidx.appcompat.app.AppCompatActivity

import com.getcapacitor.JSObject
import com.getcapacitor.Logger
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.firebase.crashlytics.FirebaseCrashlytics

import uk.co.quarator.authtoolkit.AuthToolkit
import uk.co.quarator.authtoolkit.enums.UserType
import uk.co.quarator.iDAuth.events.RefreshTokenFailedEvent
import uk.co.quarator.iDAuth.events.SignInCancelledEvent
import uk.co.quarator.iDAuth.events.SignInFailedEvent
import uk.co.quarator.iDAuth.events.SignOutFailedEvent
import uk.co.quarator.iDAuth.events.SignedInEvent
import uk.co.quarator.iDAuth.events.SignedOutEvent

/**
 * Each constructor argument is an optional override; when it is null, load uses the application
 * context, a new UapAuth, or the default Crashlytics instance instead.
 */
@CapacitorPlugin(name = "UapAuth")
class UapAuthPlugin(
    private val ctx: Context? = null,
    private val uapAuth: UapAuth? = null,
    private val crashlyticsInstance: FirebaseCrashlytics? = null
) : Plugin() {

    /**
     * Assigned only in load; reading any of these three fields earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context
    private lateinit var implementation: UapAuth
    private lateinit var crashlytics: FirebaseCrashlytics

    // Tracks whether the profile picker was shown after a successful sign-in
    private var handleSignInCalled = false
    /**
     * Set to false when the post-sign-in picker opens and on sign-out, and set to true once that
     * picker flow has produced a user-change notification.
     */
    private var isSignInProfileSelectionCompleted = false

    override fun load() {
        super.load()
        appContext = ctx ?: context.applicationContext

        // The plugin passes itself and the resolved context into the new UapAuth.
        implementation = uapAuth ?: UapAuth (
            this,
            appContext
        )
        crashlytics = crashlyticsInstance ?: FirebaseCrashlytics.getInstance()
    }

    /**
     * The call resolves as soon as sign-in starts, so the promise carries no outcome; the outcome
     * reaches the page through the event handlers below.
     */
    @PluginMethod
    fun startSignIn(call: PluginCall) {
        implementation.startSignIn()
        call.resolve()
    }

    @PluginMethod
    fun signOut(call: PluginCall) {
        implementation.signOut()
        call.resolve()
    }

    @PluginMethod
    fun register(call: PluginCall) {
        implementation.register()
        call.resolve()
    }

    @PluginMethod
    fun signedInUser(call: PluginCall) {
        executeWithResult(call, "signedInUser") {
            // When no user is signed in, the call resolves with null instead of rejecting.
            val signedInUser = implementation.getSignedInUser() ?: return@executeWithResult null
            JSObject().apply {
                put("ageBracket", signedInUser.ageBracket())
                put("mailVerified", signedInUser.mailVerified())
                put("displayName", signedInUser.displayName())
                put("hasLinkToParent", signedInUser.hasLinkToParent())
                put("userType", signedInUser.userType.toString())
                // getAvatarIcon is always sent as JSON null.
                put("getAvatarIcon", org.json.JSONObject.NULL)
                put("moniker", signedInUser.moniker(context))
            }
        }
    }

    @PluginMethod
    fun isUserSignedIn(call: PluginCall) {
        executeWithResult(call, "isUserSignedIn") {
            JSObject().apply {
                put("value", implementation.isSignedIn())
            }
        }
    }

    @PluginMethod
    fun showProfilePicker(call: PluginCall) {
        executeWithErrorHandling(call, "showProfilePicker") {
            // If the activity is not an AppCompatActivity, the cast throws, and the wrapper turns
            // that into a rejection.
            implementation.showProfilePicker(bridge.activity as AppCompatActivity)
        }
    }

    @PluginMethod
    fun showAccountManagement(call: PluginCall) {
        executeWithErrorHandling(call, "showAccountManagement") {
            implementation.showAccountManagement(bridge.activity as AppCompatActivity)
        }
    }

    @PluginMethod
    fun enableAtkStats(call: PluginCall) {
        implementation.enableStats()
        call.resolve()
    }

    @PluginMethod
    fun disableAtkStats(call: PluginCall) {
        implementation.disableStats()
        call.resolve()
    }

    /**
     * Resolves with no data once action returns; any Exception rejects with the method name and
     * the message. Throwables that are not Exceptions are not caught here.
     */
    private fun executeWithErrorHandling(call: PluginCall, methodName: String, action: () -> Unit) {
        try {
            action()
            call.resolve()
        } catch (e: Exception) {
            Logger.error("Error: ${e.message}")
            call.reject("Error occurred while calling $methodName: ${e.message}")
        }
    }

    /**
     * Whatever action returns, including null, becomes the resolved value.
     */
    private fun executeWithResult(call: PluginCall, methodName: String, action: () -> JSObject?) {
        try {
            call.resolve(action())
        } catch (e: Exception) {
            Logger.error("Error: ${e.message}")
            call.reject("Error occurred while calling $methodName: ${e.message}")
        }
    }

    /**
     * The event name is always notified first, with retain set to false, before the picker
     * decision is made.
     */
    fun processSuccessfulSignIn(event: SignedInEvent, eventName: String) {
        // Always notify listeners of successful sign-in
        notifyListeners(eventName, JSObject(), false)

        // If the user is an account user who is not over 18, report a user change instead of showing the profile picker
        val signedInUser = implementation.getSignedInUser()
        // For example, an ACCOUNT user with ageBracket "u13" gets onSignInUserChanged and no
        // picker. A null user, any PROFILE user, or an ACCOUNT user in "o18" goes on to the
        // picker.
        if (signedInUser != null && signedInUser.userType === UserType.ACCOUNT &&
            signedInUser.ageBracket() != "o18") {
            // This returns early and leaves both flags unchanged.
            return notifyListeners("onSignInUserChanged", JSObject(), true)
        }

        try {
            // Show the profile picker after sign-in
            handleSignInCalled = true
            // sign-in profile selection flow is in progress
            isSignInProfileSelectionCompleted = false
            // The flags are set before this call, so if the picker fails, the failure is only
            // logged and handleSignInCalled stays true.
            implementation.showProfilePicker(bridge.activity as AppCompatActivity)
        } catch (e: Exception) {
            Logger.error("Error occurred while calling `handleSignIn`: ${e.message}")
        }
    }

    fun handleFailedSignInError(event: SignInFailedEvent, eventName: String) {
        val result = JSObject().apply {
            put("ErrorReason", event.reason)
            put("ErrorCode", event.errorCode)
        }
        notifyListeners(eventName, result, false)
    }

    fun handleCancelledSignInError(event: SignInCancelledEvent, eventName: String) {
        notifyListeners(eventName, JSObject(), false)
    }

    fun handleSignOut(event: SignedOutEvent, eventName: String) {
        handleSignInCalled = false
        isSignInProfileSelectionCompleted = false
        notifyListeners(eventName, JSObject(), true)
    }

    fun handleFailedSignOutError(event: SignOutFailedEvent, eventName: String) {
        val result = JSObject().apply {
            put("ErrorReason", event.reason)
            // ErrorMessage carries the code as the page has always read it; ErrorCode matches the
            // sign-in failure payload.
            put("ErrorMessage", event.errorCode)
            put("ErrorCode", event.errorCode)
        }
        // Unlike a sign-in failure, this payload is retained for listeners that register later.
        notifyListeners(eventName, result, true)
    }

    fun handleRefreshTokenFailed(
        event: RefreshTokenFailedEvent?,
        eventName: String
    ) {
        // A null event still notifies, with "Unknown error" and code -1.
        val reason   = event?.reason     ?: "Unknown error"
        val code     = event?.errorCode  ?: -1

        val result = JSObject().apply {
            put("message", reason)
            put("code",    code)
        }

        // The Exception is built only to be recorded in Crashlytics; it is never thrown.
        val loggingPayload = Exception(
            "RefreshTokenFailedEvent: $reason (code=$code)"
        )
        crashlytics.recordException(loggingPayload)
        notifyListeners(eventName, result, false)
    }

    fun handleSignInUserChange(eventName: String) {
        notifyListeners(eventName, JSObject(), true)
        // Set flag to indicate sign-in profile selection flow is completed
        isSignInProfileSelectionCompleted = true
    }

    fun handleProfilesSwitched(eventName: String) {
        val signedInUser = implementation.getSignedInUser()
        // A profile user counts only when ageBracket is exactly "u13"; a null user never
        // qualifies.
        val isUnder13ProfileUser = signedInUser != null && signedInUser.ageBracket() == "u13" 
            && signedInUser.userType == UserType.PROFILE
        // If the user is an under 13 profile user and the sign-in profile selection is not completed, call onSignInUserChanged
        if (isUnder13ProfileUser && !isSignInProfileSelectionCompleted) {
            // Set flag to indicate sign-in profile selection flow is completed to avoid calling onSignInUserChanged again
            isSignInProfileSelectionCompleted = true
            // The under-13 shortcut fires at most once per picker flow, because completed is set
            // just before it. After that, later switches fall through to the normal check.
            return notifyListeners("onSignInUserChanged", JSObject(), true)
        }
        
        // Don't notify during the sign-in profile selection flow
        if (!handleSignInCalled || isSignInProfileSelectionCompleted) {
            // For example, right after the picker opens, handleSignInCalled is true and completed
            // is false, so switch events are suppressed. Before any sign-in, or after sign-out,
            // handleSignInCalled is false, so every switch is notified.
            notifyListeners(eventName, JSObject(), true)
        }
    }

    fun handleCancelledProfilesSwitchedError(eventName: String) {
        notifyListeners(eventName, JSObject(), true)
    }

    fun allowSensorOrientation(flag: Boolean) {
        try {
            // If anything throws, including a missing activity, the current orientation is kept
            // and nothing is reported.
            bridge.activity.requestedOrientation = if (flag) {
                // Allow sensor orientation
                ActivityInfo.SCREEN_ORIENTATION_SENSOR
            } else {
                // Let the system choose the orientation
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        } catch (e: Exception) {
            // Failures to set the orientation are ignored
        }
    }

    override fun handleOnDestroy() {
        try {
            // An IllegalStateException is logged at debug level with a fixed message; any other
            // exception is logged as its text.
            implementation.cleanup()
        } catch (e: IllegalStateException) {
            Logger.debug(TAG, "Coroutine Scope has no jobs")
        } catch (e: Exception) {
            Logger.debug(TAG, e.toString())
        }
        // Reset the shared AuthToolkit provider via reflection
        try {
            // These lookups read the static field "shared" and its resetProvider method by name. A
            // missing field or method throws, and the catch below records it to Crashlytics.
            val sharedField = AuthToolkit::class.java.getDeclaredField("shared")
            sharedField.isAccessible = true
            // The receiver is null because the field is static; if the field itself is null, no
            // reset is attempted.
            val sharedToolkit = sharedField.get(null)
            if (sharedToolkit != null) {
                val method = sharedToolkit.javaClass.getDeclaredMethod("resetProvider")
                method.isAccessible = true

                // Trigger cleanup inside AuthToolkit
                Logger.info("Cleaning up AuthToolkit instance")
                method.invoke(sharedToolkit)
            }
        } catch (e: Exception) {
            crashlytics.log("Error cleaning up AuthToolkit: ${e.message}")
            crashlytics.recordException(e)
        }
        // Both try blocks above catch Exception, so the parent's cleanup still runs after either
        // one fails.
        super.handleOnDestroy()
    }

    companion object {
        private const val TAG = "UapAuthPlugin"
    }
}
