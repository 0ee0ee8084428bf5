/*
 * Keeps at most one pre-sign-out task in a volatile field. getPreSignOutTask never returns null:
 * with nothing set, or after reset, it returns a task that yields true.
 */
package uk.co.quarator.iDAuth.v5.signout

/**
 * Holds the one pre-sign-out task; with none set, sign-out goes ahead.
 */
class PreSignOutTaskRegistry {
    @Volatile
    private var preSignOutTask: PreSignOutTask? = null

    fun setPreSignOutTask(task: PreSignOutTask) {
        preSignOutTask = task
    }

    fun getPreSignOutTask(): PreSignOutTask = preSignOutTask ?: PreSignOutTask { true }

    fun reset() {
        preSignOutTask = null
    }
}
