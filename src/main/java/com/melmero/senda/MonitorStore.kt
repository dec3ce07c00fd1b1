/*
 * Keeps the background session in its own shared-preferences file. load returns null unless both
 * url and token are stored; a missing user reads as 0.
 */
package com.melmero.senda

import android.content.Context

/** The background session (server, token, user) kept so a sticky restart can restore it. */
object MonitorStore {
    private const val PREFS = "senda-monitor"

    data class Config(val url: String, val token: String, val user: Long)

    fun load(context: Context): Config? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val url = prefs.getString("url", null) ?: return null
        val token = prefs.getString("token", null) ?: return null
        return Config(url, token, prefs.getLong("user", 0L))
    }

    fun save(context: Context, config: Config) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("url", config.url).putString("token", config.token).putLong("user", config.user)
            .apply()
    }

    fun clear(context: Context) {
        // Removes every key, so a later load returns null.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
