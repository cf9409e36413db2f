/*
 * Reorders, renames and hides IPTV live, movie and series categories using a JSON rules document
 * fetched over HTTP and held in memory. Each public entry point passes its category type's
 * accessors to one generic routine, which looks up the rules for that type, moves system
 * categories to the front untouched, drops hidden ones, renames the rest and sorts them by pinned
 * position, priority, region and original order. The fetch result and its timestamp are shared
 * state, so one attempt per five-minute window serves every category type. A null result means no
 * rules applied and the caller keeps its own list.
 */
package com.dalbenex.app

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object ProviderDisplayRules {
    private const val TAG = "DALBENEX_RULES"
    private const val RULES_URL = "https://config-host.example/config/provider-display-rules.json"
    /**
     * Five minutes in milliseconds; it bounds both how long a good document is reused and how long
     * a failed fetch waits before retrying.
     */
    private const val CACHE_MS = 5 * 60 * 1000L

    /**
     * Stays set after a later failed fetch, so a stale document keeps being returned inside each
     * new window.
     */
    private var cachedRules: JSONObject? = null
    private var lastFetchMs = 0L
    private var fetchAttempted = false

    fun applyLiveOrNull(categories: List<IptvCategory>): List<IptvCategory>? {
        // copyWithName returns the same instance when the name is unchanged, avoiding needless
        // copies.
        return applyOrNull(
            type = "live",
            categories = categories,
            id = { it.id },
            name = { it.name },
            copyWithName = { item, newName -> if (newName == item.name) item else item.copy(name = newName) }
        )
    }

    fun applyMoviesOrNull(categories: List<MovieCategory>): List<MovieCategory>? {
        return applyOrNull(
            type = "movies",
            categories = categories,
            id = { it.id },
            name = { it.name },
            copyWithName = { item, newName -> if (newName == item.name) item else item.copy(name = newName) }
        )
    }

    fun applySeriesOrNull(categories: List<SeriesCategory>): List<SeriesCategory>? {
        return applyOrNull(
            type = "series",
            categories = categories,
            id = { it.id },
            name = { it.name },
            copyWithName = { item, newName -> if (newName == item.name) item else item.copy(name = newName) }
        )
    }

    private fun <T> applyOrNull(
        type: String,
        categories: List<T>,
        id: (T) -> String,
        name: (T) -> String,
        copyWithName: (T, String) -> T
    ): List<T>? {
        val root = loadRules()
        // Null, not an empty list, when the document or this type's section is absent.
        val typeRules = root?.optJSONObject("category_rules")?.optJSONObject(type) ?: return null

        // System categories keep their place at the start and are not subject to the rules.
        val systemStart = categories.filter { isSystemCategory(id(it)) }
        // The index is counted over the non-system list before hidden items are dropped, so gaps
        // in originalIndex are expected and harmless.
        val groups = categories
            .filterNot { isSystemCategory(id(it)) }
            .mapIndexedNotNull { index, item ->
                val categoryId = id(item)
                val categoryName = name(item)

                if (isHidden(typeRules, categoryId, categoryName)) {
                    null
                } else {
                    val displayName = displayName(typeRules, categoryId, categoryName)
                    ScoredCategory(
                        item = copyWithName(item, displayName),
                        pinnedRank = pinnedRank(typeRules, categoryId),
                        priorityRank = priorityRank(typeRules, categoryName),
                        regionRank = regionRank(categoryName),
                        originalIndex = index
                    )
                }
            }
            .sortedWith(
                compareBy<ScoredCategory<T>> { it.pinnedRank }
                    .thenBy { it.priorityRank }
                    .thenBy { it.regionRank }
                    .thenBy { it.originalIndex }
            )
            .map { it.item }

        // System categories keep their input order regardless of any rules.
        return systemStart + groups
    }

    private fun loadRules(): JSONObject? {
        return try {
            val now = System.currentTimeMillis()
            if (cachedRules != null && now - lastFetchMs < CACHE_MS) return cachedRules
            // A recent failed attempt is not retried until the cache window has passed.
            if (fetchAttempted && now - lastFetchMs < CACHE_MS) return cachedRules

            // Recorded before the request, so a timeout or error also starts the five-minute
            // back-off.
            fetchAttempted = true
            lastFetchMs = now

            val connection = (URL(RULES_URL).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 1500
                readTimeout = 1500
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "MAC Player")
            }

            try {
                // A non-2xx status returns null without touching cachedRules; the finally block
                // still disconnects.
                if (connection.responseCode !in 200..299) return null
                val text = connection.inputStream.bufferedReader().use { it.readText() }
                // Malformed JSON throws here and falls through to the catch, yielding null.
                JSONObject(text).also { cachedRules = it }
            } finally {
                connection.disconnect()
            }
        } catch (error: Exception) {
            // Only the exception class name is logged, not the message.
            Log.d(TAG, "Display rules unavailable: ${error.javaClass.simpleName}")
            null
        }
    }

    private fun isSystemCategory(id: String): Boolean {
        return id == "favourites" || id == "all" || id == "recently_added"
    }

    private fun isHidden(rules: JSONObject, id: String, name: String): Boolean {
        // Ids are matched exactly; names are matched as padded, normalized text, so terms only
        // match whole words.
        if (containsString(rules.optJSONArray("hidden_ids"), id)) return true
        val terms = rules.optJSONArray("hide_terms") ?: return false
        val normalizedName = normalize(name)
        for (i in 0 until terms.length()) {
            val term = normalize(terms.optString(i))
            if (term.isNotBlank() && normalizedName.contains(term)) return true
        }
        return false
    }

    private fun displayName(rules: JSONObject, id: String, fallback: String): String {
        val exactRenames = rules.optJSONObject("rename")
        // An exact id rename beats term renames.
        val exact = exactRenames?.optString(id).orEmpty()
        if (exact.isNotBlank()) return exact

        val terms = rules.optJSONArray("rename_terms") ?: return fallback
        val normalizedName = normalize(fallback)
        for (i in 0 until terms.length()) {
            val rule = terms.optJSONObject(i) ?: continue
            // Accepts "contains" and falls back to "match"; the first rule whose term and display
            // are both non-blank wins.
            val term = normalize(rule.optString("contains", rule.optString("match")))
            val display = rule.optString("display")
            if (term.isNotBlank() && display.isNotBlank() && normalizedName.contains(term)) {
                return display
            }
        }
        return fallback
    }

    private fun pinnedRank(rules: JSONObject, id: String): Int {
        // Position in pinned_ids becomes the rank, so earlier entries sort first.
        val ids = rules.optJSONArray("pinned_ids") ?: return 10000
        for (i in 0 until ids.length()) {
            if (ids.optString(i) == id) return i
        }
        return 10000
    }

    /**
     * Returns the lowest rank among all matching rules; for rules [{rank 5, terms ["sports"]},
     * {terms ["news"]}], "Sports News" scores min(5, 1001) = 5.
     */
    private fun priorityRank(rules: JSONObject, name: String): Int {
        val priority = rules.optJSONArray("priority") ?: return 10000
        val normalizedName = normalize(name)
        var best = 10000

        for (i in 0 until priority.length()) {
            val rule = priority.optJSONObject(i) ?: continue
            // Rules without a rank fall back to 1000 plus their index, so explicit small ranks
            // outrank them.
            val rank = rule.optInt("rank", 1000 + i)
            val terms = rule.optJSONArray("terms") ?: JSONArray()
            for (j in 0 until terms.length()) {
                val term = normalize(terms.optString(j))
                if (term.isNotBlank() && normalizedName.contains(term)) {
                    best = minOf(best, rank)
                    break
                }
            }
        }

        return best
    }

    // UK first, then English, then US, then everything else.
    private fun regionRank(name: String): Int {
        val normalized = normalize(name)
        return when {
            normalized.startsWith(" uk ") ||
                normalized.startsWith(" gb ") ||
                normalized.contains(" united kingdom ") ||
                normalized.contains(" england ") -> 0
            normalized.startsWith(" en ") || normalized.contains(" english ") -> 1
            normalized.startsWith(" us ") ||
                normalized.startsWith(" usa ") ||
                normalized.contains(" united states ") -> 2
            else -> 50
        }
    }

    private fun containsString(array: JSONArray?, value: String): Boolean {
        if (array == null) return false
        for (i in 0 until array.length()) {
            if (array.optString(i) == value) return true
        }
        return false
    }

    /**
     * Lowercases, turns every run of non a–z 0–9 characters into one space and pads both ends;
     * "UK| Sports-HD" becomes " uk sports hd ". Accented letters become spaces, and an empty or
     * symbol-only value becomes two spaces, which callers treat as blank.
     */
    private fun normalize(value: String): String {
        return " " + value
            .lowercase()
            .replace("|", " ")
            .replace("-", " ")
            .replace("_", " ")
            .replace(Regex("[^a-z0-9]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim() + " "
    }

    /**
     * Carries a category alongside its sort keys until sorting is done, after which only item is
     * kept.
     */
    private data class ScoredCategory<T>(
        val item: T,
        val pinnedRank: Int,
        val priorityRank: Int,
        val regionRank: Int,
        val originalIndex: Int
    )
}
