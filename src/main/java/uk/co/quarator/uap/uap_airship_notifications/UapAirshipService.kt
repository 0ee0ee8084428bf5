/*
 * Builds one notification channel from the Airship configuration and registers it with the system
 * NotificationManager.
 */
package uk.co.quarator.uap.uap_airship_notifications

import android.app.NotificationChannel
import android.app.NotificationManager

import androidx.core.content.ContextCompat

import com.urbanairship.UAirship

class UapAirshipService {
    /**
     * Creates the notification channel named in the Airship settings. On Android 13 the permission prompt is only
     * shown once the app has a channel.
     */
    fun registerNotificationChannel(airship: UAirship) {
        val context = UAirship.getApplicationContext()
        // The channel id comes from the Airship options and its visible name is the app's label.
        // Creating a channel whose id already exists does not add a second channel.
        val channel = NotificationChannel(
            airship.airshipConfigOptions.notificationChannel,
            context.applicationInfo.loadLabel(context.packageManager),
            NotificationManager.IMPORTANCE_DEFAULT
        )
        // If the service lookup returns null, no channel is created and no error is raised.
        ContextCompat.getSystemService(context, NotificationManager::class.java)?.createNotificationChannel(channel)
    }
}
