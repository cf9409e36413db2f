package com.dalbenex.app

import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows and saves the playlist settings the catalogue screens read, and sets or turns off the
 * parental PIN. Saving touches no activation or licence value.
 */
class SettingsActivity : AppCompatActivity() {
    private lateinit var serverInput: EditText
    private lateinit var usernameInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var m3uUrlInput: EditText
    private lateinit var pinInput: EditText
    private lateinit var pinStatusText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        serverInput = findViewById(R.id.serverInput)
        usernameInput = findViewById(R.id.usernameInput)
        passwordInput = findViewById(R.id.passwordInput)
        m3uUrlInput = findViewById(R.id.m3uUrlInput)
        val saveButton = findViewById<Button>(R.id.saveSettingsButton)
        TvUi.bindFocusableItem(saveButton)

        val prefs = getSharedPreferences("mac_iptv_settings", MODE_PRIVATE)
        serverInput.setText(prefs.getString("server_url", ""))
        usernameInput.setText(prefs.getString("username", ""))
        passwordInput.setText(prefs.getString("password", ""))
        m3uUrlInput.setText(prefs.getString("playlist_url", ""))
        saveButton.setOnClickListener { saveSettings() }

        addParentalControls(saveButton.parent as LinearLayout)
    }

    private fun saveSettings() {
        val server = serverInput.text.toString().trim().trimEnd('/')
        val username = usernameInput.text.toString().trim()
        val password = passwordInput.text.toString().trim()
        val playlistUrl = m3uUrlInput.text.toString().trim()
        // An M3U URL without a complete Xtream login makes the playlist an M3U one.
        val hasXtreamLogin = server.isNotBlank() && username.isNotBlank() && password.isNotBlank()
        getSharedPreferences("mac_iptv_settings", MODE_PRIVATE).edit()
            .putString("server_url", server)
            .putString("username", username)
            .putString("password", password)
            .putString("playlist_url", playlistUrl)
            .putString("playlist_type", if (playlistUrl.isNotBlank() && !hasXtreamLogin) "m3u" else "xtream")
            .apply()
        Toast.makeText(this, "Settings saved", Toast.LENGTH_SHORT).show()
        finish()
    }

    // The PIN controls are built in code below the playlist settings.
    private fun addParentalControls(container: LinearLayout) {
        pinStatusText = TextView(this).apply {
            setTextColor(Color.parseColor("#2ED46F"))
            textSize = 17f
            setPadding(0, TvUi.dp(this@SettingsActivity, 24), 0, 0)
        }
        pinInput = EditText(this).apply {
            hint = "Parental PIN"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            setSingleLine(true)
            setTextColor(Color.WHITE)
            setHintTextColor(Color.parseColor("#8EA596"))
        }
        val setPinButton = Button(this).apply { text = "Set Parental PIN" }
        val clearPinButton = Button(this).apply { text = "Turn Off Parental PIN" }
        listOf(setPinButton, clearPinButton).forEach {
            it.setTextColor(Color.parseColor("#2ED46F"))
            it.background = getDrawable(R.drawable.matrix_button_3d)
            TvUi.bindFocusableItem(it)
        }

        setPinButton.setOnClickListener {
            val pin = pinInput.text.toString().trim()
            if (pin.isBlank()) {
                Toast.makeText(this, "Enter a PIN", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            ParentalControls.setPin(this, pin)
            pinInput.setText("")
            renderPinStatus()
        }
        clearPinButton.setOnClickListener {
            ParentalControls.clear(this)
            renderPinStatus()
        }

        container.addView(pinStatusText)
        container.addView(pinInput)
        container.addView(setPinButton)
        container.addView(clearPinButton)
        renderPinStatus()
    }

    private fun renderPinStatus() {
        pinStatusText.text = if (ParentalControls.isEnabled(this)) "Parental controls: On" else "Parental controls: Off"
    }
}
