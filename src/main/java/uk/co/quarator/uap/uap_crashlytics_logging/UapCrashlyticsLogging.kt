/*
 * Exposes log and recordException to the web page through Capacitor. Both use the Crashlytics
 * instance taken when the plugin is created and reject the call when message is missing.
 */
package uk.co.quarator.uap.uap_crashlytics_logging

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.firebase.crashlytics.FirebaseCrashlytics

@CapacitorPlugin(name = "CrashlyticsLogging")
class UapCrashlyticsLogging : Plugin() {
    private val crashlyticsInstance = FirebaseCrashlytics.getInstance()

    /**
     * Adds a line to the crash log. The lines are attached to the next crash or non-fatal report.
     */
    @PluginMethod
    fun log(call: PluginCall) {
        val message = call.getString("message")

        // The call is rejected and returns, so the page's promise fails instead of appearing to
        // log nothing.
        if (message == null) {
            call.reject("Must provide message")
            return
        }
        crashlyticsInstance.log(message)
        call.resolve()
    }

    /**
     * Records a non-fatal error from the web page, with its message.
     */
    @PluginMethod
    fun recordException(call: PluginCall) {
        val message = call.getString("message")

        if (message == null) {
            call.reject("Must provide message")
            return
        }
        // The Throwable is created here, so its stack trace points into this plugin rather than
        // the page's script.
        crashlyticsInstance.recordException(Throwable(message))
        call.resolve()
    }
}
