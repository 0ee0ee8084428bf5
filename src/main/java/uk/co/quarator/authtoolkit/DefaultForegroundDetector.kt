/*
 * Reports whether this app is in the foreground by checking the running process list for entries
 * named after its package.
 */
package uk.co.quarator.authtoolkit

import android.app.ActivityManager
import android.content.Context

class DefaultForegroundDetector(private val context: Context) : ForegroundDetector {
    override fun isAppInForeground(): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningAppProcesses = activityManager.runningAppProcesses
        val packageName = context.packageName
        // A null process list, or no matching process at foreground importance, gives false.
        return runningAppProcesses?.filter { processInfo ->
            processInfo.processName == packageName
        }
                ?.any { processInfo -> processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND }
                ?: false
    }
}
