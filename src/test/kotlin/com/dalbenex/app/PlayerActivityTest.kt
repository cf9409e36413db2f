/*
 * Drives PlayerActivity under Robolectric with one of two kinds of intent. A live intent carries
 * the whole channel list and a start index, and a movie intent carries a playback type and id.
 * Keys go through dispatchKeyEvent as down/up pairs, and the shadow VideoView reports the URI and
 * play state the activity set. The movie tests also check what the player writes to stores that
 * outlive one activity instance: watched marks and the resume position.
 */
package com.dalbenex.app

import android.content.Intent
import android.view.KeyEvent
import android.widget.TextView
import android.widget.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest : AppTest() {
    /**
     * There are three URLs, so stepping past either end must wrap within this list.
     */
    private val urls = arrayListOf("http://p.example/live/u/p/1.m3u8", "http://p.example/live/u/p/2.m3u8", "http://p.example/live/u/p/3.m3u8")

    /**
     * The URL and name match the index, and the full lists are passed so the player can step
     * between channels.
     */
    private fun live(index: Int) = Intent(context, PlayerActivity::class.java)
        .putExtra("stream_url", urls[index]).putExtra("channel_name", "Channel ${index + 1}")
        .putStringArrayListExtra("channel_urls", urls)
        .putStringArrayListExtra("channel_names", arrayListOf("Channel 1", "Channel 2", "Channel 3"))
        .putExtra("channel_index", index)

    /**
     * Has no channel lists but does have a playback type and id, which key the watched and resume
     * records checked below.
     */
    private val movie = Intent().putExtra("stream_url", "http://p.example/movie/u/p/201.mkv").putExtra("channel_name", "The Long Road")
        .putExtra("playback_type", "movies").putExtra("playback_id", "201").putExtra("playback_title", "The Long Road")

    private fun play(intent: Intent) = Robolectric.buildActivity(PlayerActivity::class.java, intent.setClass(context, PlayerActivity::class.java)).setup()

    private fun video(player: PlayerActivity): ShadowVideoView = shadowOf(player.findViewById<VideoView>(R.id.playerView))

    private fun position(player: PlayerActivity) = player.findViewById<VideoView>(R.id.playerView).currentPosition

    /**
     * Both halves are sent, so a handler reacting to either down or up still fires.
     */
    private fun press(player: PlayerActivity, key: Int) {
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
    }

    private fun title(player: PlayerActivity) = player.findViewById<TextView>(R.id.playerTitle).text.toString()

    @Test
    fun liveChannelsSwitchUpAndDownAndWrap() {
        val player = play(live(1)).get()
        assertEquals(urls[1], video(player).videoURIString)
        assertEquals("Channel 2", title(player))
        // From index 1, up goes to 2. Channel up from 2 then wraps to 0, and down from 0 wraps
        // back to 2.
        press(player, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(urls[2], video(player).videoURIString)
        assertEquals("Channel 3", title(player))
        press(player, KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals(urls[0], video(player).videoURIString)
        press(player, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(urls[2], video(player).videoURIString)
        // Switching channels leaves the video started.
        assertEquals(ShadowVideoView.START, video(player).currentVideoState)
    }

    @Test
    fun okPausesAndResumes() {
        val player = play(live(0)).get()
        press(player, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(ShadowVideoView.PAUSE, video(player).currentVideoState)
        press(player, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertEquals(ShadowVideoView.START, video(player).currentVideoState)
    }

    @Test
    fun moviesSeekAndLiveDoesNot() {
        val film = play(movie).get()
        press(film, KeyEvent.KEYCODE_DPAD_RIGHT)
        press(film, KeyEvent.KEYCODE_DPAD_RIGHT)
        // Each right press moves 10 000 ms, so two presses give 20 000 and one left press brings
        // it back to 10 000.
        assertEquals(20_000, position(film))
        press(film, KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(10_000, position(film))

        val channel = play(live(0)).get()
        press(channel, KeyEvent.KEYCODE_DPAD_RIGHT)
        // A live channel ignores the seek: the position stays 0 and the URL is unchanged.
        assertEquals(0, position(channel))
        assertEquals(urls[0], video(channel).videoURIString)
    }

    @Test
    fun aPlayedMovieIsWatched() {
        play(movie)
        // setup alone marks the movie watched. The mark is keyed by type, so the same id under
        // series is not watched.
        assertTrue(WatchedStore.isWatched(context, "movies", "201"))
        assertEquals(false, WatchedStore.isWatched(context, "series", "201"))
    }

    @Test
    fun aMovieLeftPartWayResumesWhereItWasLeftUntilItEnds() {
        val first = play(movie)
        repeat(3) { press(first.get(), KeyEvent.KEYCODE_DPAD_RIGHT) }
        // The activity is torn down after three seeks, at 30 000 ms, which is what the next play
        // resumes from.
        first.pause().stop().destroy()

        val second = play(movie)
        assertEquals(30_000, position(second.get()))
        // Completion is simulated with a null player. It clears the saved point, so the third play
        // starts at 0.
        video(second.get()).onCompletionListener.onCompletion(null)
        second.pause().stop().destroy()

        assertEquals(0, position(play(movie).get()))
    }
}
