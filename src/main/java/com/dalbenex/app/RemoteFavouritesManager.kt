/*
 * Pulls favourite ids from a remote service keyed by the activation code and merges them into
 * three local favourite sets: live, movies and series. refreshFromRemote fetches one JSON
 * document, reads each category's id list and passes it to syncStore. syncStore swaps out the ids
 * added by the previous sync and leaves the other ids alone. Network, HTTP status and JSON
 * failures propagate to the caller. The call blocks on network I/O, so it cannot run on the
 * Android main thread.
 */
package com.dalbenex.app

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

object RemoteFavouritesManager {
    private const val TAG = "DALBENEX_REMOTE_FAVS"
    private const val ENDPOINT = "https://sync-service.example/api/favourites"
    /**
     * Stored inside each target's own preferences file, so every category tracks its own last
     * applied remote ids.
     */
    private const val REMOTE_KEY = "remote_favourite_ids"

    /**
     * Maps one JSON category to its preferences file, the key of its id set, and the field that
     * holds an item's id.
     */
    private data class StoreTarget(
        val jsonKey: String,
        val prefsName: String,
        val idsKey: String,
        val itemIdKey: String
    )

    private val targets = listOf(
        StoreTarget("live", "mac_iptv_favourites", "favourite_ids", "stream_id"),
        StoreTarget("movies", "mac_movie_favourites", "movie_ids", "stream_id"),
        StoreTarget("series", "mac_series_favourites", "series_ids", "series_id")
    )

    @Throws(IOException::class, JSONException::class)
    fun refreshFromRemote(context: Context): Boolean {
        val code = ActivationManager.activationCode(context).trim().uppercase(Locale.US)
        /**
         * Without an activation code, no request is made and nothing changes.
         */
        if (code.isBlank()) return false

        val root = fetchRemoteFavourites(code)
        /**
         * A response without "items" changes nothing locally.
         */
        val items = root.optJSONObject("items") ?: return false
        var changed = false
        targets.forEach { target ->
            val ids = readRemoteIds(items.optJSONArray(target.jsonKey), target.itemIdKey)
            // syncStore is called before the || so every target is synced; with the operands
            // swapped, a true result would skip the remaining targets.
            changed = syncStore(context, target, ids) || changed
        }
        return changed
    }

    @Throws(IOException::class, JSONException::class)
    private fun fetchRemoteFavourites(code: String): JSONObject {
        // The code is URL-encoded so characters outside letters and digits survive in the query
        // string.
        val endpoint = "$ENDPOINT?code=" + URLEncoder.encode(code, "UTF-8")
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 12000
            readTimeout = 12000
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "MAC Player Android remote favourites")
        }

        try {
            val status = connection.responseCode
            // Non-2xx statuses throw a RuntimeException carrying the status code.
            if (status !in 200..299) throw RuntimeException("HTTP $status")
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            return JSONObject(body)
        } finally {
            // Runs on success and on every exception path.
            connection.disconnect()
        }
    }

    private fun readRemoteIds(rows: JSONArray?, idKey: String): Set<String> {
        if (rows == null) return emptySet()
        return buildSet {
            for (index in 0 until rows.length()) {
                val item = rows.optJSONObject(index) ?: continue
                // Uses the target's id field first and falls back to "id". For example, {"id": 7}
                // with idKey "stream_id" yields "7", since optString turns numbers into strings.
                val id = item.optString(idKey, item.optString("id", "")).trim()
                if (id.isNotBlank()) add(id)
            }
        }
    }

    // Replaces the previously synced remote ids with the new ones while keeping locally added ids.
    private fun syncStore(context: Context, target: StoreTarget, nextRemote: Set<String>): Boolean {
        val prefs = context.getSharedPreferences(target.prefsName, Context.MODE_PRIVATE)
        // The set returned by getStringSet must not be modified, so a copy is taken.
        val current = prefs.getStringSet(target.idsKey, emptySet())?.toMutableSet() ?: mutableSetOf()
        val previousRemote = prefs.getStringSet(REMOTE_KEY, emptySet()) ?: emptySet()

        // For example, current {a, b, r1}, previous remote {r1} and next remote {r2} give {a, b,
        // r2}. A local id that also appeared in the previous remote set is removed along with it.
        val merged = current.toMutableSet().apply {
            removeAll(previousRemote)
            addAll(nextRemote)
        }

        // Skips the write when neither the merged set nor the remote snapshot changed.
        if (merged == current && nextRemote == previousRemote) return false

        // Both sets are written in one edit so the favourites and the remote snapshot stay
        // consistent.
        prefs.edit()
            .putStringSet(target.idsKey, merged)
            .putStringSet(REMOTE_KEY, nextRemote)
            .apply()
        Log.d(TAG, "Synced ${target.jsonKey} remote favourites: ${nextRemote.size}")
        return true
    }
}
