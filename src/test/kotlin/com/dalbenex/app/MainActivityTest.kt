package com.dalbenex.app

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    private val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()

    private fun assertHomeAfterSplash(activity: MainActivity) {
        val home = activity.findViewById<View>(R.id.mainMenuRoot)
        assertEquals(View.GONE, home.visibility)
        ShadowLooper.idleMainLooper(3300, TimeUnit.MILLISECONDS)
        assertEquals(View.VISIBLE, home.visibility)
        val labels = listOf(R.id.btnLive, R.id.favoritesButton, R.id.btnMovies, R.id.movieFavoritesButton, R.id.btnSeries,
            R.id.seriesFavoritesButton, R.id.settingsButton, R.id.reloadButton, R.id.updateButton, R.id.refreshAccountButton,
            R.id.aboutButton).map { activity.findViewById<Button>(it).text.toString() }
        assertEquals("Live TV", labels[0])
        assertEquals("About", labels.last())
        assertEquals("Playlist checker: waiting for activation", activity.findViewById<TextView>(R.id.playlistHealthLine).text.toString())
        assertEquals("Playlist: activation required", activity.findViewById<TextView>(R.id.playlistExpiryLine).text.toString())
        assertEquals("MAC Player v1.0", activity.findViewById<TextView>(R.id.appVersionLine).text.toString())
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val code = ActivationManager.activationCode(activity)
        assertTrue(code, code.startsWith("AND"))
        assertTrue(dialogTexts(dialog).contains(code))
        assertTrue(dialogTexts(dialog).contains("Activate MAC Player"))
    }

    @Test
    fun phoneHomeOpensAfterTheSplashWithTheActivationDialog() {
        val activity = launch()
        assertEquals("Scan with phone\n${ActivationManager.activationCode(activity)}\nPlaylist  |  Favourites",
            activity.findViewById<TextView>(R.id.remoteToolsText).text.toString())
        assertHomeAfterSplash(activity)
    }

    @Test
    fun tvHomeIsBuiltInCodeWithoutATouchscreen() {
        touchscreen(false)
        val activity = launch()
        assertTrue(TvUi.isTvDevice(activity))
        assertHomeAfterSplash(activity)
    }
}
