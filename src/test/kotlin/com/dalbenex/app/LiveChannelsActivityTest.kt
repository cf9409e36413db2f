package com.dalbenex.app

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalbenex.stubs.StandIns
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
class LiveChannelsActivityTest : AppTest() {
    private lateinit var activity: LiveChannelsActivity
    private val status get() = activity.findViewById<TextView>(R.id.liveStatusText).text.toString()
    private val categories get() = activity.findViewById<RecyclerView>(R.id.categoryRecycler)
    private val channels get() = activity.findViewById<RecyclerView>(R.id.channelRecycler)

    private fun open(vararg extras: Pair<String, Any>): LiveChannelsActivity {
        val intent = Intent(context, LiveChannelsActivity::class.java)
        extras.forEach { (key, value) -> if (value is Boolean) intent.putExtra(key, value) else intent.putExtra(key, value.toString()) }
        activity = Robolectric.buildActivity(LiveChannelsActivity::class.java, intent).setup().get()
        return activity
    }

    private fun loaded(): LiveChannelsActivity {
        waitUntil("the channels") { status.startsWith("Showing") || status.startsWith("Search found") || status.startsWith("Could not") }
        return activity
    }

    private fun search(text: String) {
        activity.findViewById<EditText>(R.id.searchInput).setText(text)
        ShadowLooper.idleMainLooper(180, TimeUnit.MILLISECONDS)
    }

    private fun errorText(): List<String> = texts(activity.window.decorView as FrameLayout)

    @Test
    fun xtreamCategoriesChannelsAndEpgLoad() {
        activate()
        open()
        loaded()
        assertEquals(listOf("Favorites", "All", "France | News", "UK | Entertainment", "Sports Live", "Adult XXX"), rowTexts(categories))
        assertEquals("Showing 2 channels", status)
        assertEquals(listOf("BBC One HD", "ITV 1"), rowTexts(channels))
        waitUntil("the programme guide") { texts(row(channels, "BBC One HD")).contains("Now: BBC One HD Live") }
        assertTrue(texts(row(channels, "BBC One HD")).contains("Next: BBC One HD Tonight"))
    }

    @Test
    fun anM3uPlaylistIsFollowedThroughItsRedirect() {
        activate("playlist_type" to "m3u", "playlist_url" to "${StandIns.providerUrl}/short/playlist.m3u?username=demo&password=secret")
        open()
        loaded()
        assertEquals(listOf("Favorites", "All", "France | News", "UK | Entertainment", "Sports", "Adult XXX", "Test Feeds"), rowTexts(categories))
        row(categories, "All").performClick()
        // Separator rows are dropped from Xtream lists only; an M3U playlist keeps every entry.
        assertEquals("Showing 8 channels", status)
        row(channels, "Sky Sports Main Event").performClick()
        val player = shadowOf(activity).nextStartedActivity
        assertEquals("${StandIns.providerUrl}/live/demo/secret/104.m3u8", player.getStringExtra("stream_url"))
    }

    @Test
    fun searchClearAndLanguageFilterTheChannels() {
        activate()
        open()
        loaded()
        search("sky")
        assertEquals("Search found 1 channels", status)
        assertEquals(listOf("Sky Sports Main Event"), rowTexts(channels))
        activity.findViewById<Button>(R.id.clearSearchButton).performClick()
        assertEquals("", activity.findViewById<EditText>(R.id.searchInput).text.toString())
        assertEquals("Showing 2 channels", status)

        row(categories, "All").performClick()
        val language = activity.findViewById<Button>(R.id.liveLanguageButton)
        language.performClick()
        assertEquals("Language: English", language.text.toString())
        assertEquals(listOf("BBC One HD", "ITV 1", "Sky Sports Main Event"), rowTexts(channels))
        language.performClick()
        assertEquals("Language: French", language.text.toString())
        assertEquals(listOf("France 24"), rowTexts(channels))
    }

    @Test
    fun favouritesAreKeptAndOpenOnTheirOwn() {
        activate()
        open()
        loaded()
        row(channels, "ITV 1").performLongClick()
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast())
        assertEquals(setOf("102"), context.getSharedPreferences("mac_iptv_favourites", 0).getStringSet("favourite_ids", null))

        open("open_favourites" to true)
        loaded()
        assertEquals(listOf("Favorites"), rowTexts(categories))
        assertEquals("Showing 1 live favorites", status)
        row(channels, "ITV 1").performLongClick()
        assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast())
        assertEquals("Showing 0 live favorites", status)
    }

    @Test
    fun aPreferredSearchFromHomeAppliesOnce() {
        activate()
        open("preferred_channel_search" to "Sky Sports")
        loaded()
        ShadowLooper.idleMainLooper(180, TimeUnit.MILLISECONDS)
        assertEquals("Sky Sports", activity.findViewById<EditText>(R.id.searchInput).text.toString())
        assertEquals(listOf("Sky Sports Main Event"), rowTexts(channels))
    }

    @Test
    fun openingAChannelHandsThePlayerItsNeighboursAndRemembersIt() {
        activate()
        open()
        loaded()
        row(channels, "ITV 1").performClick()
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals("${StandIns.providerUrl}/live/demo/secret/102.m3u8", player.getStringExtra("stream_url"))
        assertEquals("ITV 1", player.getStringExtra("channel_name"))
        assertEquals(listOf("BBC One HD", "ITV 1"), player.getStringArrayListExtra("channel_names"))
        assertEquals(1, player.getIntExtra("channel_index", -1))
        val recent = RecentStore.load(context).first()
        assertEquals("ITV 1", recent.title)
        assertEquals("Live TV", recent.type)
        assertEquals(player.getStringExtra("stream_url"), recent.streamUrl)
    }

    @Test
    fun adultChannelsStayHiddenUntilThePinIsGiven() {
        context.getSharedPreferences("mac_parental_controls", 0).edit().putString("pin", "2468").putBoolean("enabled", true).commit()
        activate()
        open()
        loaded()
        row(categories, "All").performClick()
        assertFalse(rowTexts(channels).contains("Red Light XXX"))
        row(categories, "Adult XXX").performClick()
        val pin = ShadowAlertDialog.getLatestAlertDialog()
        assertNotNull(pin)
        assertEquals("Parental PIN", shadowOf(pin).title.toString())
        assertEquals("Showing 6 channels", status)
    }

    @Test
    fun loadErrorsOfferRetry() {
        activate("username" to "")
        open()
        loaded()
        assertTrue(errorText().contains("Xtream login missing. Refresh account or set up the playlist again."))

        activate("password" to "wrong")
        open()
        loaded()
        assertTrue(errorText().contains("Playlist load failed: HTTP 401"))

        activate("server_url" to "http://127.0.0.1:9")
        open()
        loaded()
        assertEquals("Could not load Live TV", status)
        assertTrue(errorText().any { it.startsWith("Playlist load failed: ") })
        activate()
        viewWithText(activity.window.decorView, "Retry").performClick()
        loaded()
        assertEquals("Showing 2 channels", status)
        assertFalse(errorText().contains("Retry"))
    }
}
