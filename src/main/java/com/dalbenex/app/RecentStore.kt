/*
 * Keeps a newest-first list of at most 20 watched entries as one JSON array string in private
 * shared preferences. add trims its input, removes any stored entry with the same identity key,
 * puts the new entry first and saves the first 20. load parses the array back, skips malformed or
 * untitled elements and sorts by timestamp, newest first.
 */
package com.dalbenex.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

object RecentStore {
    private const val PREFS = "mac_iptv_recently_watched"
    private const val KEY = "items"
    private const val LIMIT = 20

    fun add(
        context: Context,
        type: String,
        title: String,
        subtitle: String = "",
        streamUrl: String = "",
        searchQuery: String = ""
    ) {
        val cleanTitle = title.trim()
        // Blank titles are never stored, which matches load skipping untitled elements.
        if (cleanTitle.isBlank()) return

        val item = RecentItem(
            type = type.trim().ifBlank { "Live TV" },
            title = cleanTitle,
            subtitle = subtitle.trim(),
            streamUrl = streamUrl.trim(),
            searchQuery = searchQuery.trim(),
            updatedAt = System.currentTimeMillis()
        )
        // Entries with an equal key count as the same item, so re-adding one moves it to the front
        // instead of duplicating it.
        val key = itemKey(item)
        val updated = load(context)
            .filterNot { itemKey(it) == key }
            .toMutableList()

        updated.add(0, item)
        // For example, with 20 unique entries stored, adding a new one gives 21, and take drops
        // the oldest.
        save(context, updated.take(LIMIT))
    }

    fun load(context: Context): List<RecentItem> {
        // A missing key reads as "[]", so the first load returns an empty list.
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]").orEmpty()
        return try {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    // Elements that are not JSON objects are skipped instead of failing the whole
                    // list.
                    val obj = array.optJSONObject(i) ?: continue
                    val title = obj.optString("title").trim()
                    if (title.isBlank()) continue
                    add(
                        RecentItem(
                            type = obj.optString("type", "Live TV"),
                            title = title,
                            subtitle = obj.optString("subtitle", ""),
                            streamUrl = obj.optString("streamUrl", ""),
                            searchQuery = obj.optString("searchQuery", ""),
                            updatedAt = obj.optLong("updatedAt", 0L)
                        )
                    )
                }
            }.sortedByDescending { it.updatedAt }
                .take(LIMIT)
        } catch (_: Exception) {
            // Any parse failure yields an empty list, and the next add then overwrites the stored
            // string with just the new entry.
            emptyList()
        }
    }

    private fun save(context: Context, items: List<RecentItem>) {
        val array = JSONArray()
        items.take(LIMIT).forEach { item ->
            array.put(
                JSONObject()
                    .put("type", item.type)
                    .put("title", item.title)
                    .put("subtitle", item.subtitle)
                    .put("streamUrl", item.streamUrl)
                    .put("searchQuery", item.searchQuery)
                    .put("updatedAt", item.updatedAt)
            )
        }
        // apply writes to disk asynchronously, but later reads in this process already see the new
        // value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, array.toString())
            .apply()
    }

    /**
     * The key prefers stream URL, then lowercased search query, then lowercased title, each
     * prefixed by type. For example, type "Movies" with URL "u" gives "Movies:u" whatever the
     * title, while URLs keep their case.
     */
    private fun itemKey(item: RecentItem): String {
        return when {
            item.streamUrl.isNotBlank() -> "${item.type}:${item.streamUrl}"
            item.searchQuery.isNotBlank() -> "${item.type}:${item.searchQuery.lowercase(Locale.ROOT)}"
            else -> "${item.type}:${item.title.lowercase(Locale.ROOT)}"
        }
    }
}
