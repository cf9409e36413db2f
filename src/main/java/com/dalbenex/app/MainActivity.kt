/*
 * Builds and runs the app's home screen. On a TV device it builds the menu, QR remote tools,
 * fixture cards and recent items in code; on other devices it inflates a layout that must carry
 * the same view ids. onCreate puts a splash overlay over the hidden home content and binds the
 * buttons, then two delayed tasks reveal the home, start a silent update check, and either show
 * the activation dialog or refresh the account. Network work (update feed, APK download, fixture
 * feed, checkout, activation) runs on plain threads and returns to the main thread through
 * runOnUiThread. Boolean fields guard against overlapping requests. Fixture cards merge the
 * built-in list with a remote feed, keep only upcoming matches and cap them at six, and D-pad
 * movement on TV uses a custom nearest-view search plus manual scrolling.
 */
package com.dalbenex.app

import android.animation.AnimatorInflater
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.squareup.picasso.Picasso
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * Full-screen cover shown first; the second delayed task in onCreate sets it to GONE and
     * nothing shows it again afterwards.
     */
    private lateinit var splashOverlay: FrameLayout
    /**
     * Root of the content view. mainContent is added first and the splash second, so the splash
     * draws above the home content until it is hidden.
     */
    private lateinit var rootFrame: FrameLayout
    /**
     * Looked up by id in onCreate after setContentView; in the TV layout this is the ScrollView
     * from createTvHomeLayout. keepHomeFocusVisible scrolls it, so reading it before that lookup
     * throws because it is lateinit.
     */
    private lateinit var mainMenuRoot: ScrollView
    /**
     * Either the code-built TV layout or the inflated layout. It starts GONE, and onResume,
     * findNearestHomeFocusTarget and recoverTvHomeFocusIfNeeded treat its VISIBLE state as meaning
     * the home screen is showing.
     */
    private lateinit var mainContent: View
    /**
     * Result of the last successful fetchAndroidUpdate. It is null until the first check succeeds,
     * and a failed check leaves the previous value in place; the update button and
     * updateUpdateButtonState read it to decide whether an update is pending.
     */
    private var cachedAndroidUpdate: AppUpdate? = null
    /**
     * Set true once the single fixture-feed attempt finishes, whether it succeeded or not, so
     * loadRemoteFootballFixtures fetches at most once per activity instance.
     */
    private var footballFixturesLoaded = false
    /**
     * True only while a fixture fetch thread is running. This flag and footballFixturesLoaded are
     * read and written on the main thread only, which keeps a second render from starting a
     * parallel fetch.
     */
    private var footballFixturesLoading = false
    /**
     * Epoch milliseconds of the last started favourites refresh. It is stamped before the thread
     * starts, so a failed refresh still waits the full interval before the next try.
     */
    private var lastRemoteFavouritesRefreshAt = 0L
    /**
     * Set only after a successful update check. A failed check leaves it unchanged, so the next
     * onResume tries again.
     */
    private var lastUpdateCheckAt = 0L
    /**
     * Main-thread guard against overlapping update checks. Both the success path and the failure
     * path of checkForUpdates clear it.
     */
    private var updateCheckInProgress = false
    /**
     * Fixtures parsed from the remote feed. The list stays empty until the feed returns at least
     * one usable entry, and while it is empty footballMatchSource uses the built-in list
     * unchanged.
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

    /**
     * Shared constants: endpoints, log tag, throttle intervals and the fixture card limit.
     */
    companion object {
        // Upper bound on fixture cards. upcomingFootballMatches takes at most this many, and when
        // it adds the featured team's match it first drops the last one, so the count never goes
        // above this value.
        private const val FOOTBALL_TILE_LIMIT = 6
        private const val TAG = "DALBENEX_HOME"
        // fetchAndroidUpdate appends "?v=<current millis>" to this value, so it must not carry a
        // query string of its own or the result would contain two '?' characters.
        private const val UPDATE_FEED_URL = "https://app-site.example/update.json"
        // One hour.
        private const val UPDATE_BUTTON_REFRESH_MS = 60 * 60 * 1000L
        // Fetched once per activity instance by fetchRemoteFootballFixtures, which expects a JSON
        // object holding a "fixtures" array.
        private const val FOOTBALL_FIXTURES_URL = "https://config-host.example/data/world-cup-2026-fixtures.json?v=20260528"
        // createCheckoutUrl POSTs a JSON body with the activation code to this endpoint and
        // expects JSON back with "ok" and "url" fields.
        private const val CHECKOUT_URL = "https://payments.example/api/create-checkout-session"
        // Prefix for the two phone-facing pages whose links are turned into QR codes. Changing it
        // changes the QR targets on the next updateRemoteToolsPanel call.
        private const val REMOTE_BASE_URL = "https://device-portal.example"
        private const val REMOTE_ACTIVATE_URL = "$REMOTE_BASE_URL/activate.html"
        private const val REMOTE_FAVOURITES_URL = "$REMOTE_BASE_URL/favourites.html"
        // Sixty seconds. onCreate and every onResume call refreshRemoteFavouritesQuietly, so
        // leaving and returning within a minute does not start another refresh.
        private const val REMOTE_FAVOURITES_REFRESH_INTERVAL_MS = 60_000L
    }

    /**
     * Holds a fixed, in-code schedule of football fixtures. The list is built in a property
     * initializer, so it exists before any lifecycle callback runs. It is rebuilt each time the
     * activity instance is recreated, for example after a configuration change.
     * The list is read-only; footballMatchSource merges it with the remote feed.
     */
    private val footballMatches = listOf(
        FootballMatch("Aston Villa", "Liverpool", "Fri 15 May, 20:00", competition = "Premier League", channels = "Sky Sports Main Event, Sky Sports Premier League", searchQuery = "Sky Sports Main Event"),
        FootballMatch("Manchester United", "Nottingham Forest", "Sun 17 May, 12:30", competition = "Premier League", channels = "TNT Sports, NBC, Peacock, Fubo", searchQuery = "TNT Sports NBC Peacock Fubo"),
        FootballMatch("Brighton", "Newcastle United", "Sun 17 May, 15:00", competition = "Premier League", channels = "Sky Sports, NBC, Peacock, Fubo", searchQuery = "Sky Sports NBC Peacock Fubo"),
        FootballMatch("Arsenal", "Leeds United", "Sun 17 May, 16:30", competition = "Premier League", channels = "Sky Sports Main Event, NBC, Peacock", searchQuery = "Sky Sports Main Event NBC Peacock"),
        FootballMatch("Crystal Palace", "Arsenal", "Sun 24 May, 16:00", "2026-05-24T16:00:00+01:00", "Premier League", "Sky Sports, NBC, Peacock, Fubo", "Sky Sports NBC Peacock Fubo"),
        FootballMatch("Manchester City", "Aston Villa", "Sun 24 May, 16:00", "2026-05-24T16:00:00+01:00", "Premier League", "Sky Sports Main Event, NBC, Peacock, Fubo", "Sky Sports Main Event NBC Peacock Fubo"),
        FootballMatch("Brighton", "Manchester United", "Sun 24 May, 16:00", "2026-05-24T16:00:00+01:00", "Premier League", "Sky Sports, NBC, Peacock, Fubo", "Brighton Manchester United Sky Sports NBC Peacock Fubo"),
        FootballMatch("Burnley", "Wolves", "Sun 24 May, 16:00", "2026-05-24T16:00:00+01:00", "Premier League", "Sky Sports, NBC, Peacock, Fubo", "Sky Sports NBC Peacock Fubo"),
        FootballMatch("Fulham", "Newcastle United", "Sun 24 May, 16:00", "2026-05-24T16:00:00+01:00", "Premier League", "Sky Sports, NBC, Peacock, Fubo", "Sky Sports NBC Peacock Fubo"),
        FootballMatch("Liverpool", "Brentford", "Sun 24 May, 16:00", "2026-05-24T16:00:00+01:00", "Premier League", "Sky Sports, NBC, Peacock, Fubo", "Sky Sports NBC Peacock Fubo"),
        FootballMatch("Nottingham Forest", "AFC Bournemouth", "Sun 24 May, 16:00", "2026-05-24T16:00:00+01:00", "Premier League", "Sky Sports, NBC, Peacock, Fubo", "Sky Sports NBC Peacock Fubo"),
        FootballMatch("Tottenham Hotspur", "Everton", "Sun 24 May, 16:00", "2026-05-24T16:00:00+01:00", "Premier League", "Sky Sports, NBC, Peacock, Fubo", "Sky Sports NBC Peacock Fubo"),
        FootballMatch("Sunderland", "Chelsea", "Sun 24 May, 16:00", "2026-05-24T16:00:00+01:00", "Premier League", "Sky Sports, NBC, Peacock, Fubo", "Sky Sports NBC Peacock Fubo"),
        FootballMatch("West Ham United", "Leeds United", "Sun 24 May, 16:00", "2026-05-24T16:00:00+01:00", "Premier League", "Sky Sports, NBC, Peacock, Fubo", "Sky Sports NBC Peacock Fubo"),
        FootballMatch("Mexico", "South Africa", "", "2026-06-11T19:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Mexico South Africa Estadio Azteca, Mexico City"),
        FootballMatch("South Korea", "Czech Republic", "", "2026-06-12T02:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV South Korea Czech Republic Estadio Akron, Guadalajara"),
        FootballMatch("Canada", "Bosnia & Herzegovina", "", "2026-06-12T19:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Canada Bosnia & Herzegovina BMO Field, Toronto"),
        FootballMatch("USA", "Paraguay", "", "2026-06-13T01:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV USA Paraguay SoFi Stadium, Los Angeles"),
        FootballMatch("Qatar", "Switzerland", "", "2026-06-13T19:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Qatar Switzerland Levi&#x27;s Stadium, San Francisco Bay Area"),
        FootballMatch("Brazil", "Morocco", "", "2026-06-13T22:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Brazil Morocco MetLife Stadium, New York/New Jersey"),
        FootballMatch("Haiti", "Scotland", "", "2026-06-14T01:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Haiti Scotland Gillette Stadium, Boston"),
        FootballMatch("Australia", "Turkey", "", "2026-06-14T04:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Australia Turkey BC Place, Vancouver"),
        FootballMatch("Germany", "Curaçao", "", "2026-06-14T17:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Germany Curaçao NRG Stadium, Houston"),
        FootballMatch("Netherlands", "Japan", "", "2026-06-14T20:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Netherlands Japan AT&T Stadium, Dallas"),
        FootballMatch("Ivory Coast", "Ecuador", "", "2026-06-14T23:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Ivory Coast Ecuador Lincoln Financial Field, Philadelphia"),
        FootballMatch("Sweden", "Tunisia", "", "2026-06-15T02:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Sweden Tunisia Estadio BBVA, Monterrey"),
        FootballMatch("Spain", "Cape Verde", "", "2026-06-15T16:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Spain Cape Verde Mercedes-Benz Stadium, Atlanta"),
        FootballMatch("Belgium", "Egypt", "", "2026-06-15T19:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Belgium Egypt Lumen Field, Seattle"),
        FootballMatch("Saudi Arabia", "Uruguay", "", "2026-06-15T22:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Saudi Arabia Uruguay Hard Rock Stadium, Miami"),
        FootballMatch("Iran", "New Zealand", "", "2026-06-16T01:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Iran New Zealand SoFi Stadium, Los Angeles"),
        FootballMatch("France", "Senegal", "", "2026-06-16T19:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV France Senegal MetLife Stadium, New York/New Jersey"),
        FootballMatch("Iraq", "Norway", "", "2026-06-16T22:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Iraq Norway Gillette Stadium, Boston"),
        FootballMatch("Argentina", "Algeria", "", "2026-06-17T01:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Argentina Algeria GEHA Field at Arrowhead Stadium, Kansas City"),
        FootballMatch("Austria", "Jordan", "", "2026-06-17T04:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Austria Jordan Levi&#x27;s Stadium, San Francisco Bay Area"),
        FootballMatch("Portugal", "DR Congo", "", "2026-06-17T17:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Portugal DR Congo NRG Stadium, Houston"),
        FootballMatch("England", "Croatia", "", "2026-06-17T20:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV England Croatia AT&T Stadium, Dallas"),
        FootballMatch("Ghana", "Panama", "", "2026-06-17T23:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Ghana Panama BMO Field, Toronto"),
        FootballMatch("Uzbekistan", "Colombia", "", "2026-06-18T02:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Uzbekistan Colombia Estadio Azteca, Mexico City"),
        FootballMatch("Czech Republic", "South Africa", "", "2026-06-18T16:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Czech Republic South Africa Mercedes-Benz Stadium, Atlanta"),
        FootballMatch("Switzerland", "Bosnia & Herzegovina", "", "2026-06-18T19:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Switzerland Bosnia & Herzegovina SoFi Stadium, Los Angeles"),
        FootballMatch("Canada", "Qatar", "", "2026-06-18T22:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Canada Qatar BC Place, Vancouver"),
        FootballMatch("Mexico", "South Korea", "", "2026-06-19T01:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Mexico South Korea Estadio Akron, Guadalajara"),
        FootballMatch("USA", "Australia", "", "2026-06-19T19:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV USA Australia Lumen Field, Seattle"),
        FootballMatch("Scotland", "Morocco", "", "2026-06-19T22:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Scotland Morocco Gillette Stadium, Boston"),
        FootballMatch("Brazil", "Haiti", "", "2026-06-20T00:30:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Brazil Haiti Lincoln Financial Field, Philadelphia"),
        FootballMatch("Turkey", "Paraguay", "", "2026-06-20T03:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Turkey Paraguay Levi&#x27;s Stadium, San Francisco Bay Area"),
        FootballMatch("Netherlands", "Sweden", "", "2026-06-20T17:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Netherlands Sweden NRG Stadium, Houston"),
        FootballMatch("Germany", "Ivory Coast", "", "2026-06-20T20:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Germany Ivory Coast BMO Field, Toronto"),
        FootballMatch("Ecuador", "Curaçao", "", "2026-06-21T00:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Ecuador Curaçao GEHA Field at Arrowhead Stadium, Kansas City"),
        FootballMatch("Tunisia", "Japan", "", "2026-06-21T04:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Tunisia Japan Estadio BBVA, Monterrey"),
        FootballMatch("Spain", "Saudi Arabia", "", "2026-06-21T16:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Spain Saudi Arabia Mercedes-Benz Stadium, Atlanta"),
        FootballMatch("Belgium", "Iran", "", "2026-06-21T19:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Belgium Iran SoFi Stadium, Los Angeles"),
        FootballMatch("Uruguay", "Cape Verde", "", "2026-06-21T22:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Uruguay Cape Verde Hard Rock Stadium, Miami"),
        FootballMatch("New Zealand", "Egypt", "", "2026-06-22T01:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV New Zealand Egypt BC Place, Vancouver"),
        FootballMatch("Argentina", "Austria", "", "2026-06-22T17:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Argentina Austria AT&T Stadium, Dallas"),
        FootballMatch("France", "Iraq", "", "2026-06-22T21:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV France Iraq Lincoln Financial Field, Philadelphia"),
        FootballMatch("Norway", "Senegal", "", "2026-06-23T00:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Norway Senegal MetLife Stadium, New York/New Jersey"),
        FootballMatch("Jordan", "Algeria", "", "2026-06-23T03:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Jordan Algeria Levi&#x27;s Stadium, San Francisco Bay Area"),
        FootballMatch("Portugal", "Uzbekistan", "", "2026-06-23T17:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Portugal Uzbekistan NRG Stadium, Houston"),
        FootballMatch("England", "Ghana", "", "2026-06-23T20:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV England Ghana Gillette Stadium, Boston"),
        FootballMatch("Panama", "Croatia", "", "2026-06-23T23:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Panama Croatia BMO Field, Toronto"),
        FootballMatch("Colombia", "DR Congo", "", "2026-06-24T02:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Colombia DR Congo Estadio Akron, Guadalajara"),
        FootballMatch("Switzerland", "Canada", "", "2026-06-24T19:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Switzerland Canada BC Place, Vancouver"),
        FootballMatch("Bosnia & Herzegovina", "Qatar", "", "2026-06-24T19:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Bosnia & Herzegovina Qatar Lumen Field, Seattle"),
        FootballMatch("Scotland", "Brazil", "", "2026-06-24T22:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Scotland Brazil Hard Rock Stadium, Miami"),
        FootballMatch("Morocco", "Haiti", "", "2026-06-24T22:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Morocco Haiti Mercedes-Benz Stadium, Atlanta"),
        FootballMatch("Czech Republic", "Mexico", "", "2026-06-25T01:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Czech Republic Mexico Estadio Azteca, Mexico City"),
        FootballMatch("South Africa", "South Korea", "", "2026-06-25T01:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV South Africa South Korea Estadio BBVA, Monterrey"),
        FootballMatch("Curaçao", "Ivory Coast", "", "2026-06-25T20:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Curaçao Ivory Coast Lincoln Financial Field, Philadelphia"),
        FootballMatch("Ecuador", "Germany", "", "2026-06-25T20:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Ecuador Germany MetLife Stadium, New York/New Jersey"),
        FootballMatch("Japan", "Sweden", "", "2026-06-25T23:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Japan Sweden AT&T Stadium, Dallas"),
        FootballMatch("Tunisia", "Netherlands", "", "2026-06-25T23:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Tunisia Netherlands GEHA Field at Arrowhead Stadium, Kansas City"),
        FootballMatch("Turkey", "USA", "", "2026-06-26T02:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Turkey USA SoFi Stadium, Los Angeles"),
        FootballMatch("Paraguay", "Australia", "", "2026-06-26T02:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Paraguay Australia Levi&#x27;s Stadium, San Francisco Bay Area"),
        FootballMatch("Norway", "France", "", "2026-06-26T19:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Norway France Gillette Stadium, Boston"),
        FootballMatch("Senegal", "Iraq", "", "2026-06-26T19:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Senegal Iraq BMO Field, Toronto"),
        FootballMatch("Cape Verde", "Saudi Arabia", "", "2026-06-27T00:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Cape Verde Saudi Arabia NRG Stadium, Houston"),
        FootballMatch("Uruguay", "Spain", "", "2026-06-27T00:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Uruguay Spain Estadio Akron, Guadalajara"),
        FootballMatch("Egypt", "Iran", "", "2026-06-27T03:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Egypt Iran Lumen Field, Seattle"),
        FootballMatch("New Zealand", "Belgium", "", "2026-06-27T03:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV New Zealand Belgium BC Place, Vancouver"),
        FootballMatch("Panama", "England", "", "2026-06-27T21:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Panama England MetLife Stadium, New York/New Jersey"),
        FootballMatch("Croatia", "Ghana", "", "2026-06-27T21:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Croatia Ghana Lincoln Financial Field, Philadelphia"),
        FootballMatch("Colombia", "Portugal", "", "2026-06-27T23:30:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Colombia Portugal Hard Rock Stadium, Miami"),
        FootballMatch("DR Congo", "Uzbekistan", "", "2026-06-27T23:30:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV DR Congo Uzbekistan Mercedes-Benz Stadium, Atlanta"),
        FootballMatch("Algeria", "Austria", "", "2026-06-28T02:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Algeria Austria GEHA Field at Arrowhead Stadium, Kansas City"),
        FootballMatch("Jordan", "Argentina", "", "2026-06-28T02:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV Jordan Argentina AT&T Stadium, Dallas"),
        FootballMatch("2A", "2B", "", "2026-06-28T19:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV 2A 2B SoFi Stadium, Los Angeles"),
        FootballMatch("1C", "2F", "", "2026-06-29T17:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV 1C 2F NRG Stadium, Houston"),
        FootballMatch("1E", "3A/B/C/D/F", "", "2026-06-29T20:30:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV 1E 3A/B/C/D/F Gillette Stadium, Boston"),
        FootballMatch("1F", "2C", "", "2026-06-30T01:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV 1F 2C Estadio BBVA, Monterrey"),
        FootballMatch("2E", "2I", "", "2026-06-30T17:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV 2E 2I AT&T Stadium, Dallas"),
        FootballMatch("1I", "3C/D/F/G/H", "", "2026-06-30T21:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV 1I 3C/D/F/G/H MetLife Stadium, New York/New Jersey"),
        FootballMatch("1A", "3C/E/F/H/I", "", "2026-07-01T01:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV 1A 3C/E/F/H/I Estadio Azteca, Mexico City"),
        FootballMatch("1L", "3E/H/I/J/K", "", "2026-07-01T16:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV 1L 3E/H/I/J/K Mercedes-Benz Stadium, Atlanta"),
        FootballMatch("1G", "3A/E/H/I/J", "", "2026-07-01T20:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV 1G 3A/E/H/I/J Lumen Field, Seattle"),
        FootballMatch("1D", "3B/E/F/I/J", "", "2026-07-02T00:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV 1D 3B/E/F/I/J Levi&#x27;s Stadium, San Francisco Bay Area"),
        FootballMatch("1H", "2J", "", "2026-07-02T19:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV 1H 2J SoFi Stadium, Los Angeles"),
        FootballMatch("2K", "2L", "", "2026-07-02T23:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV 2K 2L BMO Field, Toronto"),
        FootballMatch("1B", "3E/F/G/I/J", "", "2026-07-03T03:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV 1B 3E/F/G/I/J BC Place, Vancouver"),
        FootballMatch("2D", "2G", "", "2026-07-03T18:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV 2D 2G AT&T Stadium, Dallas"),
        FootballMatch("1J", "2H", "", "2026-07-03T22:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV 1J 2H Hard Rock Stadium, Miami"),
        FootballMatch("1K", "3D/E/I/J/L", "", "2026-07-04T01:30:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV 1K 3D/E/I/J/L GEHA Field at Arrowhead Stadium, Kansas City"),
        FootballMatch("W73", "W75", "", "2026-07-04T17:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV W73 W75 NRG Stadium, Houston"),
        FootballMatch("W74", "W77", "", "2026-07-04T21:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV W74 W77 Lincoln Financial Field, Philadelphia"),
        FootballMatch("W76", "W78", "", "2026-07-05T20:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV W76 W78 MetLife Stadium, New York/New Jersey"),
        FootballMatch("W79", "W80", "", "2026-07-06T00:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV W79 W80 Estadio Azteca, Mexico City"),
        FootballMatch("W83", "W84", "", "2026-07-06T19:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV W83 W84 AT&T Stadium, Dallas"),
        FootballMatch("W81", "W82", "", "2026-07-07T00:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV W81 W82 Lumen Field, Seattle"),
        FootballMatch("W86", "W88", "", "2026-07-07T16:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV W86 W88 Mercedes-Benz Stadium, Atlanta"),
        FootballMatch("W85", "W87", "", "2026-07-07T20:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV W85 W87 BC Place, Vancouver"),
        FootballMatch("W89", "W90", "", "2026-07-09T20:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV W89 W90 Gillette Stadium, Boston"),
        FootballMatch("W93", "W94", "", "2026-07-10T19:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV W93 W94 SoFi Stadium, Los Angeles"),
        FootballMatch("W91", "W92", "", "2026-07-11T21:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV W91 W92 Hard Rock Stadium, Miami"),
        FootballMatch("W95", "W96", "", "2026-07-12T01:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV W95 W96 GEHA Field at Arrowhead Stadium, Kansas City"),
        FootballMatch("W97", "W98", "", "2026-07-14T19:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV W97 W98 AT&T Stadium, Dallas"),
        FootballMatch("W99", "W100", "", "2026-07-15T19:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV W99 W100 Mercedes-Benz Stadium, Atlanta"),
        FootballMatch("L101", "L102", "", "2026-07-18T21:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV L101 L102 Hard Rock Stadium, Miami"),
        FootballMatch("W101", "W102", "", "2026-07-19T19:00:00Z", "FIFA World Cup", "BBC / ITV, FOX / FS1 / Telemundo, TSN / CTV", "FIFA World Cup World Cup FIFA WC WC 2026 World Cup 2026 BBC ITV STV FOX FS1 Telemundo TSN CTV W101 W102 MetLife Stadium, New York/New Jersey")
    )

    /**
     * Setup order matters here. mainContent must be in the view tree before setContentView, and
     * every findViewById lookup below must come after it. The splash timing is driven by two
     * delayed tasks on the main looper, posted at 1.8 s and 3.3 s.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Built in code rather than inflated, so the splash can be stacked over either home
        // layout.
        rootFrame = FrameLayout(this)
        // The TV branch builds the whole screen in code. The inflated branch must define the same
        // ids, because bindHomeButtons, updateHomeFooter and the card renderers look them up
        // without checking for absence.
        mainContent = if (TvUi.isTvDevice(this)) {
            createTvHomeLayout()
        } else {
            // attachToRoot is false, so the view only takes its layout params from rootFrame; the
            // explicit addView below attaches it.
            layoutInflater.inflate(R.layout.activity_main, rootFrame, false)
        }
        // Kept hidden behind the splash until the 3.3 s task runs. onResume skips its refresh work
        // while the content is not VISIBLE.
        mainContent.visibility = View.GONE
        rootFrame.addView(mainContent)

        // Added after mainContent, so it is drawn on top of the home screen.
        splashOverlay = createSplashOverlay()
        rootFrame.addView(splashOverlay)

        setContentView(rootFrame)
        // Must run after setContentView, because findViewById searches the content view just set.
        mainMenuRoot = findViewById(R.id.mainMenuRoot)
        Log.d(TAG, "Home created mode=${TvUi.deviceModeLabel(this)}")

        // Buttons are bound before any content is shown, so each one already has its click and
        // focus handlers when the splash is removed.
        bindHomeButtons()
        updateRemoteToolsPanel()
        // Throttled by lastRemoteFavouritesRefreshAt; the first call after launch always starts a
        // background refresh.
        refreshRemoteFavouritesQuietly()
        // Draws cards from the built-in list at once and also starts the one-time feed fetch. When
        // the fetch returns with data, the cards are redrawn.
        renderFootballMatchCards()

        // Fills the recent items container now, while it is still hidden, so it is already
        // populated when the splash goes away.
        renderRecentlyWatched()

        // Splash sequence: show the icon stage, then reveal the home screen.
        Handler(Looper.getMainLooper()).postDelayed({
            // At 1.8 s the splash switches from blank text to the app name and icon. At 3.3 s the
            // next task removes the splash, 1.5 s after this stage.
            showAppIconStage()
        }, 1800)

        // This second task does the reveal, so the first onResume, which runs before 3.3 s, finds
        // mainContent GONE and skips its refresh block.
        Handler(Looper.getMainLooper()).postDelayed({
            // Hiding the splash and showing the content together avoids a frame where neither
            // layer is visible.
            splashOverlay.visibility = View.GONE
            mainContent.visibility = View.VISIBLE
            // The footer and status line are filled only now, after the activation state has been
            // read from preferences.
            updateHomeFooter()
            // A silent check: only the status text and the update button change, and no dialog or
            // toast appears.
            checkForUpdates(showNoUpdateMessage = false)
            // Gives D-pad users a starting point on the first menu button.
            TvUi.requestInitialFocus(findViewById(R.id.btnLive))

            // Activation gates the rest of the startup. Without it the user gets the blocking
            // dialog; with it the stored account is refreshed in the background.
            if (!ActivationManager.isActivated(this)) {
                showActivationDialog()
            } else {
                // Silent refresh: a plain failure shows nothing, but a locked result still saves
                // that state and opens the activation dialog.
                refreshAccount(showToast = false)
            }
        }, 3300)
    }

    /**
     * Re-syncs the home screen each time the user returns, for example after activating, changing
     * settings or watching something.
     */
    override fun onResume() {
        super.onResume()
        // The isInitialized check covers a resume before onCreate assigned the field. The
        // visibility test skips the first resume, which happens while the splash is still up.
        if (::mainContent.isInitialized && mainContent.visibility == View.VISIBLE) {
            updateHomeFooter()
            renderRecentlyWatched()
            // While lastUpdateCheckAt stays 0, this test always passes.
            if (System.currentTimeMillis() - lastUpdateCheckAt > UPDATE_BUTTON_REFRESH_MS) {
                // Re-checks at most once an hour after a successful check. A failed check never
                // sets lastUpdateCheckAt, so the next resume checks again.
                checkForUpdates(showNoUpdateMessage = false)
            }
            // Rebuilds the QR targets in case the activation code changed elsewhere. bindRemoteQr
            // skips the image reload when a target is unchanged.
            updateRemoteToolsPanel()
            refreshRemoteFavouritesQuietly()
            // Focus can sit outside the home tree after another activity closes, so this puts it
            // back on a home button on TV.
            recoverTvHomeFocusIfNeeded()
        }
    }

    /**
     * Builds the TV home screen in code: a fixed-width left column with brand, menu, remote tools
     * and footer, and a weighted right panel with fixture cards and recent items. The view ids
     * match those used for the inflated layout, so the rest of the class works with either.
     */
    private fun createTvHomeLayout(): View {
        val scroll = ScrollView(this).apply {
            // Gets the same id as the inflated layout's scroll root, so the findViewById in
            // onCreate resolves to this ScrollView.
            id = R.id.mainMenuRoot
            setBackgroundColor(Color.parseColor("#020402"))
            // Stretches the content to at least the viewport height when it is shorter than the
            // screen.
            isFillViewport = true
            // Lets content scroll through the padding area instead of being cut off at the padding
            // edge.
            clipToPadding = false
            setPadding(dp(56), dp(42), dp(56), dp(34))
        }

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.TOP
            // Stops the row from aligning its two columns on a text baseline, so both columns
            // start at the top.
            isBaselineAligned = false
        }

        val leftColumn = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, dp(28), 0)
        }

        val brand = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        brand.addView(ImageView(this).apply {
            id = R.id.homeLogoImage
            setImageResource(R.drawable.dalbenex_icon)
            adjustViewBounds = true
            contentDescription = "MAC Player"
        }, LinearLayout.LayoutParams(dp(150), dp(150)))
        brand.addView(TextView(this).apply {
            // Filled by updateHomeFooter with nickname and code lines, and hidden there when both
            // are blank.
            id = R.id.homeIdentityLine
            gravity = Gravity.CENTER
            textSize = 17f
            setTextColor(Color.parseColor("#DFFFE8"))
            setTypeface(typeface, Typeface.BOLD)
        }, topMarginWrap(6))
        brand.addView(TextView(this).apply {
            // Shared status line. Update checks, downloads and the footer all write to it, most of
            // them through runCatching in case the id is missing.
            id = R.id.statusText
            text = "Ready"
            gravity = Gravity.CENTER
            textSize = 22f
            setTextColor(Color.parseColor("#2ED46F"))
            setTypeface(typeface, Typeface.BOLD)
            setShadowLayer(12f, 0f, 0f, Color.parseColor("#2ED46F"))
        }, topMarginWrap(8))
        leftColumn.addView(brand, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val menuGrid = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(10), 0, 0)
        }
        // Menu rows hold two equal-width buttons each. About is added on its own line below them
        // and keeps the full-width params from makeTvMenuButton.
        menuGrid.addView(makeTvMenuRow(
            makeTvMenuButton(R.id.btnLive, "Live TV"),
            makeTvMenuButton(R.id.favoritesButton, "Live TV Favorites")
        ))
        menuGrid.addView(makeTvMenuRow(
            makeTvMenuButton(R.id.btnMovies, "Movies"),
            makeTvMenuButton(R.id.movieFavoritesButton, "Movie Favorites")
        ))
        menuGrid.addView(makeTvMenuRow(
            makeTvMenuButton(R.id.btnSeries, "Series"),
            makeTvMenuButton(R.id.seriesFavoritesButton, "Series Favorites")
        ))
        menuGrid.addView(makeTvMenuRow(
            makeTvMenuButton(R.id.settingsButton, "Settings"),
            makeTvMenuButton(R.id.reloadButton, "Reload Playlist")
        ))
        menuGrid.addView(makeTvMenuRow(
            makeTvMenuButton(R.id.updateButton, currentVersionButtonText()),
            makeTvMenuButton(R.id.refreshAccountButton, "Refresh Account")
        ))
        menuGrid.addView(makeTvMenuButton(R.id.aboutButton, "About"))
        leftColumn.addView(menuGrid, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The code-driven QR panel. Its images are filled later by updateRemoteToolsPanel, not
        // here.
        leftColumn.addView(createRemoteToolsPanel(isTv = true), topMarginWrap(12))
        leftColumn.addView(createTvPlaylistFooter(), topMarginWrap(12))

        // Right-hand panel. The stroke-only GradientDrawable draws an outline with a transparent
        // fill.
        val feedPanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(36), 0, 0, 0)
            background = GradientDrawable().apply {
                setStroke(dp(3), Color.parseColor("#4026343D"))
                setColor(Color.TRANSPARENT)
            }
        }

        val feedHeader = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM
        }
        feedHeader.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply {
                text = "FIFA WORLD CUP"
                textSize = 40f
                setTextColor(Color.WHITE)
                setTypeface(typeface, Typeface.BOLD)
            })
            addView(TextView(context).apply {
                text = "Upcoming televised fixtures"
                textSize = 20f
                setTextColor(Color.parseColor("#9FB3A7"))
            })
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        feedPanel.addView(feedHeader, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        feedPanel.addView(LinearLayout(this).apply {
            // Empty container that renderFootballMatchCards clears and refills.
            id = R.id.eplCardsContainer
            orientation = LinearLayout.VERTICAL
        }, topMarginWrap(18))
        feedPanel.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(8), 0, 0)
            addView(TextView(context).apply {
                text = "Recently Watched"
                textSize = 24f
                setTextColor(Color.WHITE)
                setTypeface(typeface, Typeface.BOLD)
            })
            addView(LinearLayout(context).apply {
                // Empty container that renderRecentlyWatched clears and refills on each create and
                // resume.
                id = R.id.recentItemsContainer
                orientation = LinearLayout.VERTICAL
            }, topMarginWrap(8))
        }, topMarginWrap(18))

        // The left column is fixed at 430 dp; the feed panel gets the rest of the width through
        // weight 1 with a width of 0.
        layout.addView(leftColumn, LinearLayout.LayoutParams(dp(430), ViewGroup.LayoutParams.WRAP_CONTENT))
        layout.addView(feedPanel, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        scroll.addView(layout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return scroll
    }

    /**
     * Each button gets width 0 and weight 1, so the two split the row evenly. The 5 dp inner
     * margins on each add up to a 10 dp gap. These params replace the ones makeTvMenuButton set.
     */
    private fun makeTvMenuRow(left: Button, right: Button): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(left, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
                setMargins(0, 0, dp(5), 0)
            })
            addView(right, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
                setMargins(dp(5), 0, 0, 0)
            })
            // The row carries its own 64 dp height and vertical margins, because menuGrid.addView
            // adds it without explicit params.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64)).apply {
                setMargins(0, dp(5), 0, dp(5))
            }
        }
    }

    /**
     * Label length sets the text size. For example, "Live TV Favorites" has 17 characters and gets
     * 20 sp, while "Movies" gets 22 sp.
     */
    private fun makeTvMenuButton(id: Int, textValue: String): Button {
        return Button(this).apply {
            this.id = id
            text = textValue
            textSize = if (textValue.length > 13) 20f else 22f
            setTextColor(Color.parseColor("#EDF8F1"))
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            background = getDrawable(R.drawable.matrix_button_3d)
            stateListAnimator = AnimatorInflater.loadStateListAnimator(context, R.animator.button_3d_press)
            setPadding(dp(22), 0, dp(22), 0)
            // The focus listener set later by bindHomeSafeFocus in bindHomeButtons is installed
            // after this call.
            TvUi.bindFocusableItem(this)
            // These params take effect only when the button is added without params, which here is
            // the About button.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64)).apply {
                setMargins(0, dp(5), 0, dp(5))
            }
        }
    }

    /**
     * Holds placeholder texts that updateHomeFooter replaces once the home screen is shown. The
     * licence line starts empty and stays hidden until a payment label exists.
     */
    private fun createTvPlaylistFooter(): LinearLayout {
        return LinearLayout(this).apply {
            id = R.id.playlistFooter
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(14), dp(16), dp(14))
            background = GradientDrawable().apply {
                cornerRadius = dp(8).toFloat()
                setColor(Color.parseColor("#07130D"))
                setStroke(dp(1), Color.parseColor("#26343D"))
            }
            addView(makeFooterLine(R.id.playlistExpiryLine, "Playlist: checking expiry...", "#DDF7E7", true, 15f))
            addView(makeFooterLine(R.id.playlistHealthLine, "Playlist checker: checking...", "#2ED46F", false, 14f))
            addView(makeFooterLine(R.id.licenceActivationLine, "", "#6DFF95", true, 14f))
            addView(makeFooterLine(R.id.appVersionLine, "MAC Player v${currentAppVersionName()}", "#AEBBB3", false, 13f))
            addView(makeFooterLine(
                R.id.disclaimerLine,
                "MAC Player does not provide channels, streams, playlists, or subscriptions. Users must supply their own playlist.",
                "#AEBBB3",
                false,
                12f
            ))
        }
    }

    /**
     * Color.parseColor throws IllegalArgumentException on a malformed colour string, so callers
     * must pass valid hex values.
     */
    private fun makeFooterLine(id: Int, value: String, color: String, bold: Boolean, size: Float): TextView {
        return TextView(this).apply {
            this.id = id
            text = value
            setTextColor(Color.parseColor(color))
            textSize = size
            includeFontPadding = true
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }
    }

    /**
     * Lays out three columns with weights 1, 1.15 and 1, so the middle text gets 1.15/3.15, about
     * 36.5% of the width. The QR images stay empty until updateRemoteToolsPanel binds them.
     */
    private fun createRemoteToolsPanel(isTv: Boolean): LinearLayout {
        return LinearLayout(this).apply {
            id = R.id.remoteToolsPanel
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(dp(12), dp(12), dp(12), dp(12))
            background = getDrawable(R.drawable.matrix_list_item_3d)
            addView(createRemoteQrColumn("Playlist", R.id.playlistQrImage, isTv), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(TextView(this@MainActivity).apply {
                // Initial text only; updateRemoteToolsPanel rewrites it with the activation code.
                id = R.id.remoteToolsText
                gravity = Gravity.CENTER
                text = "Scan with phone"
                setTextColor(Color.WHITE)
                textSize = if (isTv) 16f else 15f
                setTypeface(typeface, Typeface.BOLD)
                includeFontPadding = true
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.15f))
            addView(createRemoteQrColumn("Favourites", R.id.favouritesQrImage, isTv), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    /**
     * Puts a label above a square image: 126 dp on TV, 104 dp elsewhere. The white background plus
     * 4 dp padding frames whatever image Picasso loads.
     */
    private fun createRemoteQrColumn(label: String, imageId: Int, isTv: Boolean): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(TextView(this@MainActivity).apply {
                text = label
                gravity = Gravity.CENTER
                setTextColor(Color.parseColor("#DFFFE8"))
                textSize = if (isTv) 15f else 13f
                setTypeface(typeface, Typeface.BOLD)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(ImageView(this@MainActivity).apply {
                id = imageId
                setBackgroundColor(Color.WHITE)
                setPadding(dp(4), dp(4), dp(4), dp(4))
                // The QR images are not D-pad targets, so collectHomeFocusTargets never visits
                // them even though bindRemoteQr gives them click listeners.
                isFocusable = false
                adjustViewBounds = true
            }, LinearLayout.LayoutParams(if (isTv) dp(126) else dp(104), if (isTv) dp(126) else dp(104)).apply {
                setMargins(0, dp(6), 0, 0)
            })
        }
    }

    /**
     * Derives both phone page links from the current activation code and rebinds the QR images. It
     * runs on create and on every visible resume, so a changed code is picked up on return.
     */
    private fun updateRemoteToolsPanel() {
        val code = ActivationManager.activationCode(this)
        val playlistTarget = remotePlaylistUrl(code)
        val favouritesTarget = remoteFavouritesUrl(code)
        // If the current layout has no remoteToolsText view, the assignment throws on the null
        // result and the empty catch ignores it.
        try {
            findViewById<TextView>(R.id.remoteToolsText).text =
                "Scan with phone\n$code\nPlaylist  |  Favourites"
        } catch (e: Throwable) {
        }
        bindRemoteQr(R.id.playlistQrImage, playlistTarget, "Update playlist")
        bindRemoteQr(R.id.favouritesQrImage, favouritesTarget, "Choose favourites")
    }

    /**
     * Each call sets the description and click target. The tag holds the last link loaded, so
     * repeated calls with the same link do not reload the image, while a new code triggers a fresh
     * Picasso load.
     */
    private fun bindRemoteQr(imageId: Int, targetUrl: String, label: String) {
        // Returns quietly when the image id is not in the current layout.
        val image = runCatching { findViewById<ImageView>(imageId) }.getOrNull() ?: return
        image.contentDescription = "$label QR code"
        image.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)))
        }
        // tag is Any?, so == compares with equals; a null tag on the first call never matches and
        // the image loads.
        if (image.tag == targetUrl) return
        image.tag = targetUrl
        // Picasso loads the generated QR image asynchronously into the view; the request goes to a
        // public QR image service built by remoteQrUrl.
        Picasso.get().load(remoteQrUrl(targetUrl)).into(image)
    }
    /**
     * The code is form-encoded, so characters such as '&' or spaces cannot break the query string.
     */
    private fun remotePlaylistUrl(code: String): String {
        return "$REMOTE_ACTIVATE_URL?code=${urlEncode(code)}"
    }

    private fun remoteFavouritesUrl(code: String): String {
        return "$REMOTE_FAVOURITES_URL?code=${urlEncode(code)}"
    }

    /**
     * The whole target link is encoded into the data parameter. The service is asked for a 220 by
     * 220 image with a margin of 8, which the ImageView then scales to its own size.
     */
    private fun remoteQrUrl(targetUrl: String): String {
        return "https://api.qrserver.com/v1/create-qr-code/?size=220x220&margin=8&data=${urlEncode(targetUrl)}"
    }

    /**
     * Form encoding: a space becomes '+', '&' becomes %26 and '?' becomes %3F.
     */
    private fun urlEncode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Rate-limited background sync. With a refresh started at t=0, a call at 30 s returns at once
     * and a call at 61 s starts a new one. Errors are logged by class name only and never shown.
     */
    private fun refreshRemoteFavouritesQuietly() {
        val now = System.currentTimeMillis()
        if (now - lastRemoteFavouritesRefreshAt < REMOTE_FAVOURITES_REFRESH_INTERVAL_MS) return
        lastRemoteFavouritesRefreshAt = now

        thread {
            runCatching {
                // Runs off the main thread with the activity as context; whatever it stores is
                // read later by other screens, not by this method.
                RemoteFavouritesManager.refreshFromRemote(this)
            }.onFailure { error ->
                Log.d(TAG, "Remote favourites refresh skipped: ${error.javaClass.simpleName}")
            }
        }
    }

    /**
     * Wires every home button. Content buttons go through ensureActivated, Settings goes through
     * the parental PIN, and the favourites variants pass "open_favourites" to the same activities
     * as their plain buttons.
     */
    private fun bindHomeButtons() {
        findViewById<Button>(R.id.btnLive).apply {
            bindHomeSafeFocus(this)
            setOnClickListener {
                Log.d(TAG, "Menu action: Live TV")
                ensureActivated { startActivity(Intent(this@MainActivity, LiveChannelsActivity::class.java)) }
            }
        }
        findViewById<Button>(R.id.favoritesButton).apply {
            bindHomeSafeFocus(this)
            setOnClickListener {
                Log.d(TAG, "Menu action: Live TV Favorites")
                ensureActivated {
                    startActivity(Intent(this@MainActivity, LiveChannelsActivity::class.java).apply {
                        // The extra key must match the key the target activity reads for this
                        // flag.
                        putExtra("open_favourites", true)
                    })
                }
            }
        }
        findViewById<Button>(R.id.btnMovies).apply {
            bindHomeSafeFocus(this)
            setOnClickListener {
                Log.d(TAG, "Menu action: Movies")
                ensureActivated { startActivity(Intent(this@MainActivity, MoviesActivity::class.java)) }
            }
        }
        findViewById<Button>(R.id.movieFavoritesButton).apply {
            bindHomeSafeFocus(this)
            setOnClickListener {
                Log.d(TAG, "Menu action: Movie Favorites")
                ensureActivated {
                    startActivity(Intent(this@MainActivity, MoviesActivity::class.java).apply {
                        putExtra("open_favourites", true)
                    })
                }
            }
        }
        findViewById<Button>(R.id.btnSeries).apply {
            bindHomeSafeFocus(this)
            setOnClickListener {
                Log.d(TAG, "Menu action: Series")
                ensureActivated { startActivity(Intent(this@MainActivity, SeriesActivity::class.java)) }
            }
        }
        findViewById<Button>(R.id.seriesFavoritesButton).apply {
            bindHomeSafeFocus(this)
            setOnClickListener {
                Log.d(TAG, "Menu action: Series Favorites")
                ensureActivated {
                    startActivity(Intent(this@MainActivity, SeriesActivity::class.java).apply {
                        putExtra("open_favourites", true)
                    })
                }
            }
        }
        findViewById<Button>(R.id.settingsButton).apply {
            bindHomeSafeFocus(this)
            setOnClickListener {
                Log.d(TAG, "Menu action: Settings")
                // Settings is not gated by activation, only by the PIN callback.
                ParentalControls.requirePin(this@MainActivity) {
                    startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
                }
            }
        }
        // Does no playlist work itself; it only refreshes the footer and tells the user when
        // reloading happens.
        findViewById<Button>(R.id.reloadButton).apply {
            bindHomeSafeFocus(this)
            setOnClickListener {
                updateHomeFooter()
                Toast.makeText(this@MainActivity, "Playlist will reload when you open a section.", Toast.LENGTH_SHORT).show()
            }
        }


        // If a newer build is already cached, the dialog opens without a network call. Otherwise a
        // visible check runs, which shows its result either way.
        findViewById<Button>(R.id.updateButton).apply {
            bindHomeSafeFocus(this)
            setOnClickListener {
                Log.d(TAG, "Menu action: Update")
                val update = cachedAndroidUpdate
                if (isUpdateAvailable(update)) {
                    // Not null here, because isUpdateAvailable returns false for null.
                    showUpdateAvailableDialog(update!!)
                } else {
                    checkForUpdates(showNoUpdateMessage = true)
                }
            }
        }

        findViewById<Button>(R.id.refreshAccountButton).apply {
            bindHomeSafeFocus(this)
            setOnClickListener {
                Log.d(TAG, "Menu action: Refresh Account")
                // Unlike the silent startup refresh, this shows toasts for progress, success and
                // failure.
                refreshAccount()
            }
        }
        findViewById<Button>(R.id.aboutButton).apply {
            bindHomeSafeFocus(this)
            setOnClickListener {
                Log.d(TAG, "Menu action: About")
                showAbout()
            }
        }
    }

    /**
     * Fetches the update feed on a background thread. With showNoUpdateMessage true (a user press)
     * it shows progress, an up-to-date dialog, an update dialog or an error toast; with false it
     * changes only the button and, when newer, the status line.
     */
    private fun checkForUpdates(showNoUpdateMessage: Boolean = true) {
        // A second call while one is running returns at once; only the user-triggered form
        // mentions it.
        if (updateCheckInProgress) {
            if (showNoUpdateMessage) Toast.makeText(this, "Already checking for updates...", Toast.LENGTH_SHORT).show()
            return
        }

        // Set on the main thread before the thread starts, so a quick second press sees it.
        updateCheckInProgress = true
        if (showNoUpdateMessage) {
            Toast.makeText(this, "Checking for updates...", Toast.LENGTH_SHORT).show()
            runCatching { findViewById<TextView>(R.id.statusText).text = "Checking for updates..." }
        }

        thread {
            try {
                val update = fetchAndroidUpdate()
                runOnUiThread {
                    // Flags and cache are changed inside runOnUiThread, so they are never touched
                    // from the worker thread.
                    updateCheckInProgress = false
                    cachedAndroidUpdate = update
                    lastUpdateCheckAt = System.currentTimeMillis()
                    // Refreshes the button from the new cache before any dialog appears.
                    updateUpdateButtonState()

                    val current = currentAppVersionCode()
                    val currentName = currentAppVersionName()
                    // Compares integer version codes. A feed code one above the installed one
                    // counts as newer; a feed with no version_code parses as 0 and never does.
                    if (update.versionCode > current) {
                        // Even a silent check announces an available update on the status line.
                        runCatching { findViewById<TextView>(R.id.statusText).text = "Update available: ${update.versionName}" }
                        if (showNoUpdateMessage) {
                            // Silent checks only change the button label; the dialog opens later
                            // when the user presses it.
                            showUpdateAvailableDialog(update)
                        }
                    } else if (showNoUpdateMessage) {
                        val message = "MAC Player is up to date. v$currentName"
                        runCatching { findViewById<TextView>(R.id.statusText).text = message }
                        AlertDialog.Builder(this)
                            .setTitle("Up to date")
                            .setMessage(message)
                            .setPositiveButton("OK", null)
                            .show()
                    }
                }
            } catch (error: Exception) {
                Log.w(TAG, "Update check failed: ${error.javaClass.simpleName}: ${TvUi.safeLogText(error.message ?: "")}")
                runOnUiThread {
                    // The flag is cleared but lastUpdateCheckAt is not, so onResume keeps retrying
                    // until a check succeeds.
                    updateCheckInProgress = false
                    updateUpdateButtonState()
                    if (showNoUpdateMessage) {
                        val message = "Could not check for updates: ${error.message ?: error.javaClass.simpleName}"
                        runCatching { findViewById<TextView>(R.id.statusText).text = message }
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * Blank release notes fall back to a generic line. Choosing download goes straight to
     * downloadAndInstallUpdate with this exact AppUpdate.
     */
    private fun showUpdateAvailableDialog(update: AppUpdate) {
        AlertDialog.Builder(this)
            .setTitle("Update available")
            .setMessage("MAC Player ${update.versionName} is available.\n\n${update.notes.ifBlank { "Download and install the latest Android / Firestick build." }}")
            .setPositiveButton("Download & Install") { _, _ -> downloadAndInstallUpdate(update) }
            .setNegativeButton("Later", null)
            .show()
    }

    /**
     * Must run off the main thread. It throws on a non-2xx status, on a body that is not JSON
     * (from the JSONObject constructor), or when the "android" object is absent; missing fields
     * inside it fall back to blank strings or 0.
     */
    private fun fetchAndroidUpdate(): AppUpdate {
        // The timestamp query parameter keeps caches from serving a stale feed.
        val connection = (URL("${UPDATE_FEED_URL}?v=${System.currentTimeMillis()}").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // Connect and read each time out after 12 s; the resulting exception reaches
            // checkForUpdates' catch.
            connectTimeout = 12000
            readTimeout = 12000
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "MAC Player Android/${currentAppVersionName()}")
        }
        try {
            val code = connection.responseCode
            Log.d(TAG, "Update feed HTTP $code")
            if (code !in 200..299) throw RuntimeException("HTTP $code")
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            // optJSONObject returns null when the key is missing or not an object, which becomes
            // the thrown error.
            val android = JSONObject(body).optJSONObject("android") ?: throw RuntimeException("Android update data missing")
            return AppUpdate(
                versionName = android.optString("version_name", ""),
                versionCode = android.optInt("version_code", 0),
                downloadUrl = android.optString("download_url", ""),
                notes = android.optString("notes", "")
            )
        } finally {
            // Runs on both success and throw, releasing the connection.
            connection.disconnect()
        }
    }

    /**
     * Re-uses a previous download for the same version name if it is larger than 500 000 bytes, so
     * a second press opens the installer without downloading again. Otherwise it downloads in the
     * background and opens the installer on the main thread.
     */
    private fun downloadAndInstallUpdate(update: AppUpdate) {
        val downloadUrl = update.downloadUrl
        // Without a link there is nothing to fetch, so the user is told and nothing else happens.
        if (downloadUrl.isBlank()) {
            Toast.makeText(this, "Update download link is unavailable.", Toast.LENGTH_LONG).show()
            return
        }
        val apkFile = updateApkFile(update)
        // Same size floor as downloadFile, so only a file that passed that check, or one of
        // similar size, is re-used.
        if (apkFile.exists() && apkFile.length() > 500_000L) {
            openUpdateApk(apkFile)
            return
        }
        Toast.makeText(this, "Downloading MAC Player ${update.versionName}...", Toast.LENGTH_SHORT).show()
        runCatching { findViewById<TextView>(R.id.statusText).text = "Downloading update..." }
        thread {
            try {
                downloadFile(downloadUrl, apkFile)
                runOnUiThread {
                    runCatching { findViewById<TextView>(R.id.statusText).text = "Update downloaded. Opening installer..." }
                    // Must run on the main thread because it may show a dialog or start an
                    // activity.
                    openUpdateApk(apkFile)
                }
            } catch (error: Exception) {
                Log.w(TAG, "Update download failed: ${error.javaClass.simpleName}: ${TvUi.safeLogText(error.message ?: "")}")
                runOnUiThread {
                    val message = "Update download failed: ${error.message ?: error.javaClass.simpleName}"
                    runCatching { findViewById<TextView>(R.id.statusText).text = message }
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Characters outside letters, digits, '.', '_' and '-' become '_'. For example, "beta build/2"
     * becomes "beta_build_2", and a blank name becomes "latest". The app-specific external
     * downloads folder is used, or internal filesDir when that is null.
     */
    private fun updateApkFile(update: AppUpdate): File {
        val safeVersion = update.versionName.ifBlank { "latest" }.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val baseDirectory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: filesDir
        return File(baseDirectory, "MACPlayer-$safeVersion.apk")
    }

    /**
     * Writes to a ".download" side file first, so the final APK is only replaced after a complete
     * download above the size floor. The 60 s read timeout applies to each read, not to the whole
     * transfer.
     */
    private fun downloadFile(downloadUrl: String, apkFile: File) {
        val connection = URL(downloadUrl).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 20_000
        connection.readTimeout = 60_000
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("Accept", "application/vnd.android.package-archive, application/octet-stream, */*")
        connection.setRequestProperty("User-Agent", "MAC Player Android/${currentAppVersionName()}")
        try {
            val code = connection.responseCode
            Log.d(TAG, "Update APK download HTTP $code")
            if (code !in 200..299) throw RuntimeException("HTTP $code")
            // Creates the folder on the first download; parentFile is null only for a bare file
            // name, which updateApkFile never produces.
            apkFile.parentFile?.mkdirs()
            val tempFile = File(apkFile.parentFile, "${apkFile.name}.download")
            connection.inputStream.use { input ->
                tempFile.outputStream().use { output -> input.copyTo(output) }
            }
            // A response under 500 000 bytes, such as an error page served with 200, is deleted
            // and reported as an error.
            if (tempFile.length() < 500_000L) {
                tempFile.delete()
                throw RuntimeException("Downloaded file is too small")
            }
            // The old APK is removed first so the rename has no existing target to collide with.
            if (apkFile.exists()) apkFile.delete()
            // renameTo can fail, for example across file systems; the copy-then-delete fallback
            // still leaves the full file at the final path.
            if (!tempFile.renameTo(apkFile)) {
                tempFile.copyTo(apkFile, overwrite = true)
                tempFile.delete()
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Opens the system installer for a downloaded APK. From Android 8 the app must be allowed to
     * install packages; without that the user is sent to settings and has to press the update
     * button again afterwards.
     */
    private fun openUpdateApk(apkFile: File) {
        if (!apkFile.exists() || apkFile.length() == 0L) {
            Toast.makeText(this, "Downloaded update file is missing.", Toast.LENGTH_LONG).show()
            return
        }
        // canRequestPackageInstalls only exists from API 26, hence the version check before
        // calling it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(this)
                .setTitle("Allow update installs")
                .setMessage("Android needs permission for MAC Player to open its downloaded update. Turn on Allow from this source, then press Update Available again.")
                .setPositiveButton("Open Settings") { _, _ ->
                    try {
                        // Opens this app's own install-sources screen; if no activity handles that
                        // intent, the catch falls back to general security settings.
                        startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
                    } catch (_: Exception) {
                        startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
                    }
                }
                .setNegativeButton("Later", null)
                .show()
            // Stops here, so the installer is not started without permission.
            return
        }
        try {
            // The authority must match a FileProvider declared for this package. getUriForFile
            // throws IllegalArgumentException when the file's folder is not in the provider's
            // configured paths, which the catch below reports.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", apkFile)
            val installIntent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(installIntent)
        } catch (error: Exception) {
            Log.w(TAG, "Open update APK failed: ${error.javaClass.simpleName}: ${TvUi.safeLogText(error.message ?: "")}")
            Toast.makeText(this, "Could not open Android installer.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Re-labels the update button from cachedAndroidUpdate, and does nothing when the button is
     * not in the layout.
     */
    private fun updateUpdateButtonState() {
        val button = runCatching { findViewById<Button>(R.id.updateButton) }.getOrNull() ?: return
        if (isUpdateAvailable(cachedAndroidUpdate)) {
            button.text = "Update Available"
            button.setTextColor(Color.parseColor("#2ED46F"))
        } else {
            button.text = currentVersionButtonText()
            button.setTextColor(Color.parseColor("#2ED46F"))
        }
    }

    /**
     * Null means no successful check yet, which counts as no update.
     */
    private fun isUpdateAvailable(update: AppUpdate?): Boolean {
        if (update == null) return false
        return update.versionCode > currentAppVersionCode()
    }

    private fun currentVersionButtonText(): String {
        return "v${currentAppVersionName()}"
    }

    /**
     * From API 28 the long version code is narrowed with toInt, which drops its upper 32 bits. Any
     * failure returns 0, and with 0 any feed version code above 0 counts as newer.
     */
    private fun currentAppVersionCode(): Int {
        return try {
            val info = packageManager.getPackageInfo(packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt() else @Suppress("DEPRECATION") info.versionCode
        } catch (_: Exception) {
            0
        }
    }

    /**
     * A null or blank version name becomes "unknown", which then appears in the button, footer and
     * request headers.
     */
    private fun currentAppVersionName(): String {
        return try {
            packageManager.getPackageInfo(packageName, 0).versionName.orEmpty().ifBlank { "unknown" }
        } catch (_: Exception) {
            "unknown"
        }
    }

    /**
     * On TV a focused view rises to 14 dp of elevation and drops to 4 dp when focus leaves; other
     * devices use TvUi.applyFocusState. Every gain of focus scrolls the view into the visible
     * band. On TV the D-pad keys are taken over by findNearestHomeFocusTarget.
     */
    private fun bindHomeSafeFocus(view: View) {
        view.setOnFocusChangeListener { v, hasFocus ->
            if (TvUi.isTvDevice(this)) {
                v.elevation = dp(if (hasFocus) 14 else 4).toFloat()
            } else {
                TvUi.applyFocusState(v, hasFocus)
            }
            if (hasFocus) keepHomeFocusVisible(v)
        }
        if (TvUi.isTvDevice(this)) {
            view.setOnKeyListener { v, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // A null target returns false, which leaves the move to the framework's
                        // own focus search, for example at the screen edges.
                        val target = findNearestHomeFocusTarget(v, keyCode)
                        if (target != null) {
                            target.requestFocus()
                            keepHomeFocusVisible(target)
                            // true consumes the key, so the framework does not also move focus.
                            true
                        } else {
                            false
                        }
                    }
                    else -> false
                }
            }
        }
    }

    /**
     * Picks the next focus target from screen-centre geometry. A candidate must lie beyond the
     * current centre in the pressed direction by more than 3 dp. Its score is the distance along
     * that direction plus 1000 times the cross distance. For example, pressing right, a button 300
     * px away in line scores 300, while one 50 px away but 20 px off-axis scores 20050, so
     * alignment wins.
     */
    private fun findNearestHomeFocusTarget(current: View, keyCode: Int): View? {
        // Returns null before onCreate sets the field or while the splash still hides the content,
        // which hands the key back to the framework.
        if (!::mainContent.isInitialized) return null
        val root = mainContent
        if (root.visibility != View.VISIBLE) return null
        val currentRect = Rect()
        // Returns false when the current view has no visible area on screen, so no direction can
        // be worked out.
        if (!current.getGlobalVisibleRect(currentRect)) return null
        val cx = currentRect.exactCenterX()
        val cy = currentRect.exactCenterY()
        // The slop stops views whose centres are nearly level from counting as "below" or "beside"
        // by rounding alone.
        val slop = dp(3)
        return collectHomeFocusTargets(root)
            .asSequence()
            .filter { it !== current && it.isShown && it.isEnabled && it.isFocusable }
            .mapNotNull { candidate ->
                val rect = Rect()
                if (!candidate.getGlobalVisibleRect(rect)) return@mapNotNull null
                val x = rect.exactCenterX()
                val y = rect.exactCenterY()
                val primary: Float
                val secondary: Float
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (y <= cy + slop) return@mapNotNull null
                        primary = y - cy
                        secondary = kotlin.math.abs(x - cx)
                    }
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        if (y >= cy - slop) return@mapNotNull null
                        primary = cy - y
                        secondary = kotlin.math.abs(x - cx)
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (x <= cx + slop) return@mapNotNull null
                        primary = x - cx
                        secondary = kotlin.math.abs(y - cy)
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        if (x >= cx - slop) return@mapNotNull null
                        primary = cx - x
                        secondary = kotlin.math.abs(y - cy)
                    }
                    else -> return@mapNotNull null
                }
                // The 1000 weight makes the cross distance dominate unless candidates are almost
                // equally aligned.
                candidate to (primary + secondary * 1000f)
            }
            .minByOrNull { it.second }
            ?.first
    }

    /**
     * Walks the tree depth-first in pre-order and keeps every focusable, shown, enabled view,
     * including focusable groups such as cards as well as their focusable children.
     */
    private fun collectHomeFocusTargets(root: View): List<View> {
        val out = ArrayList<View>()
        fun visit(view: View) {
            if (view.isFocusable && view.isShown && view.isEnabled) out.add(view)
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) visit(view.getChildAt(i))
            }
        }
        visit(root)
        return out
    }

    /**
     * On TV, if nothing in the home tree holds a shown focus (for example after the focused card
     * was removed), focus returns to the Live TV button.
     */
    private fun recoverTvHomeFocusIfNeeded() {
        if (!TvUi.isTvDevice(this) || !::mainContent.isInitialized) return
        val root = mainContent
        if (root.visibility != View.VISIBLE) return
        val current = currentFocus
        // A focused view that is still shown and sits inside the home tree is left alone.
        if (current != null && current.isShown && isDescendantOf(current, root)) return
        val fallback = findViewById<View>(R.id.btnLive)
        TvUi.requestInitialFocus(fallback)
    }

    /**
     * Climbs the parent chain. The loop ends at the first parent that is not a View, which is
     * where the window's root stops the climb.
     */
    private fun isDescendantOf(view: View, root: View): Boolean {
        if (view === root) return true
        var parent = view.parent
        while (parent is View) {
            if (parent === root) return true
            parent = parent.parent
        }
        return false
    }

    // Home screen football fixture handling: loading the World Cup fixture feed,
    // building match cards and keeping the home focus visible.
    private fun openLiveSearch(query: String) {
        // Without activation the query is dropped and the activation dialog shows instead. With
        // it, LiveChannelsActivity receives the text under "preferred_channel_search".
        ensureActivated {
            val intent = Intent(this, LiveChannelsActivity::class.java)
            intent.putExtra("preferred_channel_search", query)
            startActivity(intent)
        }
    }

    /**
     * Scrolls the home ScrollView just enough to keep the focused view 24 dp clear of the top and
     * bottom edges. For example, with a 1000 px viewport at scrollY 0 and a view bottom at 1100,
     * the target is 1100 - 1000 + 24 = 124 (at density 1), clamped to the scrollable range.
     */
    private fun keepHomeFocusVisible(focusedView: View) {
        // Posted so the measurement happens after any pending layout, such as a just-rebuilt card
        // list.
        mainMenuRoot.post {
            val focusedRect = Rect()
            focusedView.getDrawingRect(focusedRect)
            // The focused view must be a descendant of mainMenuRoot, because this call throws
            // IllegalArgumentException otherwise.
            mainMenuRoot.offsetDescendantRectToMyCoords(focusedView, focusedRect)

            val topMargin = dp(24)
            val bottomMargin = dp(24)
            val visibleTop = mainMenuRoot.scrollY + topMargin
            val visibleBottom = mainMenuRoot.scrollY + mainMenuRoot.height - bottomMargin
            // Starting from the current scroll means a view already inside the band causes no
            // movement.
            var targetY = mainMenuRoot.scrollY

            if (focusedRect.top < visibleTop) {
                targetY = focusedRect.top - topMargin
            } else if (focusedRect.bottom > visibleBottom) {
                targetY = focusedRect.bottom - mainMenuRoot.height + bottomMargin
            }

            val content = mainMenuRoot.getChildAt(0)
            val contentHeight = content?.height ?: 0
            // Keeps the scroll inside the content. When the content is shorter than the viewport
            // the maximum is 0 and the view does not scroll.
            val maxScrollY = (contentHeight - mainMenuRoot.height).coerceAtLeast(0)
            mainMenuRoot.scrollTo(0, targetY.coerceIn(0, maxScrollY))
        }
    }

    /**
     * The action runs only when activated. Otherwise it is discarded and the activation dialog
     * appears, so the user has to repeat the tap after activating.
     */
    private fun ensureActivated(action: () -> Unit) {
        if (ActivationManager.isActivated(this)) {
            action()
        } else {
            showActivationDialog()
        }
    }

    /**
     * Re-fetches the account for the stored code on a background thread. Success saves it and
     * refreshes the footer. A locked result saves the locked state and always opens the activation
     * dialog with the server message. Other failures show only when showToast is true.
     */
    private fun refreshAccount(showToast: Boolean = true) {
        val code = ActivationManager.activationCode(this)
        val configUrl = "https://config-host.example/api/get-config"
        if (showToast) Toast.makeText(this, "Refreshing account...", Toast.LENGTH_SHORT).show()
        thread {
            // Blocking network call; it must stay on the worker thread, and its result is handled
            // back on the main thread.
            val result = ActivationManager.fetchActivation(code, configUrl, this, false)
            runOnUiThread {
                if (result.success) {
                    ActivationManager.save(this, code, result)
                    updateHomeFooter()
                    if (showToast) {
                        Toast.makeText(this, "Account refreshed", Toast.LENGTH_SHORT).show()
                    }
                } else if (result.locked) {
                    ActivationManager.saveLocked(this, code, result)
                    updateHomeFooter()
                    showActivationDialog(result.message)
                } else if (showToast) {
                    Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Called from onCreate and again when the feed arrives. The first call starts the fetch; the
     * second returns from loadRemoteFootballFixtures at once because the loaded flag is set. Each
     * call clears and rebuilds the whole container.
     */
    private fun renderFootballMatchCards() {
        loadRemoteFootballFixtures()
        // The container id must exist in both layouts, because removeAllViews is called on the
        // result directly.
        val container = findViewById<LinearLayout>(R.id.eplCardsContainer)
        container.removeAllViews()
        val visibleMatches = upcomingFootballMatches()
        if (visibleMatches.isEmpty()) {
            // Show a fallback line instead of an empty card row.
            val emptyText = makeCardText("No upcoming televised matches loaded.", 16f, "#AEBBB3", false)
            container.addView(emptyText, matchWrap())
            return
        }
        // TV uses a two-column grid and returns early, so the single-column loop below only runs
        // on other devices.
        if (TvUi.isTvDevice(this)) {
            renderFootballMatchCardsForTv(container, visibleMatches)
            // The old cards were removed, so make sure the TV focus lands somewhere valid.
            recoverTvHomeFocusIfNeeded()
            return
        }
        // Single column; each card keeps the full-width, 14 dp bottom-margin params it set on
        // itself.
        visibleMatches.forEach { match ->
            container.addView(makeFootballMatchCard(match))
        }
    }

    /**
     * Splits the list into rows of two. With 5 matches the rows hold 2, 2 and 1; the last row gets
     * one weighted spacer so its single card keeps half the width instead of stretching across.
     */
    private fun renderFootballMatchCardsForTv(container: LinearLayout, visibleMatches: List<FootballMatch>) {
        visibleMatches.chunked(2).forEach { rowMatches ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                isBaselineAligned = false
            }
            rowMatches.forEach { match ->
                val card = makeFootballMatchCard(match).apply {
                    // A minimum height of 152 dp keeps short cards from looking smaller than cards
                    // with more lines in the grid.
                    minimumHeight = dp(152)
                    setPadding(dp(16), dp(14), dp(16), dp(14))
                }
                // These params replace the card's own full-width params, giving each card equal
                // weight and 14 dp right and bottom gaps.
                val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    setMargins(0, 0, dp(14), dp(14))
                }
                row.addView(card, params)
            }
            repeat(2 - rowMatches.size) {
                val spacer = View(this)
                row.addView(spacer, LinearLayout.LayoutParams(0, 1, 1f))
            }
            container.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * One attempt per activity instance. A failed or empty result still sets
     * footballFixturesLoaded, so the built-in list stays in use and no retry happens until the
     * activity is recreated.
     */
    private fun loadRemoteFootballFixtures() {
        if (footballFixturesLoaded || footballFixturesLoading) return
        footballFixturesLoading = true
        thread {
            val loaded = try {
                fetchRemoteFootballFixtures()
            } catch (throwable: Throwable) {
                Log.w(TAG, "World Cup fixture feed failed: ${throwable.javaClass.simpleName}: ${throwable.message}")
                emptyList()
            }
            runOnUiThread {
                footballFixturesLoading = false
                footballFixturesLoaded = true
                // Only a non-empty result replaces the source list and triggers a redraw.
                if (loaded.isNotEmpty()) {
                    remoteFootballMatches = loaded
                    renderFootballMatchCards()
                }
            }
        }
    }

    /**
     * Expects {"fixtures": [...]}. Teams come from the first two items of a "teams" array or, when
     * blank, from homeTeam/awayTeam, and dateIso is required. Entries missing any of the three are
     * skipped. A non-2xx status or a missing array returns an empty list; a body that is not JSON
     * throws to the caller.
     */
    private fun fetchRemoteFootballFixtures(): List<FootballMatch> {
        val url = URL(FOOTBALL_FIXTURES_URL)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "MAC Player Android")
        }
        return try {
            val code = connection.responseCode
            Log.d(TAG, "World Cup fixture feed HTTP $code")
            if (code !in 200..299) return emptyList()
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(body)
            val fixtures = root.optJSONArray("fixtures") ?: return emptyList()
            buildList {
                for (index in 0 until fixtures.length()) {
                    val item = fixtures.optJSONObject(index) ?: continue
                    val teams = item.optJSONArray("teams")
                    // optString returns an empty string for a missing index, and orEmpty covers a
                    // missing "teams" array, so both cases fall through to the named keys.
                    val home = teams?.optString(0).orEmpty().ifBlank { item.optString("homeTeam", "") }
                    val away = teams?.optString(1).orEmpty().ifBlank { item.optString("awayTeam", "") }
                    // Kept as the raw string. upcomingFootballMatches parses it with
                    // ZonedDateTime.parse, and an unparseable value causes the match to be
                    // filtered out there.
                    val kickoffUtc = item.optString("dateIso", "")
                    if (home.isBlank() || away.isBlank() || kickoffUtc.isBlank()) continue
                    add(
                        FootballMatch(
                            homeTeam = home,
                            awayTeam = away,
                            kickoff = "",
                            dateIso = kickoffUtc,
                            competition = item.optString("competition", "FIFA World Cup"),
                            channels = listOf(
                                item.optString("channels", "BBC / ITV"),
                                item.optString("usChannels", "FOX / FS1 / Telemundo"),
                                item.optString("caChannels", "TSN / CTV")
                            ).filter { it.isNotBlank() }.joinToString(", "),
                            searchQuery = item.optJSONArray("aliases")?.let { aliases ->
                                buildList {
                                    // Aliases are joined with spaces into the Live TV search text.
                                    // An array present but all blank, or no array at all, uses the
                                    // same default query.
                                    for (aliasIndex in 0 until aliases.length()) add(aliases.optString(aliasIndex))
                                }.joinToString(" ")
                            }?.ifBlank { "World Cup FIFA WC BBC ITV FOX FS1 Telemundo TSN CTV" } ?: "World Cup FIFA WC BBC ITV FOX FS1 Telemundo TSN CTV",
                            score = footballScoreText(item),
                            events = footballEventsText(item)
                        )
                    )
                }
            }
        } finally {
            // Runs after the early returns too, because return inside try still passes through
            // finally.
            connection.disconnect()
        }
    }

    /**
     * With feed data present, built-in entries of the World Cup competition are dropped and the
     * feed's entries are appended, so other competitions stay. With no feed data the built-in list
     * is returned as is.
     */
    private fun footballMatchSource(): List<FootballMatch> {
        return if (remoteFootballMatches.isNotEmpty()) {
            footballMatches.filterNot { match ->
                // The remote feed replaces the built-in World Cup matches; other competitions stay.
                match.competition.equals("FIFA World Cup", ignoreCase = true)
            } + remoteFootballMatches
        } else {
            footballMatches
        }
    }

    // Football section: picking the upcoming matches, formatting kickoff and score text,
    // and building the match cards.
    private fun upcomingFootballMatches(): List<FootballMatch> {
        // Filters to matches with a parseable dateIso that have not finished, sorts them by
        // kickoff, keeps the first FOOTBALL_TILE_LIMIT, and makes sure one match of the team
        // isManUnited checks for is included.
        val now = ZonedDateTime.now()

        // An unparseable date maps to Long.MAX_VALUE, so such entries sort last instead of
        // throwing.
        fun kickoffMillis(match: FootballMatch): Long {
            return runCatching {
                ZonedDateTime.parse(match.dateIso).toInstant().toEpochMilli()
            }.getOrDefault(Long.MAX_VALUE)
        }

        // Exact name comparison, ignoring case only, against either side.
        fun isManUnited(match: FootballMatch): Boolean {
            return match.homeTeam.equals("Manchester United", ignoreCase = true) ||
                match.awayTeam.equals("Manchester United", ignoreCase = true)
        }

        // A match stays listed until 150 minutes after its kickoff.
        val upcoming = footballMatchSource()
            .filter { it.dateIso.isNotBlank() }
            .filter { match ->
                runCatching {
                    // For example, a 19:00 UTC kickoff stays listed until 21:30 UTC. Entries with
                    // a blank dateIso were already removed, so built-in fixtures with only display
                    // text never appear.
                    ZonedDateTime.parse(match.dateIso).plusMinutes(150).isAfter(now)
                }.getOrDefault(false)
            }
            .sortedBy { kickoffMillis(it) }
            .toMutableList()

        // A Manchester United match is always featured, falling back to the earliest dated one.
        val featuredManUnited = upcoming.firstOrNull { isManUnited(it) }
            ?: footballMatchSource()
                .filter { it.dateIso.isNotBlank() }
                .filter { isManUnited(it) }
                .minByOrNull { kickoffMillis(it) }

        // With 10 upcoming matches this keeps the earliest 6.
        val selected = upcoming.take(FOOTBALL_TILE_LIMIT).toMutableList()

        if (featuredManUnited != null) {
            // A match counts as the same when both title and dateIso match.
            val alreadyIncluded = selected.any {
                it.title == featuredManUnited.title && it.dateIso == featuredManUnited.dateIso
            }
            if (!alreadyIncluded) {
                // When the list is full, the latest of the six makes way. For example, if the
                // featured match is 9th, the result is the first 5 plus the featured one,
                // re-sorted by kickoff.
                if (selected.size >= FOOTBALL_TILE_LIMIT) {
                    selected.removeAt(selected.lastIndex)
                }
                selected.add(featuredManUnited)
                // Re-sorts because the featured match may belong anywhere in time. The fallback
                // one can even be a past match, which then sorts first.
                selected.sortBy { kickoffMillis(it) }
            }
        }

        return selected
    }

    /**
     * Shows dateIso converted to the device time zone with UK day and month names, so a 19:00 UTC
     * kickoff appears as 20:00 on a device one hour ahead. It falls back to the stored kickoff
     * text, then to "TBC".
     */
    private fun formatFootballKickoff(match: FootballMatch): String {
        if (match.dateIso.isNotBlank()) {
            val formatted = runCatching {
                ZonedDateTime.parse(match.dateIso)
                    .withZoneSameInstant(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("EEE d MMM, HH:mm", Locale.UK))
            }.getOrDefault("")
            if (formatted.isNotBlank()) return formatted
        }
        return match.kickoff.ifBlank { "TBC" }
    }

    /**
     * The first non-blank of score, liveScore or live_score wins. Otherwise both sides must be
     * present: homeScore 2 and awayScore 1 give "2 - 1", and only one side gives "". optString
     * turns numeric JSON values into text.
     */
    private fun footballScoreText(item: JSONObject): String {
        val directScore = item.optString("score", "")
            .ifBlank { item.optString("liveScore", "") }
            .ifBlank { item.optString("live_score", "") }

        if (directScore.isNotBlank()) return directScore

        val homeScore = item.optString("homeScore", "")
            .ifBlank { item.optString("home_score", "") }

        val awayScore = item.optString("awayScore", "")
            .ifBlank { item.optString("away_score", "") }

        return if (homeScore.isNotBlank() && awayScore.isNotBlank()) {
            "$homeScore - $awayScore"
        } else {
            ""
        }
    }

    /**
     * Reads an "events" or "goals" array. Each object becomes its non-blank minute (or time),
     * player (or name) and team, and plain entries are used as text; items are joined with "  |
     * ". For example, one goal object plus the string "Pen 90" gives "23 A X  |  Pen 90". An empty
     * array returns "" and skips the string keys.
     */
    private fun footballEventsText(item: JSONObject): String {
        val events = item.optJSONArray("events")
            ?: item.optJSONArray("goals")

        if (events != null) {
            return (0 until events.length())
                .joinToString("  |  ") { index ->
                    val event = events.optJSONObject(index)

                    if (event != null) {
                        val minute = event.optString("minute", "")
                            .ifBlank { event.optString("time", "") }

                        val player = event.optString("player", "")
                            .ifBlank { event.optString("name", "") }

                        val team = event.optString(
                            "team",
                            ""
                        )

                        listOf(
                            minute,
                            player,
                            team
                        )
                            .filter {
                                it.isNotBlank()
                            }
                            .joinToString(" ")
                    } else {
                        // Non-object array items, such as plain strings, are used as they are.
                        events.optString(index, "")
                    }
                }
        }

        // Reached only when neither key holds an array; a string value under these keys is used
        // directly.
        val direct = item.optString("events", "")
            .ifBlank { item.optString("goals", "") }
            .ifBlank { item.optString("goalEvents", "") }
            .ifBlank { item.optString("goal_events", "") }

        return if (direct.isNotBlank()) direct else ""
    }

    /**
     * Builds a card from top to bottom: competition pill, divider, team row, score, optional
     * events, kickoff and channels. It is focusable and bound with bindHomeSafeFocus so TV
     * navigation can reach it, and a click opens the details dialog.
     */
    private fun makeFootballMatchCard(match: FootballMatch): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            isClickable = true
            isFocusable = true
            bindHomeSafeFocus(this)
            // Pressed and focused cards get the highlighted drawing.
            background = makeFootballCardBackground()
            elevation = dp(10).toFloat()
            setPadding(dp(20), dp(18), dp(20), dp(18))

            addView(
                makePillText(
                    match.competition.ifBlank {
                        "Football"
                    }
                ),
                matchWrap()
            )

            addView(
                View(this@MainActivity).apply {
                    background = ColorDrawable(Color.parseColor("#3341A85F"))
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(1)
                ).apply {
                    setMargins(0, dp(12), 0, 0)
                }
            )

            val versus = LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // Both teams take equal weighted width around a fixed 46 dp "VS" column.
                addView(makeTeamBlock(match.homeTeam), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(
                    makeCardText(
                        value = "VS",
                        sizeSp = 16f,
                        colour = "#2ED46F",
                        bold = true
                    ).apply {
                        gravity = Gravity.CENTER
                    },
                    LinearLayout.LayoutParams(dp(46), ViewGroup.LayoutParams.WRAP_CONTENT)
                )
                addView(makeTeamBlock(match.awayTeam), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }

            addView(versus, topMarginWrap(14))

            // Built-in matches have no score, so they show the placeholder text.
            addView(
                makeCardText(
                    value = match.score.ifBlank {
                        "Score TBC"
                    },
                    sizeSp = 25f,
                    colour = "#FFFFFF",
                    bold = true
                ).apply {
                    gravity = Gravity.CENTER
                },
                topMarginWrap(12)
            )

            if (match.events.isNotBlank()) {
                addView(
                    makeCardText(
                        value = match.events,
                        sizeSp = 14f,
                        colour = "#D7F9DF",
                        bold = false
                    ).apply {
                        // Long event lists are cut to two lines.
                        maxLines = 2
                    },
                    topMarginWrap(6)
                )
            }

            addView(
                makeCardText(
                    value = "Kickoff  ${formatFootballKickoff(match)}",
                    sizeSp = 17f,
                    colour = "#2ED46F",
                    bold = true
                ),
                topMarginWrap(14)
            )

            addView(
                makeCardText(
                    value = match.channels.ifBlank {
                        "Channel TBC"
                    },
                    sizeSp = 15f,
                    colour = "#DDF7E7",
                    bold = false
                ),
                topMarginWrap(6)
            )

            setOnClickListener {
                showMatchDetails(match)
            }

            // Used as is on non-TV devices; the TV grid replaces these params with weighted ones.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 0, dp(14))
            }
        }
    }

    /**
     * StateListDrawable uses the first matching state set. The empty array matches every state, so
     * it must stay last, otherwise no card would ever look highlighted. Each
     * StadiumFootballCardDrawable decodes the stadium image when constructed, so each card
     * background decodes it three times.
     */
    private fun makeFootballCardBackground(): Drawable {
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), StadiumFootballCardDrawable(true))
            addState(intArrayOf(android.R.attr.state_focused), StadiumFootballCardDrawable(true))
            addState(intArrayOf(), StadiumFootballCardDrawable(false))
        }
    }

    /**
     * A small rounded label, 14 dp corners, built on makeCardText, so a blank value would read
     * "Unavailable".
     */
    private fun makePillText(value: String): TextView {
        return makeCardText(value, 14f, "#051007", true).apply {
            gravity = Gravity.CENTER
            setPadding(dp(12), dp(6), dp(12), dp(6))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(14).toFloat()
                setColor(Color.parseColor("#2ED46F"))
            }
        }
    }

    /**
     * Stacks flag, badge and name. The flag row is added only when teamFlag finds one, so teams
     * without a flag have a shorter block.
     */
    private fun makeTeamBlock(teamName: String): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER

            val badge = makeTeamBadge(teamName)
            val flag = makeCardText(
                value = teamFlag(teamName),
                sizeSp = 22f,
                colour = "#FFFFFF",
                bold = false
            ).apply {
                gravity = Gravity.CENTER
            }
            val name = makeCardText(
                value = teamName.ifBlank {
                    "Team TBC"
                },
                sizeSp = 19f,
                colour = "#FFFFFF",
                bold = true
            ).apply {
                gravity = Gravity.CENTER
                maxLines = 2
            }

            if (teamFlag(teamName).isNotBlank()) {
                addView(flag, matchWrap())
            }
            addView(badge, LinearLayout.LayoutParams(dp(58), dp(58)))
            addView(name, topMarginWrap(8))
        }
    }

    // Team flag and badge helpers, the match details and recently watched cards, and the
    // activation dialog with its button handlers.
    private fun teamFlag(teamName: String): String {
        // Keys are in the form produced by normaliseTeamName. Any other team returns "", which
        // hides the flag row.
        val key = normaliseTeamName(teamName)
        return when (key) {
            "mexico" -> "🇲🇽"
            "south africa" -> "🇿🇦"
            "south korea", "korea republic" -> "🇰🇷"

            "canada" -> "🇨🇦"
            "switzerland" -> "🇨🇭"

            "brazil" -> "🇧🇷"
            "morocco" -> "🇲🇦"
            "scotland" -> "🏴"

            "usa", "united states" -> "🇺🇸"
            "paraguay" -> "🇵🇾"
            "australia" -> "🇦🇺"
            "england" -> "🏴"

            "germany" -> "🇩🇪"
            "japan" -> "🇯🇵"
            "uruguay" -> "🇺🇾"
            "spain" -> "🇪🇸"

            "portugal" -> "🇵🇹"
            "argentina" -> "🇦🇷"
            "ghana" -> "🇬🇭"
            "senegal" -> "🇸🇳"

            "france" -> "🇫🇷"
            "italy" -> "🇮🇹"
            else -> ""
        }
    }

    /**
     * Looks up the normalised name in teamBadges, else builds initials. The corner radius is 12 dp
     * for shirt badges and 32 dp otherwise; on the 58 dp square badge 32 dp is more than half the
     * side, so non-shirt badges draw as circles.
     */
    private fun makeTeamBadge(teamName: String): TextView {
        val badge = teamBadges[normaliseTeamName(teamName)] ?: fallbackTeamBadge(teamName)
        return TextView(this).apply {
            text = badge.label
            gravity = Gravity.CENTER
            textSize = 15f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.WHITE)
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(
                    Color.parseColor(badge.primary),
                    Color.parseColor(badge.secondary)
                )
            ).apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(if (badge.shirt) 12 else 32).toFloat()
                setStroke(dp(2), Color.parseColor("#DDF7E7"))
            }
        }
    }

    /**
     * Initials of up to the first three space-separated words. For example, "Bosnia & Herzegovina"
     * gives "B&H", "DR Congo" gives "DC" and "3A/B/C/D/F" gives "3". A blank name gives "FC".
     */
    private fun fallbackTeamBadge(teamName: String): TeamBadge {
        val label = teamName
            .split(" ")
            .filter { it.isNotBlank() }
            .take(3)
            .joinToString(separator = "") { it.first().toString().uppercase(Locale.ROOT) }

        return TeamBadge(
            label = label.ifBlank { "FC" },
            primary = "#26343D",
            secondary = "#19D66D",
            shirt = true
        )
    }

    /**
     * For example, "Bosnia & Herzegovina" becomes "bosnia and herzegovina" and "Curaçao" becomes
     * "curaao" because non-ASCII letters are dropped. " AFC  Bournemouth" becomes "afc
     * bournemouth", which is not the "bournemouth" key, so it gets a fallback badge. teamBadges
     * keys must already be in this form.
     */
    private fun normaliseTeamName(teamName: String): String {
        return teamName
            .trim()
            .lowercase(Locale.ROOT)
            .replace("&", "and")
            .replace(Regex("[^a-z0-9 ]+"), "")
            .replace(Regex("\\s+"), " ")
    }

    /**
     * Shared text factory for cards and dialogs. A blank value becomes "Unavailable", and the
     * colour must be a valid hex string for Color.parseColor.
     */
    private fun makeCardText(
        value: String,
        sizeSp: Float,
        colour: String,
        bold: Boolean
    ): TextView {
        return TextView(this).apply {
            text = value.ifBlank { "Unavailable" }
            setTextColor(Color.parseColor(colour))
            textSize = sizeSp
            includeFontPadding = true
            if (bold) {
                setTypeface(typeface, Typeface.BOLD)
            }
        }
    }
    /**
     * Shows a title-less sheet with match details. Watch is disabled and dimmed to 0.45 when the
     * search text is blank. Pressing it closes the dialog and hands the search to openLiveSearch,
     * which still requires activation.
     */
    private fun showMatchDetails(match: FootballMatch) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val sheet = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#020402"))
            setPadding(dp(26), dp(28), dp(26), dp(24))
        }

        val title = makeCardText(
            value = match.title,
            sizeSp = 25f,
            colour = "#FFFFFF",
            bold = true
        )

        val kickoff = makeCardText(
            value = "Kickoff: ${formatFootballKickoff(match)}",
            sizeSp = 18f,
            colour = "#2ED46F",
            bold = true
        )

        val competition = makeCardText(
            value = "Competition: ${match.competition.ifBlank { "Football" }}",
            sizeSp = 17f,
            colour = "#AEBBB3",
            bold = false
        )

        val channels = makeCardText(
            value = "Available channels: ${match.channels.ifBlank { "Channel TBC" }}",
            sizeSp = 17f,
            colour = "#DDF7E7",
            bold = false
        )

        val hint = makeCardText(
            value = "Watch opens Live TV search for the best matching channel.",
            sizeSp = 14f,
            colour = "#8EA596",
            bold = false
        )

        sheet.addView(title, matchWrap())
        sheet.addView(kickoff, topMarginWrap(14))
        sheet.addView(competition, topMarginWrap(10))
        sheet.addView(channels, topMarginWrap(10))
        sheet.addView(hint, topMarginWrap(12))

        val playButton = makeDialogButton("Watch / Play")
        val closeButton = makeDialogButton("Close")

        playButton.isEnabled = match.searchQuery.isNotBlank()
        playButton.alpha = if (playButton.isEnabled) 1f else 0.45f

        playButton.setOnClickListener {
            dialog.dismiss()
            openLiveSearch(match.searchQuery)
        }

        closeButton.setOnClickListener {
            dialog.dismiss()
        }

        sheet.addView(playButton)
        sheet.addView(closeButton)

        dialog.setContentView(sheet)
        dialog.show()
        // Window background and size are set after show, once the dialog window exists, giving a
        // transparent frame and full width.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Shows at most the first five items RecentStore returns, in its order, or a placeholder line
     * when there are none.
     */
    private fun renderRecentlyWatched() {
        val container = findViewById<LinearLayout>(R.id.recentItemsContainer)
        container.removeAllViews()

        val items = RecentStore.load(this).take(5)
        if (items.isEmpty()) {
            container.addView(
                makeCardText("Nothing watched yet.", 15f, "#AEBBB3", false),
                topMarginWrap(2)
            )
            return
        }

        items.forEach { item ->
            container.addView(makeRecentCard(item))
        }
    }

    /**
     * The subtitle joins non-blank type and subtitle with " - ". For example, type "Movie" and a
     * blank subtitle give "Movie", and both blank gives "Recently watched".
     */
    private fun makeRecentCard(item: RecentItem): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            isClickable = true
            isFocusable = true
            bindHomeSafeFocus(this)
            background = this@MainActivity.getDrawable(R.drawable.matrix_list_item_3d)
            setPadding(dp(16), dp(13), dp(16), dp(13))

            val title = makeCardText(item.title, 18f, "#FFFFFF", true)
            val subtitleText = listOf(item.type, item.subtitle).filter { it.isNotBlank() }.joinToString(" - ")
            val subtitle = makeCardText(
                value = subtitleText.ifBlank { "Recently watched" },
                sizeSp = 14f,
                colour = "#AEBBB3",
                bold = false
            )

            addView(title, matchWrap())
            addView(subtitle, topMarginWrap(5))
            setOnClickListener { openRecentItem(item) }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 0, dp(10))
            }
        }
    }

    /**
     * A stored stream link wins and goes straight to PlayerActivity. Otherwise a search text opens
     * Live TV search, and otherwise a toast appears. All three paths require activation first.
     */
    private fun openRecentItem(item: RecentItem) {
        ensureActivated {
            when {
                item.streamUrl.isNotBlank() -> {
                    val intent = Intent(this, PlayerActivity::class.java).apply {
                        putExtra("stream_url", item.streamUrl)
                        putExtra("channel_name", item.title)
                    }
                    startActivity(intent)
                }

                item.searchQuery.isNotBlank() -> {
                    openLiveSearch(item.searchQuery)
                }

                else -> {
                    Toast.makeText(this, "This recent item is unavailable.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Builds a blocking full-screen activation sheet. Check Activation and Refresh Licence both
     * fetch on threads, disable their button while waiting and dismiss the dialog on success. A 15
     * s poll runs until the dialog is dismissed.
     */
    private fun showActivationDialog(
        message: String = "Go to https://portal.example/activate.html and enter this activation code to activate your playlist."
    ) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back and outside taps do not close it; only a successful check or the Settings button
        // do.
        dialog.setCancelable(false)

        val sheet = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(Color.parseColor("#020402"))
            setPadding(dp(36), dp(42), dp(36), dp(36))
        }

        val logo = ImageView(this).apply {
            setImageResource(R.drawable.dalbenex_icon)
            adjustViewBounds = true
        }

        val title = TextView(this).apply {
            text = "Activate MAC Player"
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            textSize = 26f
            setPadding(0, dp(14), 0, dp(6))
        }

        val body = TextView(this).apply {
            text = message
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#AEBBB3"))
            textSize = 16f
        }

        // Shows the stored activation code read-only; the buttons read it back from this field.
        val codeInput = makeDialogInput("Activation Code").apply {
            setText(ActivationManager.activationCode(this@MainActivity))
            isFocusable = false
            isCursorVisible = false
        }
        // Holds the stored config value but is never added to the sheet. Check Activation reads
        // its text, so the user cannot change it here.
        val configInput = makeDialogInput("Config URL").apply {
            setText(ActivationManager.configUrl(this@MainActivity))
            visibility = View.GONE
        }
        val status = TextView(this).apply {
            text = "Waiting for playlist setup."
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#2ED46F"))
            textSize = 16f
            setPadding(0, dp(14), 0, dp(10))
        }
        val activateButton = makeDialogButton("Check Activation")
        val refreshLicenceButton = makeDialogButton("Refresh Licence")
        val payRenewButton = makeDialogButton("Pay / Renew")
        val settingsButton = makeDialogButton("Settings")

        sheet.addView(logo, LinearLayout.LayoutParams(dp(132), dp(132)))
        sheet.addView(title, matchWrap())
        sheet.addView(body, matchWrap())
        sheet.addView(codeInput)
        sheet.addView(status, matchWrap())
        sheet.addView(activateButton)
        sheet.addView(refreshLicenceButton)
        sheet.addView(payRenewButton)
        sheet.addView(settingsButton)

        // Uses the code and the stored config value. On success it saves, updates the footer and
        // dismisses, which stops the poll. A locked result is saved and reflected in the footer
        // but leaves the dialog open with the server's message.
        activateButton.setOnClickListener {
            val code = codeInput.text.toString().trim()
            val config = configInput.text.toString().trim()
            status.text = "Checking activation..."
            // Disabled until the result arrives, so repeated presses do not start parallel checks.
            activateButton.isEnabled = false
            thread {
                val result = ActivationManager.fetchActivation(code, config, this, false)
                runOnUiThread {
                    activateButton.isEnabled = true
                    if (result.success) {
                        ActivationManager.save(this, code, result)
                        Toast.makeText(this, "Activated", Toast.LENGTH_SHORT).show()
                        updateHomeFooter()
                        dialog.dismiss()
                    } else {
                        if (result.locked) {
                            ActivationManager.saveLocked(this, code, result)
                            updateHomeFooter()
                        }
                        status.text = result.message
                    }
                }
            }
        }

        // Same flow as Check Activation but against a fixed config endpoint instead of the stored
        // config value.
        refreshLicenceButton.setOnClickListener {
            val code = codeInput.text.toString().trim()
            status.text = "Refreshing licence..."
            refreshLicenceButton.isEnabled = false
            thread {
                val result = ActivationManager.fetchActivation(
                    code,
                    "https://portal.example/api/get-config",
                    this,
                    false
                )
                runOnUiThread {
                    refreshLicenceButton.isEnabled = true
                    if (result.success) {
                        ActivationManager.save(this, code, result)
                        Toast.makeText(this, "Activated", Toast.LENGTH_SHORT).show()
                        updateHomeFooter()
                        dialog.dismiss()
                    } else {
                        if (result.locked) {
                            ActivationManager.saveLocked(this, code, result)
                            updateHomeFooter()
                        }
                        status.text = result.message
                    }
                }
            }
        }

        payRenewButton.setOnClickListener {
            // Passes the field's raw text; startCheckoutForCode trims it and upper-cases it.
            onActivationContact(this, codeInput, status, payRenewButton, it)
        }

        settingsButton.setOnClickListener {
            onActivationSettings(this, dialog, it)
        }

        // Auto-refresh every 15 seconds while the dialog is up. Each tick runs the Refresh Licence
        // click handler, unless a refresh is still running, so a successful result dismisses the
        // dialog just as a manual press would.
        val pollHandler = Handler(Looper.getMainLooper())
        // Created before the dismiss listener so both refer to the same handler.
        val pollRunnable = ActivationPollRunnable(dialog, refreshLicenceButton, pollHandler)

        dialog.setOnDismissListener {
            // The null token removes every pending callback and message on this handler, so no
            // poll runs after the dialog closes, whichever path closed it.
            pollHandler.removeCallbacksAndMessages(null)
        }

        // Content is set before show, and window sizing after it, as in showMatchDetails.
        dialog.setContentView(sheet)
        dialog.show()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Unlike the match sheet, this dialog fills both width and height.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // On TV the first selection lands on the primary action.
        TvUi.requestInitialFocus(activateButton)
        // The first poll runs 15 s after the dialog appears.
        pollHandler.postDelayed(pollRunnable, 15000)
    }

    /**
     * Assigned by createSplashOverlay and null before it; showAppIconStage uses safe calls for
     * that reason.
     */
    private var splashIconView: ImageView? = null
    private var splashTextView: TextView? = null

    // Pay / Renew in the activation dialog: starts a checkout for the code shown in the dialog.
    private fun onActivationContact(activity: MainActivity, codeInput: EditText, statusText: TextView, contactButton: Button, view: View) {
        // Delegates with the dialog's button so it is disabled while the checkout request runs.
        activity.startCheckoutForCode(codeInput.text.toString(), statusText, contactButton)
    }

    // Settings in the activation dialog: closes the dialog and opens Settings behind the parental
    // PIN, as the home Settings button does.
    private fun onActivationSettings(activity: MainActivity, dialog: Dialog, view: View) {
        // Dismissing first also cancels the poll. If Settings is never opened, the dialog stays
        // closed until ensureActivated or an account refresh shows it again.
        dialog.dismiss()
        ParentalControls.requirePin(activity) {
            activity.startActivity(Intent(activity, SettingsActivity::class.java))
        }
    }

    // Requests a payment page for the activation code on a background thread and opens it in a browser.
    private fun startCheckoutForCode(code: String, statusText: TextView, button: Button? = null) {
        // Trimmed and upper-cased with Locale.US, so " abc-12 " becomes "ABC-12" whatever the
        // device language is.
        val cleanCode = code.trim().uppercase(Locale.US)
        if (cleanCode.isBlank()) {
            statusText.text = "Activation code required."
            return
        }
        statusText.text = "Starting secure payment..."
        // The button is optional; when given it stays disabled until the worker reports back on
        // either path.
        button?.isEnabled = false
        thread {
            try {
                val checkoutUrl = createCheckoutUrl(cleanCode)
                runOnUiThread {
                    button?.isEnabled = true
                    statusText.text = "Opening secure payment..."
                    // The payment page opens in whatever handles VIEW for that link, usually a
                    // browser.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl)))
                }
            } catch (error: Exception) {
                Log.w(
                    TAG,
                    "Checkout failed: ${error.javaClass.simpleName}: ${TvUi.safeLogText(error.message ?: "")}"
                )
                runOnUiThread {
                    button?.isEnabled = true
                    // Shows the server's error text when it provided one, else the exception class
                    // name.
                    statusText.text = "Payment could not be started: ${error.message ?: error.javaClass.simpleName}"
                }
            }
        }
    }

    // Posts the code to the checkout API and returns the payment page URL from its JSON reply.
    private fun createCheckoutUrl(code: String): String {
        // Sends {"code": "<code>"} and needs a 2xx status plus "ok": true and a non-blank "url".
        // On failure the message is the body's "error" field or "HTTP <status>". A body that is
        // not JSON becomes an empty object, so it falls to the status message.
        val payload = JSONObject().put("code", code).toString()
        val connection = URL(CHECKOUT_URL).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 15000
        connection.readTimeout = 20000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.doOutput = true
        try {
            connection.outputStream.use { stream ->
                stream.write(payload.toByteArray(Charsets.UTF_8))
            }
            val status = connection.responseCode
            // On errors the body is read from errorStream so server error text reaches the user.
            // errorStream can be null, which the fallback to "" handles.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            val json = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
            Log.d(TAG, "Checkout API HTTP $status")
            if (status !in 200..299 || !json.optBoolean("ok", false)) {
                throw RuntimeException(json.optString("error", "HTTP $status"))
            }
            val url = json.optString("url")
            if (url.isBlank()) {
                throw RuntimeException("Checkout URL missing")
            }
            return url
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Full width, 58 dp tall, 16 dp top margin. The params are set here because the sheet adds
     * inputs without params.
     */
    private fun makeDialogInput(hintText: String): EditText {
        return EditText(this).apply {
            hint = hintText
            setSingleLine(true)
            setTextColor(Color.WHITE)
            setHintTextColor(Color.parseColor("#8EA596"))
            textSize = 16f
            setPadding(dp(16), 0, dp(16), 0)
            background = getDrawable(R.drawable.matrix_list_item_3d)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(58)
            ).apply {
                setMargins(0, dp(16), 0, 0)
            }
        }
    }

    /**
     * Full width, 62 dp tall, 12 dp top margin, for the same reason as makeDialogInput.
     */
    private fun makeDialogButton(textValue: String): Button {
        return Button(this).apply {
            text = textValue
            setTextColor(Color.parseColor("#2ED46F"))
            textSize = 17f
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            background = getDrawable(R.drawable.matrix_button_3d)
            TvUi.bindFocusableItem(this)
            stateListAnimator = AnimatorInflater.loadStateListAnimator(this@MainActivity, R.animator.button_3d_press)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(62)
            ).apply {
                setMargins(0, dp(12), 0, 0)
            }
        }
    }

    /**
     * Rebuilds the status line, identity lines, version line, update button and playlist footer
     * from stored preferences and the activation check. The preference file and key names are
     * shared with the code that writes them, so renaming either side blanks these lines.
     */
    private fun updateHomeFooter() {
        val prefs = getSharedPreferences("mac_iptv_settings", MODE_PRIVATE)
        val status = prefs.getString("activation_status", "").orEmpty()
        val licenceStatus = prefs.getString("licence_status", "").orEmpty()
        val nickname = prefs.getString("activation_nickname", "").orEmpty()
        val paidAt = prefs.getString("paid_at", "").orEmpty()
        val activationCode = prefs.getString("activation_code", "").orEmpty()
        val expires = prefs.getString("activation_expires", "").orEmpty()
        val server = prefs.getString("server_url", "").orEmpty()
        val username = prefs.getString("username", "").orEmpty()
        val password = prefs.getString("password", "").orEmpty()

        val activated = ActivationManager.isActivated(this)

        // Every one of these ids must exist in both home layouts, because their texts are set
        // without null checks.
        val statusText = findViewById<TextView>(R.id.statusText)
        val playlistExpiry = findViewById<TextView>(R.id.playlistExpiryLine)
        val playlistHealth = findViewById<TextView>(R.id.playlistHealthLine)
        val licenceActivationLine = findViewById<TextView>(R.id.licenceActivationLine)
        val homeIdentityLine = findViewById<TextView>(R.id.homeIdentityLine)
        val appVersionLine = findViewById<TextView>(R.id.appVersionLine)
        statusText.text = if (activated) "Ready" else "Activation required"

        // For example, nickname "Lounge" and code "ABC123" give two lines; if both are blank the
        // view is hidden.
        val identityLines = listOf(
            "Nickname: $nickname".takeIf { nickname.isNotBlank() },
            "Code: $activationCode".takeIf { activationCode.isNotBlank() }
        ).filterNotNull()
        homeIdentityLine.text = identityLines.joinToString(separator = "\n")
        homeIdentityLine.visibility = if (identityLines.isEmpty()) View.GONE else View.VISIBLE

        appVersionLine.text = "MAC Player v${currentAppVersionName()}"
        updateUpdateButtonState()

        // With no stored licence status, an activated code starting with "AND" in any case is
        // shown as a trial.
        val shownLicenceStatus = when {
            licenceStatus.isBlank() && activated && activationCode.startsWith("AND", ignoreCase = true) -> "trial"
            else -> licenceStatus
        }
        val paymentLabel = activationPaymentLabel(shownLicenceStatus, paidAt)
        licenceActivationLine.text = paymentLabel
        licenceActivationLine.visibility = if (paymentLabel.isBlank()) View.GONE else View.VISIBLE

        // Expiry text comes straight from preferences, and "expiry unavailable" shows when it is
        // blank.
        playlistExpiry.text = when {
            activated && expires.isNotBlank() -> "Playlist: active - expires $expires"
            activated -> "Playlist: active - expiry unavailable"
            else -> "Playlist: activation required"
        }

        // "Working" needs activation plus stored server, username and password. Any other
        // non-"active" status is shown as not working. An activated account with status "active"
        // but missing credentials falls to "waiting".
        playlistHealth.text = when {
            activated && server.isNotBlank() && username.isNotBlank() && password.isNotBlank() -> "Playlist checker: Working - Xtream activation"
            status.isNotBlank() && status != "active" -> "Playlist checker: Not working - account $status"
            else -> "Playlist checker: waiting for activation"
        }
    }

    /**
     * Precedence: a paid value containing "free" wins, then status "paid" or any non-blank paid
     * value, then status "trial". For example, a paid value of "free_trial" gives FREE and a paid
     * timestamp gives PAID even when the status is trial. A blank result hides the licence line.
     */
    private fun activationPaymentLabel(licenceStatus: String, paidAt: String): String {
        val paid = paidAt.trim().lowercase(Locale.ROOT)
        val status = licenceStatus.trim().lowercase(Locale.ROOT)
        return when {
            paid == "free_admin" || paid.contains("free") -> "FREE ACTIVATION"
            status == "paid" || paid.isNotBlank() -> "PAID ACTIVATION"
            status == "trial" -> "TRIAL ACTIVATION"
            else -> ""
        }
    }

    private fun showAbout() {
        AlertDialog.Builder(this)
            .setTitle("About MAC Player")
            .setMessage(
                "Live TV: favorites, search, categories, channel up/down, and playback.\n\n" +
                "Movies: favorites, category search, posters, and continue watching.\n\n" +
                "Series: favorites, category search, season tiles, and episode playback.\n\n" +
                "Player: pause/resume, seek for movies and series, and resume support.\n\n" +
                "MAC Player does not provide channels, streams, playlists, or subscriptions."
            )
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Returns a new params object each call, because topMarginWrap changes the margins on the
     * object it gets.
     */
    private fun matchWrap() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )

    /**
     * Layers a rain view under a centred column with an empty text and a hidden icon.
     * showAppIconStage later fills both, and onCreate hides the whole overlay.
     */
    private fun createSplashOverlay(): FrameLayout {
        val overlay = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
        }

        // The rain view class depends on the same TV check as the home layout.
        val matrix = if (TvUi.isTvDevice(this)) {
            TvMatrixRainView(this)
        } else {
            MatrixRainView(this)
        }
        overlay.addView(
            matrix,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        val logoLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }

        splashTextView = TextView(this).apply {
            text = ""
            textSize = 28f
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#2ED46F"))
            setShadowLayer(18f, 0f, 0f, Color.parseColor("#2ED46F"))
        }

        splashIconView = ImageView(this).apply {
            visibility = View.GONE
            // Uses the installed application icon rather than a drawable resource.
            setImageDrawable(packageManager.getApplicationIcon(packageName))
        }

        val iconSize = dp(160)
        logoLayout.addView(splashTextView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        logoLayout.addView(splashIconView, LinearLayout.LayoutParams(iconSize, iconSize))
        overlay.addView(logoLayout, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        return overlay
    }

    private fun showAppIconStage() {
        splashTextView?.text = "MAC Player"
        splashIconView?.visibility = View.VISIBLE
    }

    /**
     * One parsed update feed entry. versionCode is the only field compared against the installed
     * build; the other fields drive the dialog text, the download and the APK file name.
     */
    private data class AppUpdate(
        val versionName: String,
        val versionCode: Int,
        val downloadUrl: String,
        val notes: String
    )

    /**
     * kickoff is display text used only when dateIso is blank or unparseable. dateIso must be
     * ISO-8601 with an offset or zone for ZonedDateTime.parse, and entries without it never reach
     * the home cards. searchQuery is the Live TV search text, and score and events come only from
     * the feed.
     */
    private data class FootballMatch(
        val homeTeam: String,
        val awayTeam: String,
        val kickoff: String,
        val dateIso: String = "",
        val competition: String,
        val channels: String,
        val searchQuery: String,
        val score: String = "",
        val events: String = ""
    ) {
        /**
         * Also serves, together with dateIso, as the identity check when adding the featured
         * match.
         */
        val title: String
            get() = "$homeTeam vs $awayTeam"
    }

    /**
     * primary and secondary are hex colour strings for the badge gradient, parsed with
     * Color.parseColor. shirt selects the smaller corner radius, giving a rounded square instead
     * of a circle.
     */
    private data class TeamBadge(
        val label: String,
        val primary: String,
        val secondary: String,
        val shirt: Boolean = false
    )

    /**
     * Truncates toward zero: at density 1.5, dp(3) gives 4 px from 4.5.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * Full-width, wrap-height params with only a top margin in dp.
     */
    private fun topMarginWrap(topDp: Int): LinearLayout.LayoutParams {
        return matchWrap().apply {
            setMargins(0, dp(topDp), 0, 0)
        }
    }

    /**
     * Card background that draws either the stadium photo under a gradient or, when the image
     * cannot be decoded, a painted stadium scene. The highlighted variant adds a tint or brighter
     * arcs and a thicker border. It is an inner class so it can use dp and resources.
     */
    private inner class StadiumFootballCardDrawable(private val highlighted: Boolean) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val path = Path()
        /**
         * BitmapFactory returns null when the resource cannot be decoded, which sends draw to the
         * painted fallback.
         */
        private val stadiumBitmap: Bitmap? = BitmapFactory.decodeResource(resources, R.drawable.stadium_background)

        override fun draw(canvas: Canvas) {
            val w = bounds.width().toFloat()
            val h = bounds.height().toFloat()
            // Bounds can be empty before layout, and gradients with zero height are skipped that
            // way.
            if (w <= 0f || h <= 0f) return
            val radius = dp(18).toFloat()
            val rect = RectF(0f, 0f, w, h)
            // Saves, moves to the bounds origin and clips to the rounded rect, so everything below
            // uses local 0..w and 0..h coordinates. Both exit paths must call restore.
            canvas.save()
            canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
            path.reset()
            path.addRoundRect(rect, radius, radius, Path.Direction.CW)
            canvas.clipPath(path)

            val photo = stadiumBitmap
            if (photo != null) {
                paint.style = Paint.Style.FILL
                paint.shader = null
                paint.alpha = 255
                // A null source rect stretches the whole bitmap into the card, so the aspect ratio
                // is not kept.
                canvas.drawBitmap(photo, null, rect, paint)
                paint.shader = LinearGradient(
                    0f, 0f, 0f, h,
                    intArrayOf(
                        Color.argb(0x5C, 0x04, 0x10, 0x12),
                        Color.argb(0xC0, 0x02, 0x0B, 0x08),
                        Color.argb(0xE8, 0x01, 0x0D, 0x06)
                    ),
                    floatArrayOf(0f, 0.55f, 1f),
                    Shader.TileMode.CLAMP
                )
                canvas.drawRect(rect, paint)
                // The shader must be cleared before using paint.color, because a set shader
                // overrides the paint colour for fills.
                paint.shader = null
                if (highlighted) {
                    paint.color = Color.argb(0x22, 0x2E, 0xD4, 0x6F)
                    canvas.drawRect(rect, paint)
                }
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = if (highlighted) dp(3).toFloat() else dp(1).toFloat()
                paint.color = if (highlighted) Color.parseColor("#B62ED46F") else Color.parseColor("#662ED46F")
                // The stroke is centred on its path, so insetting by half its width keeps it
                // inside the clip. For example, a 6 px stroke is inset 3 px.
                val inset = paint.strokeWidth / 2f
                canvas.drawRoundRect(
                    RectF(inset, inset, w - inset, h - inset),
                    radius, radius, paint
                )
                // The photo branch restores and returns here, so the fallback drawing below never
                // runs on top of the photo.
                canvas.restore()
                return
            }

            // No stadium image available: paint a stylized stadium instead.
            paint.style = Paint.Style.FILL
            // The fallback starts with a full-card vertical gradient as the sky and stand
            // backdrop.
            paint.shader = LinearGradient(
                0f, 0f, 0f, h,
                intArrayOf(Color.parseColor("#1A252C"), Color.parseColor("#0A1510"), Color.parseColor("#0C2417")),
                floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP
            )
            canvas.drawRect(rect, paint)
            paint.shader = null

            paint.color = Color.argb(0x22, 0xE8, 0xFF, 0xEF)
            // Soft circles, one centred on the top edge and two near the upper corners, drawn with
            // low-alpha fills.
            canvas.drawCircle(w * 0.50f, 0f, w * 0.33f, paint)
            paint.color = Color.argb(0x1A, 0x2E, 0xD4, 0x6F)
            canvas.drawCircle(w * 0.18f, h * 0.15f, w * 0.20f, paint)
            canvas.drawCircle(w * 0.82f, h * 0.15f, w * 0.18f, paint)

            // A trapezoid spanning 33% to 60% of the height forms the stand, narrowing at the
            // bottom from full width to 9%..91%.
            path.reset()
            path.moveTo(0f, h * 0.33f)
            path.lineTo(w, h * 0.33f)
            path.lineTo(w * 0.91f, h * 0.60f)
            path.lineTo(w * 0.09f, h * 0.60f)
            path.close()
            paint.color = Color.argb(0xDA, 0x0F, 0x1C, 0x1F)
            canvas.drawPath(path, paint)

            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1.2f
            paint.color = Color.argb(0x2D, 0xE0, 0xF4, 0xEB)
            // Ten slightly sloped lines start at 36% of the height and are spaced 2.1% apart, so
            // the last starts at 54.9%.
            for (i in 0 until 10) {
                val y = h * 0.36f + i * h * 0.021f
                canvas.drawLine(w * 0.08f, y, w * 0.92f, y + h * 0.015f, paint)
            }
            // Fourteen lines start at 12% of the width, 6% apart, ending at 90%. Their lower ends
            // are pulled toward the centre by a factor of 0.68: x = 12% ends at 50 + (12 - 50) *
            // 0.68 = 24.16%.
            for (i in 0 until 14) {
                val x = w * 0.12f + i * w * 0.06f
                canvas.drawLine(x, h * 0.34f, w * 0.5f + (x - w * 0.5f) * 0.68f, h * 0.60f, paint)
            }

            // An arc runs from 8% left of the card to 8% past its right edge, bending toward a
            // control point above the top. The parts outside the card are cut off by the clip.
            path.reset()
            path.moveTo(-w * 0.08f, h * 0.28f)
            path.quadTo(w * 0.5f, -h * 0.25f, w * 1.08f, h * 0.28f)
            // The arc is drawn twice, a wide pass and then a thin pass. The round cap is reset to
            // BUTT afterwards because the same paint draws the later lines.
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeWidth = dp(if (highlighted) 5 else 4).toFloat()
            paint.color = Color.argb(if (highlighted) 0x56 else 0x38, 0x2E, 0xD4, 0x6F)
            canvas.drawPath(path, paint)
            paint.strokeWidth = if (highlighted) dp(2).toFloat() else 2f
            paint.color = Color.argb(if (highlighted) 0xBE else 0x84, 0xEC, 0xFF, 0xF3)
            canvas.drawPath(path, paint)
            paint.strokeCap = Paint.Cap.BUTT

            // The pitch fills the bottom 44% of the card with its own gradient.
            val pitchTop = h * 0.56f
            paint.style = Paint.Style.FILL
            paint.shader = LinearGradient(
                0f, pitchTop, 0f, h,
                intArrayOf(Color.parseColor("#0C7A38"), Color.parseColor("#063F1C"), Color.parseColor("#031A0D")),
                floatArrayOf(0f, 0.62f, 1f),
                Shader.TileMode.CLAMP
            )
            canvas.drawRect(0f, pitchTop, w, h, paint)
            paint.shader = null
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1.4f
            paint.color = Color.argb(0x3A, 0xF2, 0xFF, 0xF5)
            canvas.drawLine(w * 0.5f, pitchTop, w * 0.5f, h, paint)
            canvas.drawLine(w * 0.13f, h, w * 0.38f, pitchTop, paint)
            canvas.drawLine(w * 0.87f, h, w * 0.62f, pitchTop, paint)
            // The oval reaches 112% of the height; the part below the card is clipped, leaving
            // only its top.
            canvas.drawOval(RectF(w * 0.34f, h * 0.70f, w * 0.66f, h * 1.12f), paint)

            paint.style = Paint.Style.FILL
            // A final shade over the lower part, fading in from 42% of the height.
            paint.shader = LinearGradient(
                0f, 0f, 0f, h,
                intArrayOf(Color.TRANSPARENT, Color.argb(0x54, 0, 0, 0)),
                floatArrayOf(0.42f, 1f),
                Shader.TileMode.CLAMP
            )
            canvas.drawRect(rect, paint)
            paint.shader = null
            paint.style = Paint.Style.STROKE
            // The border matches the photo branch, so both variants share one outline style.
            paint.strokeWidth = if (highlighted) dp(3).toFloat() else dp(1).toFloat()
            paint.color = if (highlighted) Color.parseColor("#B62ED46F") else Color.parseColor("#662ED46F")
            val inset = paint.strokeWidth / 2f
            canvas.drawRoundRect(
                RectF(inset, inset, w - inset, h - inset),
                radius, radius, paint
            )
            canvas.restore()
        }

        /**
         * Required Drawable overrides; each changes the shared paint and requests a redraw.
         */
        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
            invalidateSelf()
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
            invalidateSelf()
        }

        /**
         * Reported as translucent because the clipped corners and the overlays leave pixels that
         * are not opaque.
         */
        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
    }

}
