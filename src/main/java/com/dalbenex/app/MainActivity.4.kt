package com.dalbenex.app

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.squareup.picasso.Picasso
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "DALBENEX_HOME"
        private const val REMOTE_BASE_URL = "https://device-portal.example"
        private const val REMOTE_ACTIVATE_URL = "$REMOTE_BASE_URL/activate.html"
        private const val REMOTE_FAVOURITES_URL = "$REMOTE_BASE_URL/favourites.html"
        private const val UPDATE_FEED_URL = "$REMOTE_BASE_URL/update.json"
        private const val REMOTE_FAVOURITES_REFRESH_INTERVAL_MS = 60_000L
    }
    private var lastRemoteFavouritesRefreshAt = 0L
    private var lastUpdateCheckAt = 0L
    private var cachedAndroidUpdate: AppUpdate? = null
    private var updateCheckInProgress = false

    private fun bindRemoteQr(imageId: Int, targetUrl: String, label: String) {
        val image = runCatching { findViewById<ImageView>(imageId) }.getOrNull() ?: return
        image.contentDescription = "$label QR code"
        image.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)))
        }
        if (image.tag == targetUrl) return
        image.tag = targetUrl
        Picasso.get().load(remoteQrUrl(targetUrl)).into(image)
    }
    private fun remotePlaylistUrl(code: String): String {
        return "$REMOTE_ACTIVATE_URL?code=${urlEncode(code)}"
    }

    private fun remoteFavouritesUrl(code: String): String {
        return "$REMOTE_FAVOURITES_URL?code=${urlEncode(code)}"
    }

    private fun remoteQrUrl(targetUrl: String): String {
        return "https://api.qrserver.com/v1/create-qr-code/?size=220x220&margin=8&data=${urlEncode(targetUrl)}"
    }

    private fun urlEncode(value: String): String = URLEncoder.encode(value, "UTF-8")

    private fun refreshRemoteFavouritesQuietly() {
        val now = System.currentTimeMillis()
        if (now - lastRemoteFavouritesRefreshAt < REMOTE_FAVOURITES_REFRESH_INTERVAL_MS) return
        lastRemoteFavouritesRefreshAt = now

        thread {
            runCatching {
                RemoteFavouritesManager.refreshFromRemote(this)
            }.onFailure { error ->
                Log.d(TAG, "Remote favourites refresh skipped: ${error.javaClass.simpleName}")
            }
        }
    }

    private fun bindHomeButtons() {
        findViewById<Button>(R.id.btnLive).apply {
            bindHomeSafeFocus(this)
            setOnClickListener {
                Log.d(TAG, "Menu action: Live TV")
                ensureActivated { startActivity(Intent(this@MainActivity, LiveChannelsActivity::class.java)) }
            }
        }
        findViewById<Button>(R.id.favoritesButton).apply {
            bindHomeSafeFocus(this)
            setOnClickListener {
                Log.d(TAG, "Menu action: Live TV Favorites")
                ensureActivated {
                    startActivity(Intent(this@MainActivity, LiveChannelsActivity::class.java).apply {
                        putExtra("open_favourites", true)
                    })
                }
            }
        }
        findViewById<Button>(R.id.btnMovies).apply {
            bindHomeSafeFocus(this)
            setOnClickListener {
                Log.d(TAG, "Menu action: Movies")
                ensureActivated { startActivity(Intent(this@MainActivity, MoviesActivity::class.java)) }
            }
        }
        findViewById<Button>(R.id.movieFavoritesButton).apply {
            bindHomeSafeFocus(this)
            setOnClickListener {
                Log.d(TAG, "Menu action: Movie Favorites")
                ensureActivated {
                    startActivity(Intent(this@MainActivity, MoviesActivity::class.java).apply {
                        putExtra("open_favourites", true)
                    })
                }
            }
        }
        findViewById<Button>(R.id.btnSeries).apply {
            bindHomeSafeFocus(this)
            setOnClickListener {
                Log.d(TAG, "Menu action: Series")
                ensureActivated { startActivity(Intent(this@MainActivity, SeriesActivity::class.java)) }
            }
        }
        findViewById<Button>(R.id.seriesFavoritesButton).apply {
            bindHomeSafeFocus(this)
            setOnClickListener {
                Log.d(TAG, "Menu action: Series Favorites")
                ensureActivated {
                    startActivity(Intent(this@MainActivity, SeriesActivity::class.java).apply {
                        putExtra("open_favourites", true)
                    })
                }
            }
        }
        findViewById<Button>(R.id.settingsButton).apply {
            bindHomeSafeFocus(this)
            setOnClickListener {
                Log.d(TAG, "Menu action: Settings")
                ParentalControls.requirePin(this@MainActivity) {
                    startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
                }
            }
        }
        findViewById<Button>(R.id.reloadButton).apply {
            bindHomeSafeFocus(this)
            setOnClickListener {
                updateHomeFooter()
                Toast.makeText(this@MainActivity, "Playlist will reload when you open a section.", Toast.LENGTH_SHORT).show()
            }
        }


        findViewById<Button>(R.id.updateButton).apply {
            bindHomeSafeFocus(this)
            setOnClickListener {
                Log.d(TAG, "Menu action: Update")
                val update = cachedAndroidUpdate
                if (isUpdateAvailable(update)) {
                    showUpdateAvailableDialog(update!!)
                } else {
                    checkForUpdates(showNoUpdateMessage = true)
                }
            }
        }

        findViewById<Button>(R.id.refreshAccountButton).apply {
            bindHomeSafeFocus(this)
            setOnClickListener {
                Log.d(TAG, "Menu action: Refresh Account")
                refreshAccount()
            }
        }
        findViewById<Button>(R.id.aboutButton).apply {
            bindHomeSafeFocus(this)
            setOnClickListener {
                Log.d(TAG, "Menu action: About")
                showAbout()
            }
        }
    }

    private fun checkForUpdates(showNoUpdateMessage: Boolean = true) {
        if (updateCheckInProgress) {
            if (showNoUpdateMessage) Toast.makeText(this, "Already checking for updates...", Toast.LENGTH_SHORT).show()
            return
        }

        updateCheckInProgress = true
        if (showNoUpdateMessage) {
            Toast.makeText(this, "Checking for updates...", Toast.LENGTH_SHORT).show()
            runCatching { findViewById<TextView>(R.id.statusText).text = "Checking for updates..." }
        }

        thread {
            try {
                val update = fetchAndroidUpdate()
                runOnUiThread {
                    updateCheckInProgress = false
                    cachedAndroidUpdate = update
                    lastUpdateCheckAt = System.currentTimeMillis()
                    updateUpdateButtonState()

                    val current = currentAppVersionCode()
                    val currentName = currentAppVersionName()
                    if (update.versionCode > current) {
                        runCatching { findViewById<TextView>(R.id.statusText).text = "Update available: ${update.versionName}" }
                        if (showNoUpdateMessage) {
                            showUpdateAvailableDialog(update)
                        }
                    } else if (showNoUpdateMessage) {
                        val message = "MAC Player is up to date. v$currentName"
                        runCatching { findViewById<TextView>(R.id.statusText).text = message }
                        AlertDialog.Builder(this)
                            .setTitle("Up to date")
                            .setMessage(message)
                            .setPositiveButton("OK", null)
                            .show()
                    }
                }
            } catch (error: Exception) {
                Log.w(TAG, "Update check failed: ${error.javaClass.simpleName}: ${TvUi.safeLogText(error.message ?: "")}")
                runOnUiThread {
                    updateCheckInProgress = false
                    updateUpdateButtonState()
                    if (showNoUpdateMessage) {
                        val message = "Could not check for updates: ${error.message ?: error.javaClass.simpleName}"
                        runCatching { findViewById<TextView>(R.id.statusText).text = message }
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    private fun showUpdateAvailableDialog(update: AppUpdate) {
        AlertDialog.Builder(this)
            .setTitle("Update available")
            .setMessage("MAC Player ${update.versionName} is available.\n\n${update.notes.ifBlank { "Download and install the latest Android / Firestick build." }}")
            .setPositiveButton("Download & Install") { _, _ -> downloadAndInstallUpdate(update) }
            .setNegativeButton("Later", null)
            .show()
    }

    private fun fetchAndroidUpdate(): AppUpdate {
        // The timestamp query parameter keeps caches from serving a stale feed.
        val connection = (URL("${UPDATE_FEED_URL}?v=${System.currentTimeMillis()}").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 12000
            readTimeout = 12000
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "MAC Player Android/${currentAppVersionName()}")
        }
        try {
            val code = connection.responseCode
            Log.d(TAG, "Update feed HTTP $code")
            if (code !in 200..299) throw RuntimeException("HTTP $code")
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val android = JSONObject(body).optJSONObject("android") ?: throw RuntimeException("Android update data missing")
            return AppUpdate(
                versionName = android.optString("version_name", ""),
                versionCode = android.optInt("version_code", 0),
                downloadUrl = android.optString("download_url", ""),
                notes = android.optString("notes", "")
            )
        } finally {
            connection.disconnect()
        }
    }

}
