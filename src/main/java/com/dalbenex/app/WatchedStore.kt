/*
 * Records which item ids have been watched, keeping one string set per normalized type in private
 * shared preferences.
 */
package com.dalbenex.app

import android.content.Context

object WatchedStore {
    private const val PREFS = "mac_player_watched_items"

    fun markWatched(context: Context, type: String, id: String) {
        val cleanId = id.trim()
        if (cleanId.isBlank()) return
        val key = keyFor(type)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The stored set is copied, added to and written back whole. An id that is already there
        // leaves it unchanged.
        val current = prefs.getStringSet(key, emptySet()).orEmpty().toMutableSet()
        current += cleanId
        prefs.edit().putStringSet(key, current).apply()
    }

    fun isWatched(context: Context, type: String, id: String): Boolean {
        val cleanId = id.trim()
        if (cleanId.isBlank()) return false
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(keyFor(type), emptySet())
            .orEmpty()
            .contains(cleanId)
    }

    private fun keyFor(type: String): String {
        // Type synonyms share a key, so " Episode " and "series" both map to series. Other types
        // are trimmed and lowercased, and a blank type becomes items.
        return when (type.trim().lowercase()) {
            "movie", "movies" -> "movies"
            "series", "episode", "episodes" -> "series"
            else -> type.trim().lowercase().ifBlank { "items" }
        }
    }
}
