package com.dalbenex.app

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {
    companion object

    private var cachedAndroidUpdate: AppUpdate? = null
    private lateinit var mainContent: View
    private lateinit var mainMenuRoot: ScrollView

    private fun downloadAndInstallUpdate(update: AppUpdate) {
        val downloadUrl = update.downloadUrl
        if (downloadUrl.isBlank()) {
            Toast.makeText(this, "Update download link is unavailable.", Toast.LENGTH_LONG).show()
            return
        }
        val apkFile = updateApkFile(update)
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
                    openUpdateApk(apkFile)
                }
            } catch (error: Exception) {
                Log.w("DALBENEX_HOME", "Update download failed: ${error.javaClass.simpleName}: ${TvUi.safeLogText(error.message ?: "")}")
                runOnUiThread {
                    val message = "Update download failed: ${error.message ?: error.javaClass.simpleName}"
                    runCatching { findViewById<TextView>(R.id.statusText).text = message }
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun updateApkFile(update: AppUpdate): File {
        val safeVersion = update.versionName.ifBlank { "latest" }.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val baseDirectory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: filesDir
        return File(baseDirectory, "MACPlayer-$safeVersion.apk")
    }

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
            Log.d("DALBENEX_HOME", "Update APK download HTTP $code")
            if (code !in 200..299) throw RuntimeException("HTTP $code")
            apkFile.parentFile?.mkdirs()
            val tempFile = File(apkFile.parentFile, "${apkFile.name}.download")
            connection.inputStream.use { input ->
                tempFile.outputStream().use { output -> input.copyTo(output) }
            }
            if (tempFile.length() < 500_000L) {
                tempFile.delete()
                throw RuntimeException("Downloaded file is too small")
            }
            if (apkFile.exists()) apkFile.delete()
            if (!tempFile.renameTo(apkFile)) {
                tempFile.copyTo(apkFile, overwrite = true)
                tempFile.delete()
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun openUpdateApk(apkFile: File) {
        if (!apkFile.exists() || apkFile.length() == 0L) {
            Toast.makeText(this, "Downloaded update file is missing.", Toast.LENGTH_LONG).show()
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(this)
                .setTitle("Allow update installs")
                .setMessage("Android needs permission for MAC Player to open its downloaded update. Turn on Allow from this source, then press Update Available again.")
                .setPositiveButton("Open Settings") { _, _ ->
                    try {
                        startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
                    } catch (_: Exception) {
                        startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
                    }
                }
                .setNegativeButton("Later", null)
                .show()
            return
        }
        try {
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", apkFile)
            val installIntent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(installIntent)
        } catch (error: Exception) {
            Log.w("DALBENEX_HOME", "Open update APK failed: ${error.javaClass.simpleName}: ${TvUi.safeLogText(error.message ?: "")}")
            Toast.makeText(this, "Could not open Android installer.", Toast.LENGTH_LONG).show()
        }
    }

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

    private fun isUpdateAvailable(update: AppUpdate?): Boolean {
        if (update == null) return false
        return update.versionCode > currentAppVersionCode()
    }

    private fun currentVersionButtonText(): String {
        return "v${currentAppVersionName()}"
    }

    private fun currentAppVersionCode(): Int {
        return try {
            val info = packageManager.getPackageInfo(packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt() else @Suppress("DEPRECATION") info.versionCode
        } catch (_: Exception) {
            0
        }
    }

    private fun currentAppVersionName(): String {
        return try {
            packageManager.getPackageInfo(packageName, 0).versionName.orEmpty().ifBlank { "unknown" }
        } catch (_: Exception) {
            "unknown"
        }
    }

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
                        val target = findNearestHomeFocusTarget(v, keyCode)
                        if (target != null) {
                            target.requestFocus()
                            keepHomeFocusVisible(target)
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

    private fun findNearestHomeFocusTarget(current: View, keyCode: Int): View? {
        if (!::mainContent.isInitialized) return null
        val root = mainContent
        if (root.visibility != View.VISIBLE) return null
        val currentRect = Rect()
        if (!current.getGlobalVisibleRect(currentRect)) return null
        val cx = currentRect.exactCenterX()
        val cy = currentRect.exactCenterY()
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
                candidate to (primary + secondary * 1000f)
            }
            .minByOrNull { it.second }
            ?.first
    }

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

    private fun recoverTvHomeFocusIfNeeded() {
        if (!TvUi.isTvDevice(this) || !::mainContent.isInitialized) return
        val root = mainContent
        if (root.visibility != View.VISIBLE) return
        val current = currentFocus
        if (current != null && current.isShown && isDescendantOf(current, root)) return
        val fallback = findViewById<View>(R.id.btnLive)
        TvUi.requestInitialFocus(fallback)
    }

    private fun isDescendantOf(view: View, root: View): Boolean {
        if (view === root) return true
        var parent = view.parent
        while (parent is View) {
            if (parent === root) return true
            parent = parent.parent
        }
        return false
    }

    private fun keepHomeFocusVisible(focusedView: View) {
        if (!::mainMenuRoot.isInitialized) return
        mainMenuRoot.post {
            if (!focusedView.isShown) return@post
            val scroll = mainMenuRoot
            val rect = Rect()
            focusedView.getDrawingRect(rect)
            scroll.offsetDescendantRectToMyCoords(focusedView, rect)
            val visibleTop = scroll.scrollY
            val visibleBottom = visibleTop + scroll.height
            val extra = dp(24)
            when {
                rect.top < visibleTop + extra -> scroll.smoothScrollTo(0, (rect.top - extra).coerceAtLeast(0))
                rect.bottom > visibleBottom - extra -> {
                    val target = rect.bottom - scroll.height + extra
                    scroll.smoothScrollTo(0, target.coerceAtLeast(0))
                }
            }
        }
    }

}
