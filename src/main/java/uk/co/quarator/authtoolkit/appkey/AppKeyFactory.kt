/*
 * Returns the stored key, or makes, saves and returns a random UUID string when none is stored.
 */
package uk.co.quarator.authtoolkit.appkey

import android.content.Context
import java.util.UUID

/**
 * The default token encryption key: a random key made on first use and kept in the app's
 * preferences, so the same install always gets the same key.
 */
class AppKeyFactory {
    fun getAppKey(context: Context): String {
        val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        // The class lock stops two callers from each saving a different new key.
        synchronized(AppKeyFactory::class.java) {
            preferences.getString(KEY, null)?.let { return it }
            val key = UUID.randomUUID().toString()
            // commit writes before returning, so the key is stored before it is handed out.
            preferences.edit().putString(KEY, key).commit()
            return key
        }
    }

    private companion object {
        const val PREFERENCES_NAME = "authtoolkit_app_key"
        const val KEY = "app_key"
    }
}
