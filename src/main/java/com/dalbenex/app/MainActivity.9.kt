package com.dalbenex.app

import android.animation.AnimatorInflater
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

import kotlin.concurrent.thread

import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    companion object {
        private const val CHECKOUT_URL = "https://payments.example/api/create-checkout-session"
    }

    private var splashIconView: ImageView? = null
    private var splashTextView: TextView? = null

    // Requests a payment page for the activation code on a background thread and opens it in a browser.
    private fun startCheckoutForCode(code: String, statusText: TextView, button: Button? = null) {
        // Trim and uppercase with a fixed locale, so " ab12 " is sent as "AB12" whatever the
        // device language; locale-dependent case rules could otherwise change letters.
        val cleanCode = code.trim().uppercase(Locale.US)
        if (cleanCode.isBlank()) {
            statusText.text = "Activation code required."
            return
        }
        statusText.text = "Starting secure payment..."
        // The button stays disabled while the request runs so repeated presses cannot start
        // several checkouts; both the success and failure paths re-enable it.
        button?.isEnabled = false
        // Android does not allow network calls on the main thread, so the request runs on a worker
        // thread.
        thread {
            try {
                val checkoutUrl = createCheckoutUrl(cleanCode)
                // Views and startActivity are touched only on the UI thread.
                runOnUiThread {
                    button?.isEnabled = true
                    statusText.text = "Opening secure payment..."
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl)))
                }
            } catch (error: Exception) {
                Log.w(
                    "DALBENEX_HOME",
                    "Checkout failed: ${error.javaClass.simpleName}: ${TvUi.safeLogText(error.message ?: "")}"
                )
                runOnUiThread {
                    button?.isEnabled = true
                    // The status line shows the raw exception message, while the log line passes
                    // it through TvUi.safeLogText.
                    statusText.text = "Payment could not be started: ${error.message ?: error.javaClass.simpleName}"
                }
            }
        }
    }

    // Posts the code to the checkout API and returns the payment page URL from its JSON reply.
    private fun createCheckoutUrl(code: String): String {
        val payload = JSONObject().put("code", code).toString()
        val connection = URL(CHECKOUT_URL).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        // Connecting may take 15 s and reading 20 s, so a stalled server fails after at most about
        // 35 s.
        connection.connectTimeout = 15000
        connection.readTimeout = 20000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.doOutput = true
        try {
            connection.outputStream.use { stream ->
                stream.write(payload.toByteArray(Charsets.UTF_8))
            }
            val status = connection.responseCode
            // Non-2xx replies are read from errorStream, which can be null; the body then becomes
            // "".
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // A body that is not a JSON object becomes an empty object, so the check below reports
            // "HTTP <status>" rather than a parse error.
            val json = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
            Log.d("DALBENEX_HOME", "Checkout API HTTP $status")
            // Even a 2xx reply fails unless it carries "ok": true. The message prefers the
            // server's "error" field and falls back to, for example, "HTTP 500".
            if (status !in 200..299 || !json.optBoolean("ok", false)) {
                throw RuntimeException(json.optString("error", "HTTP $status"))
            }
            val url = json.optString("url")
            // optString returns "" when "url" is absent, so a missing URL is caught here.
            if (url.isBlank()) {
                throw RuntimeException("Checkout URL missing")
            }
            return url
        } finally {
            connection.disconnect()
        }
    }

    private fun makeDialogInput(hintText: String): EditText {
        return EditText(this).apply {
            hint = hintText
            setSingleLine(true)
            setTextColor(Color.WHITE)
            setHintTextColor(Color.parseColor("#8EA596"))
            textSize = 16f
            setPadding(dp(16), 0, dp(16), 0)
            background = getDrawable(R.drawable.matrix_list_item_3d)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(58)
            ).apply {
                setMargins(0, dp(16), 0, 0)
            }
        }
    }

    private fun makeDialogButton(textValue: String): Button {
        return Button(this).apply {
            text = textValue
            setTextColor(Color.parseColor("#2ED46F"))
            textSize = 17f
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            background = getDrawable(R.drawable.matrix_button_3d)
            TvUi.bindFocusableItem(this)
            stateListAnimator = AnimatorInflater.loadStateListAnimator(this@MainActivity, R.animator.button_3d_press)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(62)
            ).apply {
                setMargins(0, dp(12), 0, 0)
            }
        }
    }

    private fun updateHomeFooter() {
        // Every missing key reads as "", which the checks below treat as absent.
        val prefs = getSharedPreferences("mac_iptv_settings", MODE_PRIVATE)
        val status = prefs.getString("activation_status", "").orEmpty()
        val licenceStatus = prefs.getString("licence_status", "").orEmpty()
        val nickname = prefs.getString("activation_nickname", "").orEmpty()
        val paidAt = prefs.getString("paid_at", "").orEmpty()
        val activationCode = prefs.getString("activation_code", "").orEmpty()
        val expires = prefs.getString("activation_expires", "").orEmpty()
        val server = prefs.getString("server_url", "").orEmpty()
        val username = prefs.getString("username", "").orEmpty()
        val password = prefs.getString("password", "").orEmpty()

        val activated = ActivationManager.isActivated(this)

        val home = findViewById<TextView>(R.id.statusText)
        val playlistExpiry = findViewById<TextView>(R.id.playlistExpiryLine)
        val playlistHealth = findViewById<TextView>(R.id.playlistHealthLine)
        val licenceActivationLine = findViewById<TextView>(R.id.licenceActivationLine)
        val homeIdentityLine = findViewById<TextView>(R.id.homeIdentityLine)
        val appVersionLine = findViewById<TextView>(R.id.appVersionLine)
        home.text = if (activated) "Ready" else "Activation required"

        val identityLines = listOf(
            "Nickname: $nickname".takeIf { nickname.isNotBlank() },
            "Code: $activationCode".takeIf { activationCode.isNotBlank() }
        ).filterNotNull()
        homeIdentityLine.text = identityLines.joinToString(separator = "\n")
        // Hidden when neither nickname nor code is stored, so an empty line takes no space.
        homeIdentityLine.visibility = if (identityLines.isEmpty()) View.GONE else View.VISIBLE

        appVersionLine.text = "MAC Player v${currentAppVersionName()}"
        updateUpdateButtonState()

        // With no stored licence status, an activated code starting with "AND" in any case is
        // labelled as a trial.
        val shownLicenceStatus = when {
            licenceStatus.isBlank() && activated && activationCode.startsWith("AND", ignoreCase = true) -> "trial"
            else -> licenceStatus
        }
        val paymentLabel = activationPaymentLabel(shownLicenceStatus, paidAt)
        licenceActivationLine.text = paymentLabel
        licenceActivationLine.visibility = if (paymentLabel.isBlank()) View.GONE else View.VISIBLE

        playlistExpiry.text = when {
            activated && expires.isNotBlank() -> "Playlist: active - expires $expires"
            activated -> "Playlist: active - expiry unavailable"
            else -> "Playlist: activation required"
        }

        playlistHealth.text = when {
            // "Working" needs activation plus a non-blank server, username and password. Otherwise
            // a stored status other than "active" is shown as the account state.
            activated && server.isNotBlank() && username.isNotBlank() && password.isNotBlank() -> "Playlist checker: Working - Xtream activation"
            status.isNotBlank() && status != "active" -> "Playlist checker: Not working - account $status"
            else -> "Playlist checker: waiting for activation"
        }
    }

    /**
     * Order matters: any paidAt containing "free" wins, and any other non-blank paidAt counts as
     * paid even when the status says trial. If both inputs are blank the result is "", and the
     * footer line is hidden.
     */
    private fun activationPaymentLabel(licenceStatus: String, paidAt: String): String {
        val paid = paidAt.trim().lowercase(Locale.ROOT)
        val status = licenceStatus.trim().lowercase(Locale.ROOT)
        return when {
            paid == "free_admin" || paid.contains("free") -> "FREE ACTIVATION"
            status == "paid" || paid.isNotBlank() -> "PAID ACTIVATION"
            status == "trial" -> "TRIAL ACTIVATION"
            else -> ""
        }
    }

    private fun showAbout() {
        AlertDialog.Builder(this)
            .setTitle("About MAC Player")
            .setMessage(
                "Live TV: favorites, search, categories, channel up/down, and playback.\n\n" +
                "Movies: favorites, category search, posters, and continue watching.\n\n" +
                "Series: favorites, category search, season tiles, and episode playback.\n\n" +
                "Player: pause/resume, seek for movies and series, and resume support.\n\n" +
                "MAC Player does not provide channels, streams, playlists, or subscriptions."
            )
            .setPositiveButton("OK", null)
            .show()
    }

    private fun matchWrap() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )

    private fun createSplashOverlay(): FrameLayout {
        val overlay = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
        }

        val matrix = if (TvUi.isTvDevice(this)) {
            TvMatrixRainView(this)
        } else {
            MatrixRainView(this)
        }
        overlay.addView(
            matrix,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        val logoLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }

        // The text starts empty and the icon hidden; showAppIconStage fills in the title and shows
        // the icon.
        splashTextView = TextView(this).apply {
            text = ""
            textSize = 28f
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#2ED46F"))
            setShadowLayer(18f, 0f, 0f, Color.parseColor("#2ED46F"))
        }

        splashIconView = ImageView(this).apply {
            visibility = View.GONE
            setImageDrawable(packageManager.getApplicationIcon(packageName))
        }

        val iconSize = dp(160)
        logoLayout.addView(splashTextView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        logoLayout.addView(splashIconView, LinearLayout.LayoutParams(iconSize, iconSize))
        overlay.addView(logoLayout, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        return overlay
    }

    /**
     * Does nothing if the splash overlay has not been created, since both views are still null.
     */
    private fun showAppIconStage() {
        splashTextView?.text = "MAC Player"
        splashIconView?.visibility = View.VISIBLE
    }
}
