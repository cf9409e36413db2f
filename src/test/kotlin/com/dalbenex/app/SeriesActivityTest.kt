/*
 * Drives SeriesActivity and SeasonActivity under Robolectric using the view ids from the layouts.
 * open waits until the status line shows either results or a failure. openSeason then clicks a
 * series, builds SeasonActivity from the intent that click started, and waits for its seasons. The
 * episode tests go on to build PlayerActivity from the intent the season screen started, then
 * pause and resume the season screen. This is how watched marks, the next-episode card and the
 * last-episode store get checked across screens.
 */
package com.dalbenex.app

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalbenex.stubs.StandIns
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SeriesActivityTest : AppTest() {
    private lateinit var activity: SeriesActivity
    private val status get() = activity.findViewById<TextView>(R.id.seriesStatusText).text.toString()
    private val categories get() = activity.findViewById<RecyclerView>(R.id.seriesCategoryRecycler)
    private val series get() = activity.findViewById<RecyclerView>(R.id.seriesRecycler)

    /**
     * Passes favourites as the open_favourites extra. The wait ends on either prefix, so error
     * screens return too.
     */
    private fun open(favourites: Boolean = false): SeriesActivity {
        val intent = Intent(context, SeriesActivity::class.java).putExtra("open_favourites", favourites)
        activity = Robolectric.buildActivity(SeriesActivity::class.java, intent).setup().get()
        waitUntil("the series") { status.startsWith("Showing") || status.startsWith("Could not") }
        return activity
    }

    /** Opens a series from the grid as a person does, and waits for its seasons. */
    private fun openSeason(name: String): ActivityController<SeasonActivity> {
        row(series, name).performClick()
        val controller = Robolectric.buildActivity(SeasonActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        // The wait ends on success or on a failure, so a failed load does not hang the test.
        waitUntil("the seasons") { seasonStatus(controller.get()) == "Choose a season" || seasonStatus(controller.get()).startsWith("Failed") }
        return controller
    }

    private fun seasonStatus(season: SeasonActivity) = season.findViewById<TextView>(R.id.seasonStatusText).text.toString()

    private fun search(text: String) {
        activity.findViewById<EditText>(R.id.seriesSearchInput).setText(text)
        // The paused looper is advanced 180 ms so the pending search runs before the caller reads
        // the list.
        ShadowLooper.idleMainLooper(180, TimeUnit.MILLISECONDS)
    }

    @Test
    fun categoriesAndRecentlyAddedLoad() {
        activate()
        // The provider gives Harbour Lights a boolean in its backdrop array; the list still loads.
        open()
        // Two fixed entries come first, followed by the provider's five categories.
        assertEquals(listOf("Favorite Series", "Recently Added Series", "All", "US Comedy", "UK Drama", "Kids Series", "Late 18_plus"), rowTexts(categories))
        assertEquals("Showing 5 series", status)
        row(categories, "Recently Added Series").performClick()
        // Recently Added lists all five series, with The Office Party first and Office last.
        assertEquals(listOf("The Office Party", "Harbour Lights", "Night Shift", "Cartoon Club", "Office"), rowTexts(series))
    }

    @Test
    fun searchIsRankedAndLanguageFilters() {
        activate()
        open()
        search("office")
        // Three series match, returned in ranked order rather than list order. The exact title
        // Office leads, and Cartoon Club is included even though its title lacks the word.
        assertEquals("Search found 3 series", status)
        assertEquals(listOf("Office", "The Office Party", "Cartoon Club"), rowTexts(series))
        search("")
        val language = activity.findViewById<Button>(R.id.seriesLanguageButton)
        // One click selects English. Four of the five series remain and Cartoon Club is dropped.
        language.performClick()
        assertEquals("Language: English", language.text.toString())
        assertEquals(listOf("Harbour Lights", "The Office Party", "Office", "Night Shift"), rowTexts(series))
    }

    @Test
    fun favouritesAreKeptAndOpenOnTheirOwn() {
        activate()
        open()
        row(series, "Office").performLongClick()
        assertEquals("Added favorite", ShadowToast.getTextOfLatestToast())
        // A fresh activity with the flag shows only the favourites category, so the favourite was
        // stored outside the first instance.
        open(favourites = true)
        assertEquals(listOf("Favorite Series"), rowTexts(categories))
        assertEquals(listOf("Office"), rowTexts(series))
        assertEquals("Showing 1 series favorites", status)
    }

    @Test
    fun theSeasonScreenShowsSeasonsInOrderAndTheirEpisodes() {
        activate()
        open()
        val season = openSeason("Harbour Lights").get()
        // Year, genre and rating are joined with two spaces around each bar, and no duration is
        // shown.
        assertEquals("2020  |  Drama  |  Rating 8.1", season.findViewById<TextView>(R.id.seriesDetailMeta).text.toString())
        assertEquals("A coastal town keeps its secrets.", season.findViewById<TextView>(R.id.seriesDetailSynopsis).text.toString())
        val list = season.findViewById<RecyclerView>(R.id.episodeRecycler)
        // Each row shows the season number and its episode count, in ascending season order.
        assertEquals(listOf("SEASON 1\n2 EPISODES", "SEASON 2\n1 EPISODES"), rowTexts(list))
        // Clicking a season swaps the same list to its episodes and sets the title.
        rows(list)[0].performClick()
        assertEquals("Harbour Lights - Season 1", season.findViewById<TextView>(R.id.seasonTitleText).text.toString())
        assertEquals(listOf("Arrival", "Storm"), rowTexts(list))
        // Back returns to the season list inside the same activity instead of closing it.
        season.onBackPressed()
        assertEquals("Choose a season", seasonStatus(season))
        assertEquals(listOf("SEASON 1\n2 EPISODES", "SEASON 2\n1 EPISODES"), rowTexts(list))
    }

    @Test
    fun playingAnEpisodeMarksItAndOffersTheNextOne() {
        activate()
        open()
        val controller = openSeason("Harbour Lights")
        val season = controller.get()
        val list = season.findViewById<RecyclerView>(R.id.episodeRecycler)
        // The next-episode card stays hidden until an episode has been played.
        assertEquals(View.GONE, season.findViewById<View>(R.id.playNextEpisodeCard).visibility)
        rows(list)[0].performClick()
        // The Play button inside the Storm row starts playback, not a click on the row itself.
        viewWithText(row(list, "Storm"), "Play").performClick()
        val play = shadowOf(season).nextStartedActivity
        assertEquals("${StandIns.providerUrl}/series/demo/secret/3012.mp4", play.getStringExtra("stream_url"))
        // The series id and the reliable-sequence flag travel with the intent, so the player can
        // record the episode.
        assertEquals(301, play.getIntExtra("series_id", 0))
        assertTrue(play.getBooleanExtra("episode_sequence_reliable", false))
        assertEquals("Storm", RecentStore.load(context).first().title)

        // The player the season screen started marks the episode and remembers it.
        Robolectric.buildActivity(PlayerActivity::class.java, play).setup()
        // Pause and resume make the season screen re-read the watched marks and the last episode.
        controller.pause().resume()
        assertEquals(View.VISIBLE, viewWithText(row(list, "Storm"), "Watched").visibility)
        assertEquals(View.GONE, viewWithText(row(list, "Arrival"), "Watched").visibility)

        val card = season.findViewById<View>(R.id.playNextEpisodeCard)
        assertEquals(View.VISIBLE, card.visibility)
        // After the last episode of season 1 comes the first of season 2, shown as SxxEyy followed
        // by the title.
        assertEquals("S02E01 - New Tide", season.findViewById<TextView>(R.id.playNextEpisodeSubtitle).text.toString())
        card.performClick()
        // The card starts the next episode's own stream, which has a different extension.
        assertEquals("${StandIns.providerUrl}/series/demo/secret/3013.mkv", shadowOf(season).nextStartedActivity.getStringExtra("stream_url"))
    }

    @Test
    fun episodesWithoutNumbersOfferNoNextOne() {
        activate()
        open()
        val controller = openSeason("Office")
        val list = controller.get().findViewById<RecyclerView>(R.id.episodeRecycler)
        // The first click opens the only season. The second click, on the first episode row,
        // starts playback.
        rows(list)[0].performClick()
        rows(list)[0].performClick()
        val play = shadowOf(controller.get()).nextStartedActivity
        // These episodes carry no numbers, so the intent marks the sequence as unreliable.
        assertFalse(play.getBooleanExtra("episode_sequence_reliable", true))
        Robolectric.buildActivity(PlayerActivity::class.java, play).setup()
        // Even after the player has run, nothing is stored as the last episode of series 303.
        assertEquals(null, LastEpisodeStore.load(context, 303))
    }

    @Test
    fun adultSeriesNeedThePin() {
        context.getSharedPreferences("mac_parental_controls", 0).edit().putString("pin", "2468").putBoolean("enabled", true).commit()
        activate()
        open()
        assertEquals("Showing 4 series", status)
        assertFalse(rowTexts(series).contains("Night Shift"))
        row(categories, "Late 18_plus").performClick()
        assertEquals("Parental PIN", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
    }

    @Test
    fun loadErrorsAreShown() {
        fun error() = texts(activity.window.decorView)
        // An empty server_url gives the login error, and adding m3u gives the Xtream-only error
        // instead.
        activate("server_url" to "")
        open()
        assertTrue(error().contains("Missing Xtream login details. Refresh account or set up the playlist again."))
        activate("server_url" to "", "playlist_type" to "m3u")
        open()
        assertTrue(error().contains("Series require Xtream playlist details. M3U playlists can be used in Live TV."))
        activate("password" to "wrong")
        open()
        assertTrue(error().contains("Series playlist load failed: HTTP 401"))

        activate()
        // With no series_id the season screen reports missing details at once, with no wait.
        val missing = Robolectric.buildActivity(SeasonActivity::class.java, Intent(context, SeasonActivity::class.java)).setup().get()
        assertEquals("Missing series or login details.", seasonStatus(missing))
        activate("password" to "wrong")
        // With series_id 301 and a wrong password, the failure arrives after the load, so the test
        // waits for the Failed prefix.
        val refused = Robolectric.buildActivity(SeasonActivity::class.java, Intent(context, SeasonActivity::class.java).putExtra("series_id", 301)).setup().get()
        waitUntil("the failure") { seasonStatus(refused).startsWith("Failed: ") }
    }
}
