/*
 * Shows one movie's details and starts its playback. onCreate lays out the screen for TV or phone,
 * copies the movie fields from the launching intent and the server login from shared preferences,
 * and renders them at once. A background thread then asks the server's player_api.php for
 * get_vod_info, merges the answer over the intent values field by field, and re-renders on the UI
 * thread. The play button builds a /movie/ stream URL from the same login, records it with
 * RecentStore and hands it to PlayerActivity.
 */
package com.dalbenex.app

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.squareup.picasso.Picasso
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread
import org.json.JSONObject

class MovieDetailActivity : AppCompatActivity() {

    private lateinit var root: LinearLayout
    private lateinit var posterView: ImageView
    private lateinit var titleView: TextView
    private lateinit var metaView: TextView
    private lateinit var watchedView: TextView
    private lateinit var synopsisView: TextView
    private lateinit var creditsView: TextView
    private lateinit var playButton: Button
    private lateinit var backButton: Button

    /**
     * Movie fields start from the intent and are overwritten by fetchMovieInfo; renderDetails
     * reads only these fields, so each redraw shows their current values, and blank strings mean
     * unknown and are filtered out when displayed.
     */
    private var movieName = ""
    private var streamId = 0
    private var extension = ""
    private var posterUrl = ""
    private var synopsis = ""
    private var rating = ""
    private var year = ""
    private var genre = ""
    private var duration = ""
    /**
     * director and cast are never read from the intent, so they stay empty until the info request
     * returns.
     */
    private var director = ""
    private var cast = ""

