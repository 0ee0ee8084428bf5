/*
 * Activity callbacks count started activities and call the detector only when the count moves
 * between 0 and 1; the detector then tells its listeners. Listeners are never removed.
 */
package uk.co.quarator.authtoolkit

import android.app.Activity
import android.app.Application
import android.os.Bundle

interface ForegroundDetector {
    fun isAppInForeground(): Boolean
}

/**
 * Tells its listeners when the app comes to the foreground and when it goes to the background.
 * A foreground listener added while the app is already in the foreground is told at once.
 */
class UserPresenceDetector(private val foreGroundDetector: ForegroundDetector) {

    interface ForegroundListener {
        fun onForeground()
    }

    interface BackgroundListener {
        fun onBackground()
    }

    private val foregroundListeners = mutableListOf<ForegroundListener>()
    private val backgroundListeners = mutableListOf<BackgroundListener>()

    fun addForegroundListener(listener: ForegroundListener) {
        foregroundListeners.add(listener)
        // Asks the ForegroundDetector rather than the activity count, so the answer does not
        // depend on the callbacks having run.
        if (foreGroundDetector.isAppInForeground()) {
            listener.onForeground()
        }
    }

    fun addBackgroundListeners(listener: BackgroundListener) {
        backgroundListeners.add(listener)
    }

    fun appCameToForeground() {
        // Loops over a copy, so a listener added during the loop does not disturb it.
        foregroundListeners.toList().forEach { it.onForeground() }
    }

    fun appWentToBackground() {
        backgroundListeners.toList().forEach { it.onBackground() }
    }
}

/**
 * Counts started activities: the first start is a return to the foreground, the last stop a move
 * to the background.
 */
class UserPresenceDetectorLifecycleCallbacks(
    private val userPresenceDetector: UserPresenceDetector
) : Application.ActivityLifecycleCallbacks {

    private var startedActivities = 0

    override fun onActivityStarted(activity: Activity) {
        // Starting A gives a count of 1 and reports foreground; starting B over it gives 2 and
        // reports nothing.
        startedActivities++
        if (startedActivities == 1) userPresenceDetector.appCameToForeground()
    }

    override fun onActivityStopped(activity: Activity) {
        // A stop without a matching start is ignored, which keeps the count at zero or more.
        if (startedActivities == 0) return
        // On rotation the count reaches 0 with isChangingConfigurations true, so no background is
        // sent, and the new activity's start reports foreground again.
        startedActivities--
        if (startedActivities == 0 && !activity.isChangingConfigurations) userPresenceDetector.appWentToBackground()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
