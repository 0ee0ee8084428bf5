/*
 * Starts Airship from the manifest hook, then connects the notification listener and tells the
 * plugin.
 */
package uk.co.quarator.uap.uap_airship_notifications

import android.content.Context

import com.urbanairship.AirshipConfigOptions
import com.urbanairship.Autopilot
import com.urbanairship.UAirship

/**
 * The Autopilot named in the manifest (meta-data com.urbanairship.autopilot). It takes off with the options
 * AirshipConfig loaded and, once Airship is ready, installs the foreground-aware notification listener (so an open
 * that comes before the plugin exists is held for init) and tells the plugin.
 */
class UapAutopilot : Autopilot() {
    override fun createAirshipConfigOptions(context: Context): AirshipConfigOptions {
        // Reuses options the app loaded earlier. If none were loaded, it loads them now, which
        // also caches them in AirshipConfig.
        return AirshipConfig.options ?: AirshipConfig.loadConfig(context)
    }

    override fun onAirshipReady(airship: UAirship) {
        // Set before notifyAirshipReady, so the listener is already in place when the plugin
        // learns that Airship is ready.
        airship.pushManager.notificationListener = ForegroundStatusNotificationListener(UAirship.getApplicationContext())
        UapAirshipNotifications.notifyAirshipReady()
    }
}
