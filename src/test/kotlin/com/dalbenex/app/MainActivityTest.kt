package com.dalbenex.app

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dalbenex.stubs.StandIns
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    private val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()

    /** Launches the app and lets the splash pass. */
    private fun home(): MainActivity = launch().also { ShadowLooper.idleMainLooper(3300, TimeUnit.MILLISECONDS) }

    /**
     * Home of an activated app. The licence stand-in refuses the account refresh that follows the
     * splash; once it has locked the app, the settings are written again as a renewed licence would.
     */
    private fun activatedHome(): MainActivity {
        activate()
        val activity = home()
        waitUntil("the licence refresh") { settings().getString("activation_status", "") == "locked" }
        activate()
        return activity
    }

    /** Home of an activated app whose licence server cannot be reached, which keeps the activation. */
    private fun unreachableLicenceHome(vararg extra: Pair<String, String>): MainActivity {
        activate(*extra)
        StandIns.stopHttps()
        return home()
    }

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun activationDialog(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }

    private fun dialogStatus(dialog: Dialog) = viewWithText(dialog.window!!.decorView, "Check Activation").let { button ->
        ((button.parent as LinearLayout).getChildAt(4) as TextView).text.toString()
    }

    private fun latestAlert(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    private fun alertTitle() = latestAlert()?.let { shadowOf(it).title.toString() }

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
        assertEquals("Playlist: activation required", text(activity, R.id.playlistExpiryLine))
        assertEquals("Playlist checker: waiting for activation", text(activity, R.id.playlistHealthLine))
        assertEquals("MAC Player v1.0", text(activity, R.id.appVersionLine))
        val dialog = activationDialog()
        val code = ActivationManager.activationCode(activity)
        assertTrue(code, code.startsWith("AND"))
        assertTrue(dialogTexts(dialog).contains(code))
        assertTrue(dialogTexts(dialog).contains("Activate MAC Player"))
    }

    @Test
    fun phoneHomeOpensAfterTheSplashWithTheActivationDialog() {
        val activity = launch()
        assertEquals("Scan with phone\n${ActivationManager.activationCode(activity)}\nPlaylist  |  Favourites",
            text(activity, R.id.remoteToolsText))
        assertHomeAfterSplash(activity)
    }

    @Test
    fun tvHomeIsBuiltInCodeWithoutATouchscreen() {
        touchscreen(false)
        val activity = launch()
        assertTrue(TvUi.isTvDevice(activity))
        assertHomeAfterSplash(activity)
    }

    @Test
    fun checkActivationIsRefusedAndTheLockIsSavedAndShown() {
        val activity = home()
        val dialog = activationDialog()
        click(dialog, "Check Activation")
        val code = ActivationManager.activationCode(activity)
        waitUntil("the licence answer") { dialogStatus(dialog) == "No active licence for $code (HTTP 403)" }
        assertEquals("locked", settings().getString("activation_status", ""))
        assertEquals("Playlist checker: Not working - account locked", text(activity, R.id.playlistHealthLine))
        assertTrue(dialog.isShowing)
        assertFalse(ActivationManager.isActivated(activity))
    }

    @Test
    fun theDialogRefreshesTheLicenceEveryFifteenSeconds() {
        home()
        val dialog = activationDialog()
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS)
        assertEquals("Waiting for playlist setup.", dialogStatus(dialog))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        waitUntil("the refresh answer") { dialogStatus(dialog).startsWith("No active licence") }
    }

    @Test
    fun thePollSkipsARefreshThatIsStillRunning() {
        val activity = launch()
        val dialog = Dialog(activity).apply { show() }
        val refresh = Button(activity)
        var clicks = 0
        refresh.setOnClickListener { clicks++ }
        refresh.isEnabled = false
        ActivationPollRunnable(dialog, refresh, android.os.Handler(android.os.Looper.getMainLooper())).run()
        assertEquals(0, clicks)
        refresh.isEnabled = true
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        assertEquals(1, clicks)
        dialog.dismiss()
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        assertEquals(1, clicks)
    }

    @Test
    fun payRenewOpensThePaymentPageForTheCode() {
        val activity = home()
        click(activationDialog(), "Pay / Renew")
        val code = ActivationManager.activationCode(activity)
        waitUntil("the payment page") { shadowOf(activity).peekNextStartedActivity() != null }
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://payments.example/pay?code=$code", page.dataString)
    }

    @Test
    fun payRenewShowsWhyPaymentCouldNotStart() {
        home()
        val dialog = activationDialog()
        StandIns.stopHttps()
        try {
            click(dialog, "Pay / Renew")
            waitUntil("the failure") { dialogStatus(dialog).startsWith("Payment could not be started: ") }
        } finally {
            StandIns.start()
        }
    }

    @Test
    fun settingsFromTheActivationDialogClosesItAndOpensSettings() {
        val activity = home()
        val dialog = activationDialog()
        click(dialog, "Settings")
        assertFalse(dialog.isShowing)
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun eachSectionOpensWhenActivatedAndAsksForActivationOtherwise() {
        val buttons = mapOf(
            R.id.btnLive to (LiveChannelsActivity::class.java to false),
            R.id.favoritesButton to (LiveChannelsActivity::class.java to true),
            R.id.btnMovies to (MoviesActivity::class.java to false),
            R.id.movieFavoritesButton to (MoviesActivity::class.java to true),
            R.id.btnSeries to (SeriesActivity::class.java to false),
            R.id.seriesFavoritesButton to (SeriesActivity::class.java to true)
        )
        val locked = home()
        ShadowDialog.getLatestDialog().dismiss()
        buttons.keys.forEach { id ->
            locked.findViewById<Button>(id).performClick()
            assertNull(shadowOf(locked).nextStartedActivity)
            assertTrue(ShadowDialog.getLatestDialog().isShowing)
            ShadowDialog.getLatestDialog().dismiss()
        }

        val activity = unreachableLicenceHome()
        buttons.forEach { (id, target) ->
            activity.findViewById<Button>(id).performClick()
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(target.first.name, started.component?.className)
            assertEquals(target.second, started.getBooleanExtra("open_favourites", false))
        }
    }

    @Test
    fun anUpdateIsOfferedDownloadedAndHandedToTheInstaller() {
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        val activity = home()
        val update = activity.findViewById<Button>(R.id.updateButton)
        waitUntil("the update feed") { update.text.toString() == "Update Available" }
        assertEquals("Update available: 1.1", text(activity, R.id.statusText))
        update.performClick()
        assertEquals("Update available", alertTitle())
        latestAlert()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the installer") { shadowOf(activity).peekNextStartedActivity() != null }
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://com.dalbenex.app.fileprovider/updates/MACPlayer-1.1.apk", installer.dataString)
        assertTrue(java.io.File(activity.getExternalFilesDir("Download"), "MACPlayer-1.1.apk").length() > 500_000)
    }

    @Test
    fun installsMustBeAllowedBeforeTheInstallerOpens() {
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        val activity = home()
        val update = activity.findViewById<Button>(R.id.updateButton)
        waitUntil("the update feed") { update.text.toString() == "Update Available" }
        update.performClick()
        latestAlert()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the allow dialog") { alertTitle() == "Allow update installs" }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aCurrentVersionIsUpToDate() {
        val installed = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        installed.versionCode = 2
        if (Build.VERSION.SDK_INT >= 28) installed.longVersionCode = 2
        val update = home().findViewById<Button>(R.id.updateButton)
        waitUntil("the up-to-date answer") {
            if (alertTitle() != "Up to date") update.performClick()
            alertTitle() == "Up to date"
        }
        assertEquals("MAC Player is up to date. v1.0", shadowOf(latestAlert()!!).message.toString())
    }

    @Test
    fun aFailingUpdateFeedSaysSo() {
        StandIns.stopHttps()
        val activity = home()
        val update = activity.findViewById<Button>(R.id.updateButton)
        waitUntil("the failure") {
            if (!text(activity, R.id.statusText).startsWith("Could not check")) update.performClick()
            text(activity, R.id.statusText).startsWith("Could not check for updates: ")
        }
    }

    @Test
    fun refreshAccountMeetsTheRefusingLicenceAndLocksTheApp() {
        val activity = unreachableLicenceHome()
        waitUntil("the unreachable refresh") { !appThreadsRunning() }
        assertTrue(ActivationManager.isActivated(activity))
        StandIns.start()
        activity.findViewById<Button>(R.id.refreshAccountButton).performClick()
        assertEquals("Refreshing account...", ShadowToast.getTextOfLatestToast())
        waitUntil("the locked answer") { settings().getString("activation_status", "") == "locked" }
        assertFalse(ActivationManager.isActivated(activity))
        assertEquals("", settings().getString("server_url", ""))
        assertTrue(activationDialog().isShowing)
    }

    @Test
    fun reloadPlaylistAndAbout() {
        val activity = home()
        activity.findViewById<Button>(R.id.reloadButton).performClick()
        assertEquals("Playlist will reload when you open a section.", ShadowToast.getTextOfLatestToast())
        activity.findViewById<Button>(R.id.aboutButton).performClick()
        assertEquals("About MAC Player", alertTitle())
        assertTrue(shadowOf(latestAlert()!!).message.toString().contains("resume support"))
    }

    @Test
    fun theFooterShowsTheActivation() {
        val activity = unreachableLicenceHome("activation_expires" to "2099-01-01", "activation_nickname" to "Living room", "paid_at" to "2026-01-02")
        assertEquals("Playlist: active - expires 2099-01-01", text(activity, R.id.playlistExpiryLine))
        assertEquals("Playlist checker: Working - Xtream activation", text(activity, R.id.playlistHealthLine))
        assertEquals("PAID ACTIVATION", text(activity, R.id.licenceActivationLine))
        assertEquals("Nickname: Living room\nCode: ANDTEST01", text(activity, R.id.homeIdentityLine))
    }

    @Test
    fun theLicenceLineTellsFreeTrialAndPaidApart() {
        assertEquals("FREE ACTIVATION", text(unreachableLicenceHome("paid_at" to "free_admin"), R.id.licenceActivationLine))
        assertEquals("TRIAL ACTIVATION", text(unreachableLicenceHome("paid_at" to ""), R.id.licenceActivationLine))
        assertEquals("PAID ACTIVATION", text(unreachableLicenceHome("licence_status" to "paid"), R.id.licenceActivationLine))
    }

    @Test
    fun footballCardsMergeTheFeedAndWatchOpensLiveSearch() {
        val activity = activatedHome()
        val cards = activity.findViewById<LinearLayout>(R.id.eplCardsContainer)
        waitUntil("the fixture feed") { texts(cards).contains("England") }
        val shown = texts(cards)
        assertTrue(shown.containsAll(listOf("Croatia", "2 - 1", "23' Kane ENG  |  71' Modric CRO", "BBC One, FOX, TSN")))
        // The featured Manchester United match of the built-in list stays beside the feed.
        assertTrue(shown.contains("Manchester United"))
        assertFalse(shown.contains("Unavailable"))
        val englandCard = (0 until cards.childCount).map { cards.getChildAt(it) }.first { texts(it).contains("England") }
        englandCard.performClick()
        val details = ShadowDialog.getLatestDialog()
        assertTrue(dialogTexts(details).contains("Available channels: BBC One, FOX, TSN"))
        click(details, "Watch / Play")
        val live = shadowOf(activity).nextStartedActivity
        assertEquals(LiveChannelsActivity::class.java.name, live.component?.className)
        assertEquals("England Croatia BBC One", live.getStringExtra("preferred_channel_search"))
    }

    @Test
    fun recentlyWatchedShowsTheNewestFiveAndOpensThem() {
        for (i in 1..6) RecentStore.add(context, "Movie", "Film $i", "", "http://127.0.0.1/movie/$i.mp4")
        RecentStore.add(context, "Live TV", "Sky Sports Main Event", "Channel", "", "Sky Sports")
        RecentStore.add(context, "Series", "Lost Episode")
        val activity = activatedHome()
        val recent = activity.findViewById<LinearLayout>(R.id.recentItemsContainer)
        val titles = (0 until recent.childCount).map { texts(recent.getChildAt(it)).first() }
        assertEquals(listOf("Lost Episode", "Sky Sports Main Event", "Film 6", "Film 5", "Film 4"), titles)

        recent.getChildAt(2).performClick()
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals("http://127.0.0.1/movie/6.mp4", player.getStringExtra("stream_url"))
        assertEquals("Film 6", player.getStringExtra("channel_name"))

        recent.getChildAt(1).performClick()
        assertEquals("Sky Sports", shadowOf(activity).nextStartedActivity.getStringExtra("preferred_channel_search"))

        recent.getChildAt(0).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("This recent item is unavailable.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun qrCodesLoadFromTheQrServiceAndOpenTheirPages() {
        val activity = home()
        val code = ActivationManager.activationCode(activity)
        val playlistQr = activity.findViewById<ImageView>(R.id.playlistQrImage)
        val favouritesQr = activity.findViewById<ImageView>(R.id.favouritesQrImage)
        waitUntil("the QR images") { playlistQr.drawable != null && favouritesQr.drawable != null }
        playlistQr.performClick()
        assertEquals("https://device-portal.example/activate.html?code=$code", shadowOf(activity).nextStartedActivity.dataString)
        favouritesQr.performClick()
        assertEquals("https://device-portal.example/favourites.html?code=$code", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun remoteFavouritesAreMergedAndOnlyTheirOwnIdsRemovedLater() {
        val live = context.getSharedPreferences("mac_iptv_favourites", Context.MODE_PRIVATE)
        live.edit().putStringSet("favourite_ids", setOf("101")).commit()
        val activity = home()
        waitUntil("the remote favourites") { live.getStringSet("favourite_ids", emptySet()) == setOf("101", "104") }
        assertEquals(setOf("202"), context.getSharedPreferences("mac_movie_favourites", Context.MODE_PRIVATE).getStringSet("movie_ids", null))
        assertEquals(setOf("301"), context.getSharedPreferences("mac_series_favourites", Context.MODE_PRIVATE).getStringSet("series_ids", null))

        // The phone's favourites page changes the choice: 104 goes, 105 comes.
        val code = ActivationManager.activationCode(activity)
        (URL("https://sync-service.example/api/favourites?code=$code").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            doOutput = true
            outputStream.use { it.write("""{"items":{"live":[{"stream_id":"105"}]}}""".toByteArray()) }
            assertEquals(200, responseCode)
        }
        assertTrue(RemoteFavouritesManager.refreshFromRemote(activity))
        assertEquals(setOf("101", "105"), live.getStringSet("favourite_ids", null))
        assertEquals(emptySet<String>(), context.getSharedPreferences("mac_movie_favourites", Context.MODE_PRIVATE).getStringSet("movie_ids", null))
    }
}
