/*
 * Keeps one JSON record per series in private shared preferences, under a key built from the
 * series id. Records are written by save and read back by load, and findNextEpisode uses a record
 * to pick the following episode. parseEpisodeNumber decides which season and episode numbers are
 * accepted.
 */
package com.dalbenex.app

import android.content.Context

import org.json.JSONObject

object LastEpisodeStore {
    private const val PREFS = "mac_player_last_episode"

    fun save(
        context: Context,
        seriesId: Int,
        seriesName: String,
        episodeId: String,
        seasonNumber: String,
        episodeNumber: String,
        episodeTitle: String
    ) {
        val cleanEpisodeId = episodeId.trim()
        val cleanSeason = seasonNumber.trim()
        val cleanEpisode = episodeNumber.trim()
        if (seriesId <= 0 || cleanEpisodeId.isBlank()) return
        // Season and episode must be plain non-negative digit strings, so a value such as "S1" or
        // "" makes save return without writing anything.
        if (parseEpisodeNumber(cleanSeason) == null || parseEpisodeNumber(cleanEpisode) == null) return
        val record = JSONObject()
            .put("series_id", seriesId)
            .put("series_name", seriesName.trim())
            .put("episode_id", cleanEpisodeId)
            .put("season_number", cleanSeason)
            .put("episode_number", cleanEpisode)
            .put("episode_title", episodeTitle.trim())
            .put("updated_at", System.currentTimeMillis())
        // apply writes asynchronously, and each save for the same series replaces that series'
        // earlier record.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(key(seriesId), record.toString())
            .apply()
    }

    fun load(context: Context, seriesId: Int): LastEpisodeRecord? {
        if (seriesId <= 0) return null
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(key(seriesId), "")
            .orEmpty()
        if (raw.isBlank()) return null
        return try {
            val json = JSONObject(raw)
            val record = LastEpisodeRecord(
                seriesId = json.optInt("series_id", 0),
                seriesName = json.optString("series_name", ""),
                episodeId = json.optString("episode_id", ""),
                seasonNumber = json.optString("season_number", ""),
                episodeNumber = json.optString("episode_number", ""),
                episodeTitle = json.optString("episode_title", ""),
                updatedAt = json.optLong("updated_at", 0)
            )
            // Rejects a record whose stored id differs from the requested one, or whose episode id
            // is blank.
            if (record.seriesId != seriesId || record.episodeId.isBlank()) null else record
        } catch (_: Exception) {
            null
        }
    }

    fun findNextEpisode(record: LastEpisodeRecord?, seasons: List<SeasonGroup>): EpisodeItem? {
        if (record == null) return null
        if (parseEpisodeNumber(record.seasonNumber) == null || parseEpisodeNumber(record.episodeNumber) == null) return null
        // Seasons whose number does not parse are dropped. Within each season, only
        // canRecommendNext episodes are kept, and episodes with unparseable numbers sort last.
        val orderedEpisodes = seasons
            .filter { parseEpisodeNumber(it.seasonNumber) != null }
            .sortedBy { parseEpisodeNumber(it.seasonNumber) ?: Int.MAX_VALUE }
            .flatMap { season ->
                season.episodes
                    .filter { it.canRecommendNext }
                    .sortedBy { parseEpisodeNumber(it.episodeNumber) ?: Int.MAX_VALUE }
            }
        val currentIndex = orderedEpisodes.indexOfFirst { it.episodeId == record.episodeId }
        // If the saved episode is missing or was filtered out, null is returned; for the last
        // entry, getOrNull also gives null.
        if (currentIndex < 0) return null
        return orderedEpisodes.getOrNull(currentIndex + 1)
    }

    private fun key(seriesId: Int): String = "series_$seriesId"

    fun parseEpisodeNumber(value: String): Int? {
        val clean = value.trim()
        // Allows digits only, so "-1" and "3a" fail; a digit run too long for Int makes
        // toIntOrNull return null.
        if (!clean.matches(Regex("^\\d+$"))) return null
        return clean.toIntOrNull()?.takeIf { it >= 0 }
    }
}
