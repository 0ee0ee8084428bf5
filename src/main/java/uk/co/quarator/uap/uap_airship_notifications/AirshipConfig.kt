/*
 * Caches the loaded options in a volatile field so UapAutopilot on any thread can reuse them. Each
 * loadConfig call loads again and overwrites the cached value.
 */
package uk.co.quarator.uap.uap_airship_notifications

import android.content.Context

import com.urbanairship.AirshipConfigOptions

/**
 * Loads the app's Airship settings (assets/airshipconfig.properties) ahead of takeoff. UapAutopilot hands the
 * loaded options to Airship.
 */
object AirshipConfig {
    @Volatile
    var options: AirshipConfigOptions? = null
        private set

    fun loadConfig(context: Context): AirshipConfigOptions {
        return AirshipConfigOptions.loadDefaultOptions(context).also { options = it }
    }
}
