package com.dalbenex.app

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    /**
     * These lateinit views throw UninitializedPropertyAccessException if read before they are
     * assigned.
     */
    private lateinit var splashOverlay: FrameLayout
    private lateinit var splashIconView: ImageView
    private lateinit var splashTextView: TextView
    private lateinit var rootFrame: FrameLayout
    private lateinit var mainMenuRoot: ScrollView
    private lateinit var mainContent: View
    /**
     * Stays null until an update has been cached.
     */
    private var cachedAndroidUpdate: AppUpdate? = null
    /**
     * Loaded and loading are kept as separate flags, so a fetch still in flight can be told apart
     * from one that has finished.
     */
    private var footballFixturesLoaded = false
    private var footballFixturesLoading = false
    /**
     * Both timestamps start at 0L, which means no refresh or check has been recorded yet.
     */
    private var lastRemoteFavouritesRefreshAt = 0L
    private var lastUpdateCheckAt = 0L
    private var updateCheckInProgress = false
    /**
     * Starts empty, so readers get an empty list rather than null before any matches arrive.
     */
    private var remoteFootballMatches: List<FootballMatch> = emptyList()

    // Badge code and colours per team, keyed by the lower-case team name
    private val teamBadges = mapOf(
        "arsenal" to TeamBadge("ARS", "#DB0007", "#F3F4F6"),
        "aston villa" to TeamBadge("AVL", "#670E36", "#95BFE5"),
        "bournemouth" to TeamBadge("BOU", "#DA291C", "#050505"),
        "brentford" to TeamBadge("BRE", "#E30613", "#FFFFFF"),
        "brighton" to TeamBadge("BHA", "#0057B8", "#FFFFFF"),
        "burnley" to TeamBadge("BUR", "#6C1D45", "#99D6EA"),
        "chelsea" to TeamBadge("CHE", "#034694", "#FFFFFF"),
        "crystal palace" to TeamBadge("CRY", "#1B458F", "#C4122E"),
        "everton" to TeamBadge("EVE", "#003399", "#FFFFFF"),
        "fulham" to TeamBadge("FUL", "#FFFFFF", "#CC0000"),
        "leeds united" to TeamBadge("LEE", "#FFFFFF", "#FFCD00"),
        "liverpool" to TeamBadge("LIV", "#C8102E", "#00B2A9"),
        "manchester city" to TeamBadge("MCI", "#6CABDD", "#1C2C5B"),
        "manchester united" to TeamBadge("MUN", "#DA291C", "#FBE122"),
        "newcastle united" to TeamBadge("NEW", "#111111", "#FFFFFF"),
        "nottingham forest" to TeamBadge("NFO", "#DD0000", "#FFFFFF"),
        "sunderland" to TeamBadge("SUN", "#EB172B", "#FFFFFF"),
        "tottenham hotspur" to TeamBadge("TOT", "#FFFFFF", "#132257"),
        "west ham united" to TeamBadge("WHU", "#7A263A", "#1BB1E7"),
        "wolves" to TeamBadge("WOL", "#FDB913", "#231F20"),
        "south africa" to TeamBadge("RSA", "#007A4D", "#FFB81C", true),
        "mexico" to TeamBadge("MEX", "#006847", "#CE1126", true),
        "switzerland" to TeamBadge("SUI", "#D52B1E", "#FFFFFF", true),
        "canada" to TeamBadge("CAN", "#FF0000", "#FFFFFF", true),
        "united states" to TeamBadge("USA", "#3C3B6E", "#B22234", true),
        "paraguay" to TeamBadge("PAR", "#D52B1E", "#0038A8", true),
        "scotland" to TeamBadge("SCO", "#005EB8", "#FFFFFF", true),
        "brazil" to TeamBadge("BRA", "#009B3A", "#FFDF00", true)
    )

    companion object {
        // 60,000 ms, one minute.
        private const val REMOTE_FAVOURITES_REFRESH_MS = 60_000L
        private const val FOOTBALL_TILE_LIMIT = 6
        private const val TAG = "DALBENEX_HOME"
        private const val UPDATE_FEED_URL = "https://app-site.example/update.json"
        // 60 * 60 * 1000L is 3,600,000 ms, one hour. The Long last factor makes the product a
        // Long.
        private const val UPDATE_BUTTON_REFRESH_MS = 60 * 60 * 1000L
        private const val FOOTBALL_FIXTURE_FEED_URL = "https://app-site.example/data/world-cup-2026-fixtures.json"
        private const val CHECKOUT_URL = "https://app-site.example/api/create-checkout-session"
        // The update, fixture and checkout URLs above all use this same host.
        private const val REMOTE_SITE_URL = "https://app-site.example"
    }

}