    /**
     * Filled by readSettings; server keeps no trailing slash so paths with a leading slash can be
     * appended directly.
     */
    private var server = ""
    private var username = ""
    private var password = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie_detail)

        root = findViewById(R.id.movieDetailRoot)
        posterView = findViewById(R.id.movieDetailPoster)
        titleView = findViewById(R.id.movieDetailTitle)
        metaView = findViewById(R.id.movieDetailMeta)
        watchedView = findViewById(R.id.movieDetailWatched)
        synopsisView = findViewById(R.id.movieDetailSynopsis)
        creditsView = findViewById(R.id.movieDetailCredits)
        playButton = findViewById(R.id.movieDetailPlayButton)
        backButton = findViewById(R.id.movieDetailBackButton)

        // On TV the layout keeps its own arrangement inside a safe-area inset; elsewhere the root
        // stacks vertically, the poster spans full width at 430dp high, and the second child of
        // root, if it is a LinearLayout, gets full width and a 22dp gap below the poster.
        if (TvUi.isTvDevice(this)) {
            TvUi.applyTvSafeArea(root, this, 26, 24)
        } else {
            root.orientation = LinearLayout.VERTICAL
            root.setPadding(TvUi.dp(this, 18), TvUi.dp(this, 18), TvUi.dp(this, 18), TvUi.dp(this, 24))
            posterView.layoutParams = posterView.layoutParams.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = TvUi.dp(this@MovieDetailActivity, 430)
            }
            (root.getChildAt(1) as? LinearLayout)?.layoutParams =
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, TvUi.dp(this@MovieDetailActivity, 22), 0, 0)
                }
        }
        TvUi.bindFocusableItem(playButton)
        TvUi.bindFocusableItem(backButton)

        // Order matters: renderDetails needs the intent fields, and fetchMovieInfo and playMovie
        // need the settings; rendering before the request fills the screen without waiting for the
        // network.
        readIntent()
        readSettings()
        renderDetails()

        playButton.setOnClickListener { playMovie() }
        backButton.setOnClickListener { finish() }
        TvUi.requestInitialFocus(playButton)

        // Called last, so an early return or a failed request leaves the already rendered intent
        // data in place.
        fetchMovieInfo()
    }

    /**
     * Re-checks the watched mark each time the screen returns to the front, so a change to
     * WatchedStore made while another activity was on top is shown.
     */
    override fun onResume() {
        super.onResume()
        watchedView.visibility =
            if (WatchedStore.isWatched(this, "movies", streamId.toString())) View.VISIBLE else View.GONE
    }

    private fun readIntent() {
        movieName = intent.getStringExtra("movie_name").orEmpty()
        streamId = intent.getIntExtra("movie_stream_id", 0)
        // A blank extension falls back to mp4 and leading dots are removed, so ".mkv" becomes
        // "mkv" and playMovie can add its own dot.
        extension = intent.getStringExtra("movie_extension").orEmpty().ifBlank { "mp4" }.trimStart('.')
        posterUrl = intent.getStringExtra("movie_cover").orEmpty()
        synopsis = intent.getStringExtra("movie_synopsis").orEmpty()
        rating = intent.getStringExtra("movie_rating").orEmpty()
        year = intent.getStringExtra("movie_year").orEmpty()
        genre = intent.getStringExtra("movie_genre").orEmpty()
        duration = intent.getStringExtra("movie_duration").orEmpty()
    }

    private fun readSettings() {
        val prefs = getSharedPreferences("mac_iptv_settings", MODE_PRIVATE)
        server = prefs.getString("server_url", "").orEmpty().trim().trimEnd('/')
        username = prefs.getString("username", "").orEmpty().trim()
        password = prefs.getString("password", "").orEmpty().trim()
    }

    private fun renderDetails() {
        titleView.text = movieName.ifBlank { "Movie" }
        // Only non-blank parts are joined; year 2019, empty genre, duration 5400 and rating 7.1
        // give "2019  |  90  |  Rating 7.1", and if all four are blank the placeholder text is
        // shown.
        metaView.text = listOf(
            year,
            genre,
            friendlyDuration(duration),
            rating.takeIf { it.isNotBlank() }?.let { "Rating $it" }.orEmpty()
        )
            .filter { it.isNotBlank() }
            .joinToString("  |  ")
            .ifBlank { "Movie details" }
        synopsisView.text = cleanSynopsis(synopsis).ifBlank { "No synopsis available." }
        creditsView.text = listOf(
            director.takeIf { it.isNotBlank() }?.let { "Director: $it" },
            cast.takeIf { it.isNotBlank() }?.let { "Cast: $it" }
        ).filterNotNull().joinToString("\n")
        // The credits line hides when neither director nor cast is known, which holds until
        // fetchMovieInfo supplies them.
        creditsView.visibility = if (creditsView.text.isBlank()) View.GONE else View.VISIBLE
        watchedView.visibility =
            if (WatchedStore.isWatched(this, "movies", streamId.toString())) View.VISIBLE else View.GONE

        // Picasso shows the stock image while loading and on failure; with no URL the same image
        // is set directly, so the poster slot is never left empty.
        if (posterUrl.isNotBlank()) {
            Picasso.get()
                .load(posterUrl)
                .placeholder(android.R.drawable.ic_menu_report_image)
                .error(android.R.drawable.ic_menu_report_image)
                .into(posterView)
        } else {
            posterView.setImageResource(android.R.drawable.ic_menu_report_image)
        }
    }

    private fun fetchMovieInfo() {
        // Same guard as playMovie: without a full login and a non-zero id there is nothing to ask
        // for, so the intent data stays on screen.
        if (server.isBlank() || username.isBlank() || password.isBlank() || streamId == 0) return

        thread {
            try {
                // Login parts are URL-encoded so characters such as & or = in a password cannot
                // break the query string.
                val user = URLEncoder.encode(username, "UTF-8")
                val pass = URLEncoder.encode(password, "UTF-8")
                val url = "$server/player_api.php?username=$user&password=$pass&action=get_vod_info&vod_id=$streamId"
                val root = JSONObject(fetch(url))
                // When the answer has no info object, the top level itself is searched for the
                // fields.
                val info = root.optJSONObject("info") ?: root
                val movieData = root.optJSONObject("movie_data")
                // Candidates are tried in order and the first non-blank one wins; the current
                // posterUrl is last, so a reply without any image keeps the poster already shown.
                val nextPoster = firstNonBlank(
                    info.optString("movie_image"),
                    info.optString("cover"),
                    info.optString("poster"),
                    info.optString("image"),
                    firstBackdrop(info),
                    movieData?.optString("stream_icon").orEmpty(),
                    posterUrl
                )
                val nextSynopsis = cleanSynopsis(
                    firstNonBlank(
                        info.optString("plot"),
                        info.optString("description"),
                        info.optString("overview"),
                        synopsis
                    )
                )
                val nextRating = firstNonBlank(info.optString("rating"), info.optString(""), rating)
                // A year is pulled out of releasedate first, e.g. "2019-05-24" gives "2019"; only
                // when none is found do the year field or the intent value apply.
                val nextYear = firstNonBlank(extractYear(info.optString("releasedate")), info.optString("year"), year)
                val nextGenre = firstNonBlank(info.optString("genre"), genre)
                val nextDuration = firstNonBlank(info.optString("duration"), info.optString("duration_secs"), duration)
                // director and cast have no fallback, so an answer without them leaves both empty
                // and the credits line hidden.
                val nextDirector = info.optString("director")
                val nextCast = info.optString("cast")

                // Fields are written and the screen redrawn on the UI thread, so views are touched
                // only there and the writes are ordered with renderDetails and playMovie.
                runOnUiThread {
                    posterUrl = nextPoster
                    synopsis = nextSynopsis
                    rating = nextRating
                    year = nextYear
                    genre = nextGenre
                    duration = nextDuration
                    director = nextDirector
                    cast = nextCast
                    renderDetails()
                }
            } catch (error: Exception) {
                Log.w(TAG, "Movie info unavailable: ${error::class.java.simpleName}: ${TvUi.safeLogText(error.message.orEmpty())}")
            }
        }
    }

    private fun playMovie() {
        if (server.isBlank() || username.isBlank() || password.isBlank() || streamId == 0) {
            metaView.setTextColor(Color.parseColor("#9ADFA3"))
            metaView.text = "Missing movie stream details."
            return
        }

        // The URL has the shape server/movie/user/pass/id.ext, e.g. .../movie/u/p/1234.mp4;
        // Uri.encode escapes path-unsafe characters in the login.
        val streamUrl = "$server/movie/${Uri.encode(username)}/${Uri.encode(password)}/$streamId.$extension"
        // The stream is recorded in recents before the player opens, so it is listed even if
        // playback then fails.
        RecentStore.add(this, "Movie", movieName, "", streamUrl)

        val intent = Intent(this, PlayerActivity::class.java)
        intent.putExtra("stream_url", streamUrl)
        intent.putExtra("channel_name", movieName)
        // The playback type and the id string are the same values renderDetails and onResume pass
        // to WatchedStore.isWatched.
        intent.putExtra("playback_type", "movies")
        intent.putExtra("playback_id", streamId.toString())
        intent.putExtra("playback_title", movieName)
        startActivity(intent)
    }

    private fun fetch(url: String): String {
        // Blocking GET, so it must run off the main thread as fetchMovieInfo does.
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 20_000
        connection.readTimeout = 30_000
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("User-Agent", "")
        connection.setRequestProperty("Accept", "application/json, text/plain, */*")
        try {
            val code = connection.responseCode
            Log.d(TAG, "HTTP GET ${TvUi.safeLogText(url)} -> HTTP $code")
            // For non-2xx codes the body comes from the error stream, which may be null and then
            // reads as empty; finally disconnects on every path, including the thrown status
            // error.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) throw RuntimeException("HTTP $code")
            return body
        } finally {
            connection.disconnect()
        }
    }

    private fun firstBackdrop(info: JSONObject): String {
        // Returns the first non-blank entry of the backdrop_path array, or empty when the key is
        // missing, not an array, or holds only blank entries.
        val array = info.optJSONArray("backdrop_path") ?: return ""
        for (i in 0 until array.length()) {
            val value = array.optString(i)
            if (value.isNotBlank()) return value
        }
        return ""
    }

    private fun firstNonBlank(vararg values: String): String {
        // Returns empty when every value is blank or none are given.
        return values.firstOrNull { it.isNotBlank() }.orEmpty()
    }

    private fun extractYear(value: String): String {
        // Matches a standalone four-digit year from 1900 to 2099; the word boundaries stop it
        // matching inside longer digit runs such as 120195.
        return Regex("""\b(19|20)\d{2}\b""").find(value)?.value.orEmpty()
    }

    /**
     * A positive whole number is read as seconds and shown as whole minutes, e.g. 5400 gives 90;
     * values under 60, zero, negatives and text such as 1:30:00 come back trimmed and otherwise
     * unchanged.
     */
    private fun friendlyDuration(value: String): String {
        val raw = value.trim()
        val seconds = raw.toLongOrNull()
        if (seconds != null && seconds > 0) {
            val minutes = seconds / 60
            if (minutes > 0) return "$minutes"
        }
        return raw
    }

    private fun cleanSynopsis(value: String): String {
        // Tags become spaces, three common entities are decoded and whitespace runs collapse to
        // one space, so "A<br>B &amp; C" becomes "A B & C".
        return value
            .replace(Regex("<[^>]+>"), " ")
            .replace("&amp;", "&")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    companion object {
        private const val TAG = "DALBENEX_MOVIE_DETAIL"
    }
}
