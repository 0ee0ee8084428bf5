/*
 * Reacts to Airship push events for the Capacitor plugin. When a notification is posted while this
 * app's own process is in the foreground, it clears every notification the app is showing. When a
 * notification is opened, it tells the plugin instance at once, or stores the notification if no
 * instance exists yet. The plugin's init later takes that stored notification through
 * popPendingNotification.
 */
package uk.co.quarator.uap.uap_airship_notifications

import android.app.ActivityManager
import android.content.Context

import androidx.core.app.NotificationManagerCompat

import com.urbanairship.push.NotificationActionButtonInfo
import com.urbanairship.push.NotificationInfo
import com.urbanairship.push.NotificationListener

import javax.inject.Singleton

@Singleton
class ForegroundStatusNotificationListener(private val context: Context?) : NotificationListener {

    /**
     * Holds at most one opened notification. A second open before the pop replaces the first one,
     * and only the pop clears it.
     */
    private var pendingOpenedNotification: NotificationInfo? = null

    override fun onNotificationPosted(notificationInfo: NotificationInfo) {
        try {
            // Errors from appInForeground are caught and printed here, so posting a notification
            // never throws back into the SDK. Such errors include a null context or a null process
            // list.
            if (appInForeground()) {
                cancelNotifications()
            }
        } catch (e: Exception) {
            println(e.message)
        }
    }

    override fun onNotificationOpened(notificationInfo: NotificationInfo): Boolean {
        if (UapAirshipNotifications.plugin != null) {
            UapAirshipNotifications.plugin!!.openedWithPushNotification()
        } else {
            println("Could not find plugin instance to notify of OpenedWithPushNotification, scheduling for later")
            // Only the plugin instance is missing at this point, so the open is kept for
            // UapAirshipNotifications.init to replay.
            pendingOpenedNotification = notificationInfo
        }
        return false
    }

    override fun onNotificationDismissed(notificationInfo: NotificationInfo) {}

    override fun onNotificationForegroundAction(
        notificationInfo: NotificationInfo,
        notificationActionButtonInfo: NotificationActionButtonInfo
    ): Boolean {
        return false
    }

    override fun onNotificationBackgroundAction(
        notificationInfo: NotificationInfo,
        notificationActionButtonInfo: NotificationActionButtonInfo
    ) {}

    /**
     * Reads and clears the slot in one step, so the stored notification is handed out once. Later
     * calls return null until another open is stored.
     */
    fun popPendingNotification(): NotificationInfo? {
        val notification = pendingOpenedNotification
        pendingOpenedNotification = null
        return notification
    }

    private fun cancelNotifications() {
        // With a null context this does nothing.
        context?.let { NotificationManagerCompat.from(it).cancelAll() }
    }

    private fun appInForeground(): Boolean {
        // A null context makes this cast of null to a non-null type throw, and
        // onNotificationPosted catches that throw.
        val activityManager = context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningAppProcesses =
            activityManager.runningAppProcesses ?: throw Exception("Could not find running app processes")
        for (runningAppProcessInfo in runningAppProcesses) {
            // A process counts only if it is at foreground importance and its name equals the
            // package name. Any other foreground process is ignored.
            if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                runningAppProcessInfo.processName == context!!.packageName
            ) {
                return true
            }
        }

        return false
    }
}
