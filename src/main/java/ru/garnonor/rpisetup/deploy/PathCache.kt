/*
 * Stores remembered paths in private SharedPreferences, keyed by the trimmed host, a '|' and a
 * caller key, so the same key kept for two hosts stays separate. Writes use apply, so they are
 * saved asynchronously.
 */
package ru.garnonor.rpisetup.deploy

import android.content.Context
import android.content.SharedPreferences

/**
 * Запоминает найденные пути к файлам и папкам отдельно для каждого хоста.
 */
class PathCache(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("rpi_setup_paths", Context.MODE_PRIVATE)

    private fun entryKey(host: String, key: String) = "${host.trim()}|$key"

    fun get(host: String, key: String): String? = prefs.getString(entryKey(host, key), null)

    fun remember(host: String, key: String, path: String) =
        prefs.edit().putString(entryKey(host, key), path).apply()

    fun forget(host: String, key: String) = prefs.edit().remove(entryKey(host, key)).apply()

    companion object {
        fun keyScript(basename: String) = "script.$basename"
        const val KEY_MAIN_PY = "digital.main_py"
    }
}
