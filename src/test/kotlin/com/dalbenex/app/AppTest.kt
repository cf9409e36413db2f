package com.dalbenex.app

import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.dalbenex.stubs.StandIns
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** What every screen test shares: the stand-ins, the settings a licence would leave, waiting. */
abstract class AppTest {
    protected val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startStandIns() {
        StandIns.start()
        touchscreen(true)
        // The parental unlock lives in memory for the app's process; each test is a new start.
        ParentalControls.clear(context)
        // Robolectric's package manager has no icons until one is given; the splash shows it.
        shadowOf(context.packageManager).setApplicationIcon(context.packageName, context.getDrawable(R.mipmap.ic_launcher))
        // Robolectric creates no content provider of the manifest by itself; Picasso.get() needs its own.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "${context.packageName}.com.squareup.picasso")
    }

    /** Lets the app's background threads finish inside this test, so none reaches the next. */
    @After
    fun settle() {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end && appThreadsRunning()) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
        StandIns.start()
    }

    /**
     * Whether work the app started with kotlin.concurrent.thread is still running. Picasso's idle
     * workers share its thread names (Thread-N), so the thread's class tells them apart.
     */
    protected fun appThreadsRunning() =
        Thread.getAllStackTraces().keys.any { it.isAlive && it.javaClass.name.startsWith("kotlin.concurrent.") }

    /** A phone has a touchscreen; without one TvUi treats the device as a TV. */
    protected fun touchscreen(present: Boolean) {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, present)
    }

    /** Writes what an active licence leaves behind: the tests start behind the licence. */
    protected fun activate(vararg extra: Pair<String, String>) {
        settings().edit()
            .putString("activation_code", "ANDTEST01")
            .putString("activation_status", "active")
            .putString("licence_status", "")
            .putString("playlist_type", "xtream")
            .putString("server_url", StandIns.providerUrl)
            .putString("username", StandIns.providerUsername)
            .putString("password", StandIns.providerPassword)
            .apply {
                extra.forEach { (key, value) -> putString(key, value) }
            }
            .commit()
    }

    protected fun settings() = context.getSharedPreferences("mac_iptv_settings", Context.MODE_PRIVATE)

    /** Runs the main looper, with background threads and the stand-ins working, until done. */
    protected fun waitUntil(what: String, seconds: Long = 15, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(25)
        }
        fail("Timed out waiting for $what")
    }

    protected fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    protected fun dialogTexts(dialog: Dialog?): List<String> =
        dialog?.window?.decorView?.let { texts(it) }.orEmpty()

    /** Lays a list out on a screen large enough for every row, then returns the rows' texts. */
    protected fun rows(recycler: RecyclerView): List<View> {
        val size = View.MeasureSpec.makeMeasureSpec(20_000, View.MeasureSpec.EXACTLY)
        recycler.measure(size, size)
        recycler.layout(0, 0, 20_000, 20_000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    protected fun rowTexts(recycler: RecyclerView) = rows(recycler).map { texts(it).first() }

    protected fun row(recycler: RecyclerView, text: String) = rows(recycler).first { texts(it).contains(text) }

    /** The view under root showing exactly this text, as a person finds a button by its label. */
    protected fun viewWithText(root: View, text: String): View {
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                runCatching { return viewWithText(root.getChildAt(i), text) }
            }
        }
        throw AssertionError("No view shows \"$text\"")
    }

    protected fun click(dialog: Dialog, label: String) {
        viewWithText(dialog.window!!.decorView, label).performClick()
    }
}
