/*
 * Reads and writes strings by key; the Android form keeps one private preferences file per enum
 * entry.
 */
package uk.co.quarator.authtoolkit

import android.content.Context

interface Storage {
    fun getString(key: String): String?
    fun setString(key: String, value: String)
}

/**
 * Strings kept in one SharedPreferences file per SharedPreferenceName.
 */
class AndroidStorage(context: Context, name: SharedPreferenceName) : Storage {

    /**
     * fileName is the file on disk, so renaming one leaves stored data behind in the old file.
     */
    enum class SharedPreferenceName(val fileName: String) {
        CONFIG_REPO_SHARED_PREFS_NAME("authtoolkit_config_repo"),
        IDCTA_CONFIG_REPO_SHARED_PREFS_NAME("authtoolkit_idcta_config_repo"),
        AUTO_SIGN_IN_STORAGE("authtoolkit_auto_sign_in"),
    }

    private val preferences = context.getSharedPreferences(name.fileName, Context.MODE_PRIVATE)

    override fun getString(key: String): String? = preferences.getString(key, null)

    override fun setString(key: String, value: String) {
        // apply updates memory at once and writes to disk in the background.
        preferences.edit().putString(key, value).apply()
    }
}
