/*
 * Robolectric tests that drive SettingsActivity and the parental PIN checks through their real
 * views, then check saved preferences, toasts and started activities. The server URL and login
 * saved on the settings screen are read back by LiveChannelsActivity, which loads channels from
 * the StandIns provider, so the values typed in must match that provider's own. The PIN tests read
 * the latest toast and alert dialog as Robolectric's shadows record them.
 */
package com.dalbenex.app

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalbenex.stubs.StandIns
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
class SettingsActivityTest : AppTest() {
    /**
     * setup() takes the activity through create, start and resume, so its inputs already hold the
     * saved settings when a test reads them.
     */
    private fun openSettings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun input(settings: SettingsActivity, id: Int) = settings.findViewById<EditText>(id)

    /**
     * Depth-first search that returns the first EditText in a view tree, or null if there is none.
     * It is used for inputs that have no id here: the PIN field on the settings screen and the
     * field inside the PIN dialog.
     */
    private fun firstEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { firstEditText(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun savedPlaylistSettingsAreShownSavedAndUsedByLiveTv() {
        // commit() writes at once, so the values are stored before the activity reads them when it
        // is created.
        settings().edit().putString("server_url", "http://old.example").putString("username", "old").commit()
        val settings = openSettings()
        assertEquals("http://old.example", input(settings, R.id.serverInput).text.toString())
        assertEquals("old", input(settings, R.id.usernameInput).text.toString())

        // The trailing slash is typed on purpose, because the check below expects server_url to be
        // saved without it.
        input(settings, R.id.serverInput).setText("${StandIns.providerUrl}/")
        input(settings, R.id.usernameInput).setText(StandIns.providerUsername)
        input(settings, R.id.passwordInput).setText(StandIns.providerPassword)
        settings.findViewById<Button>(R.id.saveSettingsButton).performClick()
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast())
        assertTrue(settings.isFinishing)
        assertEquals(StandIns.providerUrl, settings().getString("server_url", ""))
        // With a server, username and password filled in, the playlist is saved as type xtream,
        // and saving does not activate the app.
        assertEquals("xtream", settings().getString("playlist_type", ""))
        assertFalse(ActivationManager.isActivated(context))

        val live = Robolectric.buildActivity(LiveChannelsActivity::class.java).setup().get()
        val status = live.findViewById<TextView>(R.id.liveStatusText)
        // The channel list loads from the StandIns provider, so the test waits for the status text
        // before reading the rows. The two channel names come from that provider's data.
        waitUntil("Live TV") { status.text.startsWith("Showing") }
        assertEquals(listOf("BBC One HD", "ITV 1"), rowTexts(live.findViewById<RecyclerView>(R.id.channelRecycler)))
    }

    @Test
    fun anM3uUrlWithoutAnXtreamLoginIsAnM3uPlaylist() {
        val settings = openSettings()
        input(settings, R.id.m3uUrlInput).setText("http://lists.example/my.m3u")
        settings.findViewById<Button>(R.id.saveSettingsButton).performClick()
        // Only the M3U field is filled, so the playlist is saved as type m3u with the URL exactly
        // as typed.
        assertEquals("m3u", settings().getString("playlist_type", ""))
        assertEquals("http://lists.example/my.m3u", settings().getString("playlist_url", ""))
    }

    @Test
    fun theParentalPinIsSetAndTurnedOff() {
        val settings = openSettings()
        val status = viewWithText(settings.window.decorView, "Parental controls: Off") as TextView
        viewWithText(settings.window.decorView, "Set Parental PIN").performClick()
        // Pressing the button while the field is still empty only shows a toast and sets no PIN.
        assertEquals("Enter a PIN", ShadowToast.getTextOfLatestToast())
        // The PIN field is taken as the first EditText in the view that follows the status text
        // within the same parent.
        firstEditText((status.parent as ViewGroup).getChildAt((status.parent as ViewGroup).indexOfChild(status) + 1))!!.setText("1357")
        viewWithText(settings.window.decorView, "Set Parental PIN").performClick()
        assertTrue(ParentalControls.isEnabled(settings))
        assertTrue(ParentalControls.verify(settings, "1357"))
        assertEquals("Parental controls: On", status.text.toString())
        viewWithText(settings.window.decorView, "Turn Off Parental PIN").performClick()
        assertFalse(ParentalControls.isEnabled(settings))
        assertEquals("Parental controls: Off", status.text.toString())
    }

    @Test
    fun aNewSessionAsksForThePinBeforeSettingsAndAdultContent() {
        // A PIN set in an earlier run of the app; this run starts locked.
        context.getSharedPreferences("mac_parental_controls", 0).edit().putString("pin", "1357").putBoolean("enabled", true).commit()
        assertTrue(ParentalControls.isBlocked(context, "Late 18_plus"))
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Advances the main looper's clock by 3.3 seconds, which runs anything the home screen
        // posted with a delay in that time, before the settings button is pressed.
        ShadowLooper.idleMainLooper(3300, TimeUnit.MILLISECONDS)
        home.findViewById<Button>(R.id.settingsButton).performClick()
        ShadowLooper.idleMainLooper()
        val pin = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Parental PIN", shadowOf(pin).title.toString())

        firstEditText(pin.window!!.decorView)!!.setText("0000")
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast())
        assertTrue(pin.isShowing)
        // A wrong PIN keeps the dialog open and starts no activity.
        assertNull(shadowOf(home).nextStartedActivity)

        firstEditText(pin.window!!.decorView)!!.setText("1357")
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertFalse(pin.isShowing)
        assertEquals(SettingsActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        // The right PIN unlocks this run, so the title that was blocked at the start is now
        // allowed.
        assertFalse(ParentalControls.isBlocked(context, "Late 18_plus"))
    }

    @Test
    fun adultTermsMatchAcrossSeparators() {
        assertTrue(ParentalControls.isAdultContent("Late 18_plus"))
        // A null argument is accepted, and the other names are still checked.
        assertTrue(ParentalControls.isAdultContent("Movies", null, "XXX-Night"))
        assertTrue(ParentalControls.isAdultContent("18+ Only"))
        assertFalse(ParentalControls.isAdultContent("Sports", "UK | Entertainment"))
        // No PIN is saved in this test, so even adult content is not blocked.
        assertFalse(ParentalControls.isBlocked(context, "Adult XXX"))
    }
}
