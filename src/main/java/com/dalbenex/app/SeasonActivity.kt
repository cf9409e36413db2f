/*
 * Shows one series' details, lets the user pick a season and then an episode, and starts playback
 * in PlayerActivity. onCreate fills the header fields from the launching intent, renders them, and
 * shows season tiles in a two-column grid. loadEpisodes then reads the login settings and fetches
 * get_series_info on a background thread. Any non-blank server values replace the header fields,
 * the episodes are grouped into SeasonGroup lists, and the result is handed back on the UI thread.
 * A single RecyclerView switches between the season-tile adapter and the episode adapter, and a
 * play-next card, recomputed on resume and after loading, plays the episode
 * LastEpisodeStore.findNextEpisode returns.
 */
package com.dalbenex.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class SeasonActivity : AppCompatActivity() {
    private lateinit var titleText: TextView
    private lateinit var statusText: TextView
    private lateinit var seriesCoverView: ImageView
    private lateinit var seriesMetaText: TextView
    private lateinit var seriesSynopsisText: TextView
    private lateinit var playNextCard: LinearLayout
    private lateinit var playNextSubtitle: TextView
    private lateinit var episodeRecycler: RecyclerView
    private lateinit var episodeAdapter: EpisodeAdapter
    private lateinit var seasonTileAdapter: SeasonTileAdapter

    /**
     * These stay empty until loadEpisodes reads them from shared preferences, and playEpisode
     * builds every stream URL from them.
     */
    private var server = ""
    private var username = ""
    private var password = ""
    /**
     * Zero means no id arrived in the intent, and loadEpisodes then stops before any request.
     */
    private var seriesId = 0
    /**
     * The header fields below start as intent extras; the background load overwrites each one only
     * when the server supplies a non-blank value.
     */
    private var seriesName = ""
    private var seriesCover = ""
    private var seriesSynopsis = ""
    private var seriesBackdrop = ""
    private var seriesRating = ""
    private var seriesYear = ""
    private var seriesGenre = ""
    /**
     * Only replaced inside runOnUiThread after a load; renderPlayNext reads it to pick the next
     * episode.
     */
    private val seasons = mutableListOf<SeasonGroup>()
    /**
     * Set by renderPlayNext; null hides the play-next card.
     */
    private var nextEpisode: EpisodeItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_season)

        titleText = findViewById(R.id.seasonTitleText)
        statusText = findViewById(R.id.seasonStatusText)
        seriesCoverView = findViewById(R.id.seriesDetailCover)
        seriesMetaText = findViewById(R.id.seriesDetailMeta)
        seriesSynopsisText = findViewById(R.id.seriesDetailSynopsis)
        playNextCard = findViewById(R.id.playNextEpisodeCard)
        playNextSubtitle = findViewById(R.id.playNextEpisodeSubtitle)
        episodeRecycler = findViewById(R.id.episodeRecycler)
        TvUi.configureRecyclerView(episodeRecycler, this)
        TvUi.bindFocusableItem(playNextCard)

        // A missing series_id yields 0, which loadEpisodes reports as missing details.
        seriesId = intent.getIntExtra("series_id", 0)
        seriesName = intent.getStringExtra("series_name") ?: ""
        seriesCover = intent.getStringExtra("series_cover") ?: ""
        seriesSynopsis = intent.getStringExtra("series_synopsis") ?: ""
        seriesBackdrop = intent.getStringExtra("series_backdrop") ?: ""
        seriesRating = intent.getStringExtra("series_rating") ?: ""
        seriesYear = intent.getStringExtra("series_year") ?: ""
        seriesGenre = intent.getStringExtra("series_genre") ?: ""

        titleText.text = seriesName
        // Rendering here shows the intent's values before the network response arrives.
        renderSeriesHeader()
        // The watched lookup is passed as a lambda that queries WatchedStore with the "series"
        // kind and the episode id.
        episodeAdapter = EpisodeAdapter(
            emptyList(),
            { playEpisode(it) },
            { WatchedStore.isWatched(this, "series", it.episodeId) }
        )
        seasonTileAdapter = SeasonTileAdapter(emptyList()) { season -> showEpisodesForSeason(season) }
        // The listener reads nextEpisode when clicked, so later renderPlayNext calls change the
        // target without rebinding.
        playNextCard.setOnClickListener { nextEpisode?.let { playEpisode(it) } }

        // The activity starts in season mode; onBackPressed tells the modes apart by which adapter
        // is attached.
        episodeRecycler.layoutManager = GridLayoutManager(this, 2)
        episodeRecycler.adapter = seasonTileAdapter
        if (TvUi.isTvDevice(this)) {
            // Posting defers the focus request until after onCreate returns and the view's queued
            // work runs.
            episodeRecycler.post { TvUi.requestFirstRecyclerFocus(episodeRecycler) }
        }

        loadEpisodes(seriesId)
    }

    override fun onResume() {
        super.onResume()
        // The guards keep these calls from touching lateinit fields that are not yet assigned.
        if (::episodeAdapter.isInitialized) {
            episodeAdapter.refreshWatchedMarkers()
        }
        if (::playNextCard.isInitialized) {
            renderPlayNext()
        }
    }

    private fun playEpisode(episode: EpisodeItem) {
        // Username and password are path segments here, so Uri.encode is used. With server S, user
        // "a b", password "p", id "42" and extension "mkv", the URL is "S/series/a%20b/p/42.mkv".
        val streamUrl = "$server/series/${Uri.encode(username)}/${Uri.encode(password)}/${episode.episodeId}.${episode.containerExtension}"
        // The episode is recorded in RecentStore before the player is started.
        RecentStore.add(this, "Series", episode.title, seriesName, streamUrl)

        val intent = Intent(this, PlayerActivity::class.java)
        intent.putExtra("stream_url", streamUrl)
        intent.putExtra("channel_name", episode.title)
        intent.putExtra("playback_type", "series")
        intent.putExtra("playback_id", episode.episodeId)
        intent.putExtra("playback_title", episode.title)
        intent.putExtra("series_id", seriesId)
        intent.putExtra("series_name", seriesName)
        intent.putExtra("episode_id", episode.episodeId)
        intent.putExtra("season_number", episode.seasonNumber)
        intent.putExtra("episode_number", episode.episodeNumber)
        intent.putExtra("episode_title", episode.title)
        // True only when both the season key and the episode's own number were numeric.
        intent.putExtra("episode_sequence_reliable", episode.canRecommendNext)
        startActivity(intent)
    }

    /**
     * Switches to episode mode: a one-column list, and a title such as "Name - Season 2".
     */
    private fun showEpisodesForSeason(season: SeasonGroup) {
        titleText.text = "$seriesName - Season ${season.seasonNumber}"
        statusText.text = "Showing ${season.episodes.size} episodes"
        episodeRecycler.layoutManager = LinearLayoutManager(this)
        episodeRecycler.adapter = episodeAdapter
        episodeAdapter.updateItems(season.episodes)
        TvUi.requestFirstRecyclerFocus(episodeRecycler)
    }

    override fun onBackPressed() {
        // In episode mode, back returns to the season grid instead of finishing the activity.
        if (episodeRecycler.adapter == episodeAdapter) {
            titleText.text = seriesName
            statusText.text = "Choose a season"
            episodeRecycler.layoutManager = GridLayoutManager(this, 2)
            episodeRecycler.adapter = seasonTileAdapter
            TvUi.requestFirstRecyclerFocus(episodeRecycler)
        } else {
            super.onBackPressed()
        }
    }

    private fun loadEpisodes(seriesId: Int) {
        // Settings are reread on every load. All trailing slashes are stripped, so a server ending
        // in "//" loses both before "/player_api.php" is appended.
        val prefs = getSharedPreferences("mac_iptv_settings", MODE_PRIVATE)
        server = prefs.getString("server_url", "").orEmpty().trim().trimEnd('/')
        username = prefs.getString("username", "").orEmpty().trim()
        password = prefs.getString("password", "").orEmpty().trim()

        // On an early return the grid stays empty and nothing is fetched.
        if (server.isEmpty() || username.isEmpty() || password.isEmpty() || seriesId == 0) {
            statusText.text = "Missing series or login details."
            return
        }

        statusText.text = "Loading seasons..."
        // The network call and parsing run off the UI thread; every view change goes through
        // runOnUiThread.
        thread {
            try {
                // The query string uses form encoding, so a space becomes "+", unlike the path
                // encoding in playEpisode.
                val user = URLEncoder.encode(username, "UTF-8")
                val pass = URLEncoder.encode(password, "UTF-8")
                val url = "$server/player_api.php?username=$user&password=$pass&action=get_series_info&series_id=$seriesId"
                val root = JSONObject(fetch(url))
                val infoObj = root.optJSONObject("info")
                // The first non-blank server field wins, and the intent value is kept if all are
                // blank; the result is then stripped of markup.
                seriesSynopsis = cleanSynopsis(firstNonBlank(
                    infoObj?.optString("plot").orEmpty(),
                    infoObj?.optString("description").orEmpty(),
                    infoObj?.optString("overview").orEmpty(),
                    infoObj?.optString("synopsis").orEmpty(),
                    seriesSynopsis
                ))
                // imageValue accepts either a string or an array under each key, so "backdrops"
                // can be a list.
                seriesCover = firstNonBlank(
                    infoObj.imageValue("cover", "movie_image", "poster", "image", "stream_icon"),
                    seriesCover
                )
                seriesBackdrop = firstNonBlank(
                    infoObj.imageValue("backdrop_path", "backdrop", "backdrops", "background"),
                    seriesBackdrop
                )
                seriesRating = firstNonBlank(
                    infoObj?.optString("rating").orEmpty(),
                    infoObj?.optString("rating_5based").orEmpty(),
                    seriesRating
                )
                // "2019-05-01" gives "2019". A value with no year stays as trimmed text, so a
                // blank value passes on to the next candidate.
                seriesYear = firstNonBlank(
                    extractYear(infoObj?.optString("year").orEmpty()),
                    extractYear(infoObj?.optString("releaseDate").orEmpty()),
                    extractYear(infoObj?.optString("releasedate").orEmpty()),
                    seriesYear
                )
                seriesGenre = firstNonBlank(
                    infoObj?.optString("genre").orEmpty(),
                    seriesGenre
                )
                // Maps each season key to an array of episode objects; a missing object leaves the
                // season list empty.
                val episodesObj = root.optJSONObject("episodes")

                val loadedSeasons = mutableListOf<SeasonGroup>()
                if (episodesObj != null) {
                    // Numeric season keys in ascending order, non-numeric keys last
                    val keys = episodesObj.keys().asSequence().toList()
                        .sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }

                    // Keys whose value is not an array are skipped.
                    for (seasonKey in keys) {
                        val arr = episodesObj.optJSONArray(seasonKey) ?: continue
                        val episodes = mutableListOf<EpisodeItem>()
                        for (i in 0 until arr.length()) {
                            val ep = arr.getJSONObject(i)
                            val episodeId = ep.optString("id", "")
                            val title = ep.optString("title", "Episode")
                            val ext = ep.optString("container_extension", "mp4")
                            val epInfo = ep.optJSONObject("info")
                            // episode_num is preferred over episode. Only if both are blank is the
                            // 1-based array position used, so the third entry becomes "3".
                            val explicitEpisodeNumber = ep.optString("episode_num", "").ifBlank {
                                ep.optString("episode", "")
                            }
                            val episodeNumber = explicitEpisodeNumber.ifBlank {
                                (i + 1).toString()
                            }
                            // Position-derived numbers never count. Season "1" with a blank
                            // episode_num gives false, even though the number shown is "1".
                            val canRecommendNext = seasonKey.toIntOrNull() != null && explicitEpisodeNumber.toIntOrNull() != null
                            // The fallback is the series synopsis as already updated above from
                            // the server response.
                            val synopsis = cleanSynopsis(firstNonBlank(
                                ep.optString("plot").orEmpty(),
                                ep.optString("description").orEmpty(),
                                ep.optString("overview").orEmpty(),
                                ep.optString("synopsis").orEmpty(),
                                epInfo?.optString("plot").orEmpty(),
                                epInfo?.optString("description").orEmpty(),
                                epInfo?.optString("overview").orEmpty(),
                                epInfo?.optString("synopsis").orEmpty(),
                                seriesSynopsis
                            ))
                            // The list ends with the series backdrop and then the cover, so
                            // episodes without their own art show series art.
                            val image = firstNonBlank(
                                ep.optString("movie_image", ""),
                                ep.optString("stream_icon", ""),
                                ep.optString("cover", ""),
                                ep.optString("image", ""),
                                ep.optString("poster", ""),
                                epInfo?.optString("movie_image").orEmpty(),
                                epInfo?.optString("cover").orEmpty(),
                                epInfo?.optString("image").orEmpty(),
                                epInfo?.optString("poster").orEmpty(),
                                epInfo.imageValue("backdrop_path", "backdrop", "backdrops", "background"),
                                seriesBackdrop,
                                seriesCover
                            )
                            // Entries without an id are dropped, since the stream URL needs one.
                            if (episodeId.isNotEmpty()) {
                                episodes.add(EpisodeItem(title, episodeId, ext, seasonKey, episodeNumber, synopsis, image, canRecommendNext))
                            }
                        }
                        // Seasons with no usable episodes are left out entirely.
                        if (episodes.isNotEmpty()) {
                            loadedSeasons.add(SeasonGroup(seasonKey, episodes))
                        }
                    }
                }

                // Seasons are replaced here, and the header is redrawn with the merged values. On
                // TV, focus goes to the play-next card when it is visible.
                runOnUiThread {
                    seasons.clear()
                    seasons.addAll(loadedSeasons)
                    renderSeriesHeader()
                    renderPlayNext()
                    statusText.text = "Choose a season"
                    seasonTileAdapter.updateItems(seasons)
                    if (TvUi.isTvDevice(this) && playNextCard.visibility == View.VISIBLE) {
                        TvUi.requestInitialFocus(playNextCard)
                    } else {
                        TvUi.requestFirstRecyclerFocus(episodeRecycler)
                    }
                }
            } catch (e: Exception) {
                // Any failure, network or JSON, only updates the status; previously shown seasons
                // stay.
                runOnUiThread { statusText.text = "Failed: ${e.message}" }
            }
        }
    }

    private fun renderSeriesHeader() {
        // Year "2019", blank genre and rating "8" give "2019  |  Rating 8"; all blank falls back
        // to "Series details".
        val meta = listOf(seriesYear, seriesGenre, ratingLabel(seriesRating))
            .filter { it.isNotBlank() }
            .joinToString("  |  ")
        seriesMetaText.text = if (meta.isBlank()) "Series details" else meta
        seriesSynopsisText.text = cleanSynopsis(seriesSynopsis).ifBlank { "No synopsis available." }

        // The cover is preferred, with the backdrop as fallback; the same stock icon covers
        // placeholder, error and no URL.
        val coverUrl = if (seriesCover.isNotBlank()) seriesCover else seriesBackdrop
        if (coverUrl.isNotBlank()) {
            Picasso.get()
                .load(coverUrl)
                .placeholder(android.R.drawable.ic_menu_report_image)
                .error(android.R.drawable.ic_menu_report_image)
                .into(seriesCoverView)
        } else {
            seriesCoverView.setImageResource(android.R.drawable.ic_menu_report_image)
        }
    }

    private fun renderPlayNext() {
        // Recomputed from the stored last episode and the current seasons; the local copy allows a
        // smart cast.
        nextEpisode = LastEpisodeStore.findNextEpisode(LastEpisodeStore.load(this, seriesId), seasons)
        val nextEpisode = nextEpisode
        if (nextEpisode == null) {
            playNextCard.visibility = View.GONE
            playNextSubtitle.text = ""
            return
        }
        // If episodeCode returns "", the subtitle starts with " - ".
        playNextSubtitle.text = "${episodeCode(nextEpisode)} - ${nextEpisode.title}"
        playNextCard.visibility = View.VISIBLE
    }

    private fun episodeCode(episode: EpisodeItem): String {
        // Season "1" and episode "5" give "S01E05". Non-numeric parts give "", and numbers over
        // two digits are not truncated.
        val season = episode.seasonNumber.toIntOrNull() ?: return ""
        val number = episode.episodeNumber.toIntOrNull() ?: return ""
        return "S${season.toString().padStart(2, '0')}E${number.toString().padStart(2, '0')}"
    }

    private fun fetch(url: String): String {
        // Blocking call; the caller runs it on the background thread. An HTTP error status makes
        // getInputStream throw, and the exception reaches loadEpisodes' catch.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 20000
        conn.readTimeout = 30000
        conn.setRequestProperty("User-Agent", "VLC/3.0.18 LibVLC/3.0.18")
        // The whole body is read into memory before the connection is closed, on every path.
        try {
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Returns "" when every value is blank, which lets callers chain fallbacks.
     */
    private fun firstNonBlank(vararg values: String): String = values.firstOrNull { it.isNotBlank() }.orEmpty()

    /**
     * For each key in order, a non-blank string is returned, or else the first non-blank element
     * of an array. Other types are skipped, and a null receiver gives "".
     */
    private fun JSONObject?.imageValue(vararg keys: String): String {
        if (this == null) return ""
        for (key in keys) {
            val value = opt(key)
            when (value) {
                is String -> if (value.isNotBlank()) return value
                is JSONArray -> {
                    for (i in 0 until value.length()) {
                        val item = value.optString(i, "")
                        if (item.isNotBlank()) return item
                    }
                }
            }
        }
        return ""
    }

    private fun extractYear(value: String): String {
        // The word boundaries stop "12019" from matching, and only years from 1900 to 2099 match.
        return Regex("""\b(19|20)\d{2}\b""").find(value)?.value ?: value.trim()
    }

    private fun ratingLabel(value: String): String {
        return if (value.isBlank()) "" else "Rating $value"
    }

    /**
     * Tags become spaces, three entities are decoded, and whitespace runs collapse. For example,
     * "<p>Tom &amp;\n Jerry</p>" gives "Tom & Jerry".
     */
    private fun cleanSynopsis(text: String): String {
        // Tags become spaces before whitespace is collapsed, so "a<br>b" yields "a b" rather than
        // "ab".
        return text
            .replace(Regex("<[^>]+>"), " ")
            .replace("&amp;", "&")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace(Regex("\\s+"), " ")
            .trim()
    }
}
