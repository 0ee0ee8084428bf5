/*
 * Bridges JavaScript to Airship push and Message Center as a Capacitor plugin. On first load it
 * loads the config and schedules Airship takeoff on a single background executor. Plugin calls
 * also run on that executor and resolve or reject on the main thread. After notifyAirshipReady, it
 * listens to the inbox, sends message lists to JavaScript and copies the system notification
 * setting into Airship. Opened notifications reach JavaScript as "OpenedWithPushNotification",
 * either straight from the listener or, through init, from the listener's stored slot.
 */
package uk.co.quarator.uap.uap_airship_notifications

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.app.NotificationManagerCompat

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.gson.Gson
import com.urbanairship.Autopilot
import com.urbanairship.UAirship
import com.urbanairship.messagecenter.Message
import com.urbanairship.messagecenter.MessageCenter
import com.urbanairship.messagecenter.User
import com.urbanairship.push.NotificationInfo

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

@CapacitorPlugin(name = "AirshipNotifications")
class UapAirshipNotifications : Plugin() {
    private val uapAirshipService: UapAirshipService = UapAirshipService()

    /**
     * This single thread runs tasks in the order they arrive. So any plugin call submitted after
     * load runs after the config load and takeoff scheduling.
     */
    private val executorService: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    override fun load() {
        // The instance is recorded before the loaded check, so a re-created plugin still receives
        // listener and ready callbacks. The setup below runs only once, because loaded lives in
        // the companion object.
        plugin = this
        super.load()

        if (loaded) return
        loaded = true

        executorService.submit {
            AirshipConfig.loadConfig(context)
            startTakeOff(context)
        }
    }

    @PluginMethod
    fun init(call: PluginCall) {
        executorService.execute {
            try {
                // checkPendingNotification catches its own errors, so init resolves whether or not
                // a notification was stored.
                checkPendingNotification()
                mainHandler.post { call.resolve() }
            } catch (e: Exception) {
                mainHandler.post { call.reject("Failed to initialize: ${e.message}") }
            }
        }
    }

    @PluginMethod
    fun toggle(call: PluginCall) {
        val enabled = call.getBoolean("enabled")
        // A missing or non-boolean "enabled" gives null and is rejected at once, without using the
        // executor.
        if (enabled != null) {
            executorService.execute {
                try {
                    // On Android 13 and above, this registers a channel and installs a new
                    // listener. The new listener replaces the old one, and any notification stored
                    // in the old one is dropped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        uapAirshipService.registerNotificationChannel(UAirship.shared())
                        UAirship.shared().pushManager.notificationListener =
                            ForegroundStatusNotificationListener(UAirship.getApplicationContext())
                    }
                    UAirship.shared().pushManager.userNotificationsEnabled = enabled
                    mainHandler.post { call.resolve() }
                } catch (e: Exception) {
                    mainHandler.post { call.reject(e.message) }
                }
            }
        } else {
            call.reject("Must pass in a value for 'enabled' when toggling push notifications")
        }
    }

    @PluginMethod
    fun markMessageReadInAirship(call: PluginCall) {
        executorService.execute {
            try {
                val messageId = call.getString("messageId")
                val messageCenter = MessageCenter.shared()
                // If no message with this id is in the inbox, the result is null, nothing is
                // marked, and the call still resolves.
                val message = messageCenter.inbox.getMessage(messageId)
                message?.markRead()
                mainHandler.post { call.resolve() }
            } catch (e: Exception) {
                mainHandler.post { call.reject(e.message) }
            }
        }
    }

    private fun checkPendingNotification() {
        try {
            val pushManager = UAirship.shared().pushManager
            // The cast throws if the current listener is some other type, for example on a device
            // below Android 13 where toggle installs none. The error is printed and nothing is
            // sent.
            val notificationListener: ForegroundStatusNotificationListener =
                pushManager.notificationListener as ForegroundStatusNotificationListener
            val notification: NotificationInfo? = notificationListener.popPendingNotification()
            // Only the event is sent, and the notification's content is not passed to JavaScript.
            if (notification != null) mainHandler.post { openedWithPushNotification() }
        } catch (e: Exception) {
            println(e)
        }
    }

    private fun listenToMessageCenter() {
        try {
            // The listener is added before fetchMessages, so updates from this fetch reach
            // handleInboxUpdate.
            MessageCenter.shared().inbox.addListener { handleInboxUpdate() }
            MessageCenter.shared().inbox.fetchMessages()
        } catch (e: Exception) {
            println(e)
        }
    }

    private fun listenToAppSettingsNotification() {
        try {
            // Copies the app's system-level notification setting into Airship, so turning
            // notifications off in system settings turns them off in Airship too.
            val isNotificationEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
            UAirship.shared().pushManager.userNotificationsEnabled = isNotificationEnabled
        } catch (e: Exception) {
            println(e)
        }
    }

    fun openedWithPushNotification() {
        notifyListeners("OpenedWithPushNotification", JSObject())
    }

    private fun getMessagesData(): List<Map<String, Any>> {
        val messages: List<Message> = MessageCenter.shared().inbox.messages
        return messages.map {
            mapOf(
                "messageId" to it.messageId,
                "messageBodyUrl" to it.messageBodyUrl,
                "read" to it.isRead,
                "extrasMap" to it.extrasMap,
                "deleted" to it.isDeleted,
                "title" to it.title,
                "sentMs" to it.sentDateMS.toString(),
                "expired" to it.isExpired,
            )
        }
    }

    private fun handleInboxUpdate() {
        val messagesData = getMessagesData()
        val messagesDataJson = Gson().toJson(messagesData)
        val user: User = MessageCenter.shared().user
        val userJson = JSObject().put("username", user.id).put("password", user.password)
        // Joins the Gson array text and the user object's string into one JSON text, then parses
        // it back into a JSObject. The final argument true asks Capacitor to keep the event for
        // listeners that register later.
        val json = """{"messages": $messagesDataJson, "user": $userJson}"""
        val data = JSObject(json)
        notifyListeners("MessageCentreNewMessages", data, true)
    }

    @Synchronized
    private fun startTakeOff(context: Context) {
        // Takeoff is posted to the main looper because this method is called from the executor
        // thread.
        Handler(context.mainLooper).post { Autopilot.automaticTakeOff(context) }
    }

    fun signalAirshipReady() {
        mainHandler.post {
            listenToMessageCenter()
            listenToAppSettingsNotification()
        }
    }

    override fun handleOnDestroy() {
        super.handleOnDestroy()
        // Tasks already queued still run, but no new tasks are accepted after this.
        executorService.shutdown()
    }

    companion object {
        var plugin: UapAirshipNotifications? = null

        var loaded = false

        fun notifyAirshipReady() {
            // Does nothing if no plugin instance has loaded yet.
            plugin?.signalAirshipReady()
        }
    }
}
