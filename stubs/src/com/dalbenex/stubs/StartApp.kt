// The start command (README): starts the stand-in servers, launches MainActivity as the launcher
// does on a fresh install (not activated), lets the splash pass, prints what the home screen shows
// and saves a picture of the screen to target/start-screen.png.
package com.dalbenex.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.dalbenex.app.AppTest
import com.dalbenex.app.MainActivity
import com.dalbenex.app.R
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp : AppTest() {
    @Test
    fun start() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        ShadowLooper.idleMainLooper(3300, TimeUnit.MILLISECONDS)
        // Lets the update check, the fixture feed and the QR images arrive from the stand-ins.
        val end = System.currentTimeMillis() + 4000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }

        val home = activity.findViewById<View>(R.id.mainMenuRoot)
        val dialog = ShadowDialog.getLatestDialog()
        println("==== MAC Player home screen")
        texts(home).filter { it.isNotBlank() }.forEach { println("  $it") }
        println("==== Dialog on top")
        dialogTexts(dialog).filter { it.isNotBlank() }.forEach { println("  $it") }

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        dialog?.window?.decorView?.draw(canvas)
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("==== Screen saved to ${file.absolutePath}")
    }
}
