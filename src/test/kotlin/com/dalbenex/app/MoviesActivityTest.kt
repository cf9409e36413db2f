/*
 * Drives MoviesActivity and MovieDetailActivity under Robolectric and checks what they show and
 * which intents they start. Each test calls activate first. open then builds the movies screen
 * through its whole start-up and blocks until the status line reports either a result or a
 * failure, so no assertion sees a half-loaded list. The screen getters reach into the code-built
 * layout by child position, so they all depend on the order in which the activity adds its views.
 * Detail screens are built from the intent the movies screen last started, so each detail test
 * must click a row first.
 */
package com.dalbenex.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalbenex.stubs.StandIns
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MoviesActivityTest : AppTest() {
    /**
     * Set by open. Every getter below reads through it, so they all fail until open has run.
     */
    private lateinit var activity: MoviesActivity
    // MoviesActivity builds its screen in code: title, status, search, language, grid toggle, lists.
    private val screen get() = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as LinearLayout
    /**
     * Child 1 is read again on every access, which lets waitUntil poll it.
     */
    private val status get() = (screen.getChildAt(1) as TextView).text.toString()
    /**
     * Child 5 holds categories and child 6 holds movies. Children 2, 3 and 4 are the search field,
     * the language button and the grid toggle used below.
     */
    private val categories get() = screen.getChildAt(5) as RecyclerView
    private val movies get() = screen.getChildAt(6) as RecyclerView

    /**
     * favourites is passed as the open_favourites extra. setup runs create, start and resume
     * before the wait begins.
     */
    private fun open(favourites: Boolean = false): MoviesActivity {
        val intent = Intent(context, MoviesActivity::class.java).putExtra("open_favourites", favourites)
        activity = Robolectric.buildActivity(MoviesActivity::class.java, intent).setup().get()
        // Either prefix ends the wait, so a screen that failed still returns and the error tests
        // can read it.
        waitUntil("the movies") { status.startsWith("Showing") || status.startsWith("Could not") }
        return activity
    }

    /**
     * setClass points any intent at MovieDetailActivity, including one the movies screen started.
     * The controller is returned so tests can drive pause and resume.
     */
    private fun detailScreen(intent: Intent) =
        Robolectric.buildActivity(MovieDetailActivity::class.java, intent.setClass(context, MovieDetailActivity::class.java)).setup()

    private fun detail(intent: Intent): MovieDetailActivity = detailScreen(intent).get()

    private fun text(detail: MovieDetailActivity, id: Int) = detail.findViewById<TextView>(id).text.toString()

    @Test
    fun categoriesAndRecentlyAddedLoad() {
        activate()
        open()
        // Two fixed entries come first, followed by the provider's categories in the order shown.
        assertEquals(listOf("Favorite Movies", "Recently Added Movies", "All", "Cinema Releases", "Kids Movies", "Adult Movies 18+"), rowTexts(categories))
        assertEquals("Showing 5 movies", status)
        row(categories, "Recently Added Movies").performClick()
        // Clicking a category replaces the movie list. Recently Added shows all five, with Trailer
        // Reel first.
        assertEquals(listOf("Trailer Reel", "Space Kids", "Hot Night XXX", "The Long Road", "Le Voyage (French)"), rowTexts(movies))
        row(categories, "Cinema Releases").performClick()
        // Only two of the five movies belong to Cinema Releases.
        assertEquals(listOf("The Long Road", "Le Voyage (French)"), rowTexts(movies))
    }

    @Test
    fun searchLanguageAndPosterGrid() {
        activate()
        open()
        (screen.getChildAt(2) as EditText).setText("space")
        // The paused main looper is advanced 180 ms before checking, so the filter is expected to
        // apply after a delay rather than on setText.
        ShadowLooper.idleMainLooper(180, TimeUnit.MILLISECONDS)
        assertEquals(listOf("Space Kids"), rowTexts(movies))
        (screen.getChildAt(2) as EditText).setText("")
        ShadowLooper.idleMainLooper(180, TimeUnit.MILLISECONDS)

        val language = screen.getChildAt(3) as Button
        // Two clicks step the language from its starting value to French, so this result depends
        // on the cycle order.
        repeat(2) { language.performClick() }
        assertEquals("Language: French", language.text.toString())
        assertEquals(listOf("Le Voyage (French)"), rowTexts(movies))

        val grid = screen.getChildAt(4) as Button
        // The grid starts on, backed by a GridLayoutManager. Turning it off must swap in a
        // different layout manager.
        assertEquals("POSTER GRID: ON", grid.text.toString())
        assertTrue(movies.layoutManager is GridLayoutManager)
        grid.performClick()
        assertEquals("POSTER GRID: OFF", grid.text.toString())
        assertFalse(movies.layoutManager is GridLayoutManager)
    }

    @Test
    fun favouritesAreKeptAndOpenOnTheirOwn() {
        activate()
        open()
        // A long press marks the row as a favourite and confirms with a toast.
        row(movies, "Space Kids").performLongClick()
        assertEquals("Added favorite", ShadowToast.getTextOfLatestToast())
        // A second open builds a new activity, so the favourite must have been stored outside the
        // first instance.
        open(favourites = true)
        assertEquals(listOf("Favorite Movies"), rowTexts(categories))
        assertEquals("Showing 1 movie favorites", status)
        assertEquals(listOf("Space Kids"), rowTexts(movies))
    }

    @Test
    fun theDetailScreenShowsTheProviderInfoAndPlays() {
        activate()
        open()
        row(movies, "The Long Road").performClick()
        // nextStartedActivity removes the intent from Robolectric's queue, so it can be read only
        // once.
        val detailController = detailScreen(shadowOf(activity).nextStartedActivity)
        val detail = detailController.get()
        assertEquals("The Long Road", text(detail, R.id.movieDetailTitle))
        // Year, genre, duration and rating are joined with two spaces around each bar.
        assertEquals("2021  |  Drama  |  90  |  Rating 7.4", text(detail, R.id.movieDetailMeta))
        assertEquals("Two sisters & a van", text(detail, R.id.movieDetailSynopsis))
        // Credits arrive from a later load than title and synopsis, so the test waits for
        // non-blank text before comparing.
        waitUntil("the movie info") { text(detail, R.id.movieDetailCredits).isNotBlank() }
        assertEquals("Director: Ana Ruiz\nCast: Mia Hart, Lou Stone", text(detail, R.id.movieDetailCredits))
        // Nothing has been marked watched yet, so the badge is hidden.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.movieDetailWatched).visibility)

        detail.findViewById<Button>(R.id.movieDetailPlayButton).performClick()
        val player = shadowOf(detail).nextStartedActivity
        // The URL is built from the provider address, the movie path, the login, the id 201 and
        // the mkv extension.
        assertEquals("${StandIns.providerUrl}/movie/demo/secret/201.mkv", player.getStringExtra("stream_url"))
        assertEquals("movies", player.getStringExtra("playback_type"))
        assertEquals("201", player.getStringExtra("playback_id"))
        // Pressing play records the movie at the head of the recent list with the type Movie.
        assertEquals("Movie", RecentStore.load(context).first().type)
        assertEquals("The Long Road", RecentStore.load(context).first().title)

        WatchedStore.markWatched(context, "movies", "201")
        // The badge is checked only after pause and resume, which is when the screen is expected
        // to re-read the watched store.
        detailController.pause().resume()
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.movieDetailWatched).visibility)
    }

    @Test
    fun anExtensionWithADotAndMissingDetailsAreHandled() {
        activate()
        open()
        row(movies, "Le Voyage (French)").performClick()
        val detail = detail(shadowOf(activity).nextStartedActivity)
        detail.findViewById<Button>(R.id.movieDetailPlayButton).performClick()
        // The expected URL has exactly one dot before avi, as the test name requires.
        assertEquals("${StandIns.providerUrl}/movie/demo/secret/204.avi", shadowOf(detail).nextStartedActivity.getStringExtra("stream_url"))

        // The preferences from settings() are cleared before the bare screen opens, so its play
        // click has no stream details to build from.
        settings().edit().clear().commit()
        // The intent carries only a name, so meta and synopsis fall back to their defaults.
        val bare = detail(Intent().putExtra("movie_name", "Unknown"))
        assertEquals("Movie details", text(bare, R.id.movieDetailMeta))
        assertEquals("No synopsis available.", text(bare, R.id.movieDetailSynopsis))
        bare.findViewById<Button>(R.id.movieDetailPlayButton).performClick()
        // The missing-details error replaces the meta text instead of starting a player.
        assertEquals("Missing movie stream details.", text(bare, R.id.movieDetailMeta))
    }

    @Test
    fun aRecycledRowWithABlankCoverKeepsItsFallbackIcon() {
        // nanoTime makes the URL unique on each run, so no cached copy can complete the load at
        // once.
        val cover = "${StandIns.providerUrl}/images/recycled-${System.nanoTime()}.png"
        // One item has a cover and one has a blank cover. Both click callbacks do nothing.
        val adapter = MovieAdapter(listOf(MovieItem("With Cover", 1, cover, "10", "mp4"), MovieItem("No Cover", 2, "", "10", "mp4")), {}, {})
        val parent = FrameLayout(context)
        // Two holders are made from the same parent with view type 0.
        val recycled = adapter.onCreateViewHolder(parent, 0)
        val other = adapter.onCreateViewHolder(parent, 0)
        // Both rows share one load of the cover; then one row is recycled for the movie without one.
        adapter.onBindViewHolder(recycled, 0)
        adapter.onBindViewHolder(other, 0)
        // The placeholder is recorded while the shared load is still pending.
        val placeholder = other.cover.drawable
        adapter.onBindViewHolder(recycled, 1)
        // Whatever the blank-cover bind leaves here must survive the pending load that this holder
        // first asked for.
        val fallback = recycled.cover.drawable
        // Picasso hands the load to its rows in one batch after 200 ms, on the test's paused clock.
        waitUntil("the cover") { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); other.cover.drawable !== placeholder }
        // assertSame checks that it is the very same drawable object, not merely an equal one.
        assertSame(fallback, recycled.cover.drawable)
    }

    @Test
    fun adultMoviesNeedThePin() {
        // Parental controls are enabled with a PIN before activate. The adult title is then hidden
        // and the count drops from five to four.
        context.getSharedPreferences("mac_parental_controls", 0).edit().putString("pin", "2468").putBoolean("enabled", true).commit()
        activate()
        open()
        assertEquals("Showing 4 movies", status)
        assertFalse(rowTexts(movies).contains("Hot Night XXX"))
        row(categories, "Adult Movies 18+").performClick()
        // Opening the adult category asks for the PIN in a dialog instead of listing movies.
        assertEquals("Parental PIN", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
    }

    @Test
    fun loadErrorsOfferRetry() {
        // Collects every text under the window's decor view, which includes the error panel.
        fun error() = texts(activity.window.decorView)
        // An empty username gives the login error. Adding playlist_type m3u gives the Xtream-only
        // error, and a wrong password gives HTTP 401.
        activate("username" to "")
        open()
        assertTrue(error().contains("Missing Xtream login details. Refresh account or set up the playlist again."))
        activate("username" to "", "playlist_type" to "m3u")
        open()
        assertTrue(error().contains("Movies require Xtream playlist details. M3U playlists can be used in Live TV."))
        activate("password" to "wrong")
        open()
        assertTrue(error().contains("Movie playlist load failed: HTTP 401"))
        // activate with no overrides runs on the same activity, so Retry must reload in place and
        // reach the full count.
        activate()
        viewWithText(activity.window.decorView, "Retry").performClick()
        waitUntil("the retry") { status == "Showing 5 movies" }
    }
}
