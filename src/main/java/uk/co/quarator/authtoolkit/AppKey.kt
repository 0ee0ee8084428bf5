/*
 * Stays null until setAppKey runs; the volatile field lets readers on any thread see the latest
 * value.
 */
package uk.co.quarator.authtoolkit

/**
 * The process-wide token encryption key, set when the dependencies are built.
 */
object AppKey {
    @Volatile
    private var key: String? = null

    @JvmStatic
    fun setAppKey(appKey: String?) {
        key = appKey
    }

    @JvmStatic
    fun getAppKey(): String? = key
}
