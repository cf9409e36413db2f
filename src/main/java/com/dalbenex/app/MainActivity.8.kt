package com.dalbenex.app

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale
import kotlin.concurrent.thread

// This file is one part of the MainActivity class. It holds the team flag and badge helpers,
// the match details and recently watched cards, and the activation dialog with its button handlers.
// Members used here but declared in other parts of the class:
//   private val teamBadges: Map<String, TeamBadge>
//   private fun bindHomeSafeFocus(view: View)
//   private fun ensureActivated(action: () -> Unit)
//   private fun openLiveSearch(query: String)
//   private fun formatFootballKickoff(match: FootballMatch): String
//   private fun makeDialogInput(hintText: String): EditText
//   private fun makeDialogButton(textValue: String): Button
//   private fun updateHomeFooter()
//   private fun matchWrap(): LinearLayout.LayoutParams
//   private fun topMarginWrap(topDp: Int): LinearLayout.LayoutParams
//   private fun dp(value: Int): Int
//   private fun onActivationContact(activity: MainActivity, codeInput: EditText, statusText: TextView, contactButton: Button, view: View)
//   private fun onActivationSettings(activity: MainActivity, dialog: Dialog, view: View)
//   private class FootballMatch
//   private class TeamBadge
class MainActivity : AppCompatActivity() {

    private fun teamFlag(teamName: String): String {
        val key = normaliseTeamName(teamName)
        // Keys must be in normalised form, since lookups only ever see normalised names. An
        // unknown team gives an empty string.
        return when (key) {
            "mexico" -> "🇲🇽"
            "south africa" -> "🇿🇦"
            "south korea", "korea republic" -> "🇰🇷"

            "canada" -> "🇨🇦"
            "switzerland" -> "🇨🇭"

            "brazil" -> "🇧🇷"
            "morocco" -> "🇲🇦"
            "scotland" -> "🏴"

            "usa", "united states" -> "🇺🇸"
            "paraguay" -> "🇵🇾"
            "australia" -> "🇦🇺"
            "england" -> "🏴"

            "germany" -> "🇩🇪"
            "japan" -> "🇯🇵"
            "uruguay" -> "🇺🇾"
            "spain" -> "🇪🇸"

            "portugal" -> "🇵🇹"
            "argentina" -> "🇦🇷"
            "ghana" -> "🇬🇭"
            "senegal" -> "🇸🇳"

            "france" -> "🇫🇷"
            "italy" -> "🇮🇹"
            else -> ""
        }
    }

    private fun makeTeamBadge(teamName: String): TextView {
        // teamBadges must also be keyed by the normalised name. Any miss falls back to generated
        // initials.
        val badge = teamBadges[normaliseTeamName(teamName)] ?: fallbackTeamBadge(teamName)
        return TextView(this).apply {
            text = badge.label
            gravity = Gravity.CENTER
            textSize = 15f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(Color.WHITE)
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(
                    Color.parseColor(badge.primary),
                    Color.parseColor(badge.secondary)
                )
            ).apply {
                shape = GradientDrawable.RECTANGLE
                // Shirt-style badges get 12dp corners. The others get 32dp, which rounds them into
                // a pill shape.
                cornerRadius = dp(if (badge.shirt) 12 else 32).toFloat()
                setStroke(dp(2), Color.parseColor("#DDF7E7"))
            }
        }
    }

    /**
     * Takes the first letter of up to three words. For example, "Real Madrid Club Femenino" gives
     * "RMC". Blank words from repeated spaces are filtered first, so first() never sees an empty
     * string.
     */
    private fun fallbackTeamBadge(teamName: String): TeamBadge {
        val label = teamName
            .split(" ")
            .filter { it.isNotBlank() }
            .take(3)
            .joinToString(separator = "") { it.first().toString().uppercase(Locale.ROOT) }

        // An empty or all-blank name falls back to the label "FC".
        return TeamBadge(
            label = label.ifBlank { "FC" },
            primary = "#26343D",
            secondary = "#19D66D",
            shirt = true
        )
    }

    /**
     * Produces the lookup key for flags and badges: trimmed, lower-cased, "&" becomes "and",
     * anything but a-z, 0-9 and space is dropped, then runs of spaces collapse. For example, " São
     * Tomé " gives "so tom", because accented letters are removed rather than converted.
     */
    private fun normaliseTeamName(teamName: String): String {
        return teamName
            .trim()
            .lowercase(Locale.ROOT)
            .replace("&", "and")
            .replace(Regex("[^a-z0-9 ]+"), "")
            .replace(Regex("\\s+"), " ")
    }

    private fun makeCardText(
        value: String,
        sizeSp: Float,
        colour: String,
        bold: Boolean
    ): TextView {
        return TextView(this).apply {
            // Blank text is never shown empty. Callers rely on this for missing titles.
            text = value.ifBlank { "Unavailable" }
            setTextColor(Color.parseColor(colour))
            textSize = sizeSp
            includeFontPadding = true
            if (bold) {
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            }
        }
    }
    private fun showMatchDetails(match: FootballMatch) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val sheet = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#020402"))
            setPadding(dp(26), dp(28), dp(26), dp(24))
        }

        val title = makeCardText(
            value = match.title,
            sizeSp = 25f,
            colour = "#FFFFFF",
            bold = true
        )

        val kickoff = makeCardText(
            value = "Kickoff: ${formatFootballKickoff(match)}",
            sizeSp = 18f,
            colour = "#2ED46F",
            bold = true
        )

        val competition = makeCardText(
            value = "Competition: ${match.competition.ifBlank { "Football" }}",
            sizeSp = 17f,
            colour = "#AEBBB3",
            bold = false
        )

        val channels = makeCardText(
            value = "Available channels: ${match.channels.ifBlank { "Channel TBC" }}",
            sizeSp = 17f,
            colour = "#DDF7E7",
            bold = false
        )

        val hint = makeCardText(
            value = "Watch opens Live TV search for the best matching channel.",
            sizeSp = 14f,
            colour = "#8EA596",
            bold = false
        )

        sheet.addView(title, matchWrap())
        sheet.addView(kickoff, topMarginWrap(14))
        sheet.addView(competition, topMarginWrap(10))
        sheet.addView(channels, topMarginWrap(10))
        sheet.addView(hint, topMarginWrap(12))

        val playButton = makeDialogButton("Watch / Play")
        val closeButton = makeDialogButton("Close")

        // Watch is disabled and dimmed when there is no search query, since there would be nothing
        // to look up.
        playButton.isEnabled = match.searchQuery.isNotBlank()
        playButton.alpha = if (playButton.isEnabled) 1f else 0.45f

        playButton.setOnClickListener {
            // The dialog closes before Live TV search opens.
            dialog.dismiss()
            openLiveSearch(match.searchQuery)
        }

        closeButton.setOnClickListener {
            dialog.dismiss()
        }

        sheet.addView(playButton)
        sheet.addView(closeButton)

        dialog.setContentView(sheet)
        dialog.show()
        // The window background and size are set after show(). The content sheet supplies its own
        // background colour.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    private fun renderRecentlyWatched() {
        val container = findViewById<LinearLayout>(R.id.recentItemsContainer)
        // Cleared first so that re-rendering replaces the cards instead of appending to them.
        container.removeAllViews()

        // At most five entries are shown, in the order RecentStore.load returns them.
        val items = RecentStore.load(this).take(5)
        // An empty history shows a single placeholder line and no cards.
        if (items.isEmpty()) {
            container.addView(
                makeCardText("Nothing watched yet.", 15f, "#AEBBB3", false),
                topMarginWrap(2)
            )
            return
        }

        items.forEach { item ->
            container.addView(makeRecentCard(item))
        }
    }

    private fun makeRecentCard(item: RecentItem): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            isClickable = true
            isFocusable = true
            bindHomeSafeFocus(this)
            background = this@MainActivity.getDrawable(R.drawable.matrix_list_item_3d)
            setPadding(dp(16), dp(13), dp(16), dp(13))

            val title = makeCardText(item.title, 18f, "#FFFFFF", true)
            // Blank parts are skipped, so the separator only appears when both type and subtitle
            // are present.
            val subtitleText = listOf(item.type, item.subtitle).filter { it.isNotBlank() }.joinToString(" - ")
            val subtitle = makeCardText(
                value = subtitleText.ifBlank { "Recently watched" },
                sizeSp = 14f,
                colour = "#AEBBB3",
                bold = false
            )

            addView(title, matchWrap())
            addView(subtitle, topMarginWrap(5))
            setOnClickListener { openRecentItem(item) }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // A 10dp bottom margin spaces the stacked cards.
                setMargins(0, 0, 0, dp(10))
            }
        }
    }

    private fun openRecentItem(item: RecentItem) {
        // Opening a recent item requires activation. Nothing runs until ensureActivated calls
        // back.
        ensureActivated {
            when {
                // A saved stream URL takes priority and plays directly. The search query is only
                // used when no URL was stored.
                item.streamUrl.isNotBlank() -> {
                    // The extra names must stay in step with what PlayerActivity reads.
                    val intent = Intent(this, PlayerActivity::class.java).apply {
                        putExtra("stream_url", item.streamUrl)
                        putExtra("channel_name", item.title)
                    }
                    startActivity(intent)
                }

                item.searchQuery.isNotBlank() -> {
                    openLiveSearch(item.searchQuery)
                }

                else -> {
                    Toast.makeText(this, "This recent item is unavailable.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun showActivationDialog(
        message: String = "Go to https://portal.example/activate.html and enter this activation code to activate your playlist."
    ) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back cannot close this dialog. It closes on a successful check or refresh, or through
        // the handlers called from the other buttons.
        dialog.setCancelable(false)

        val sheet = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(Color.parseColor("#020402"))
            setPadding(dp(36), dp(42), dp(36), dp(36))
        }

        val logo = ImageView(this).apply {
            setImageResource(R.drawable.dalbenex_icon)
            adjustViewBounds = true
        }

        val title = TextView(this).apply {
            text = "Activate MAC Player"
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            textSize = 26f
            setPadding(0, dp(14), 0, dp(6))
        }

        val body = TextView(this).apply {
            text = message
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#AEBBB3"))
            textSize = 16f
        }

        val codeInput = makeDialogInput("Activation Code").apply {
            setText(ActivationManager.activationCode(this@MainActivity))
            // The code is shown read-only. It cannot take focus or be edited, so the code sent is
            // always the stored one.
            isFocusable = false
            isCursorVisible = false
        }
        val configInput = makeDialogInput("Config URL").apply {
            setText(ActivationManager.configUrl(this@MainActivity))
            visibility = View.GONE
        }
        val status = TextView(this).apply {
            text = "Waiting for playlist setup."
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#2ED46F"))
            textSize = 16f
            setPadding(0, dp(14), 0, dp(10))
        }
        val activateButton = makeDialogButton("Check Activation")
        val updateButton = makeDialogButton("Refresh Licence")
        val payRenewButton = makeDialogButton("Pay / Renew")
        val settingsButton = makeDialogButton("Settings")

        sheet.addView(logo, LinearLayout.LayoutParams(dp(132), dp(132)))
        sheet.addView(title, matchWrap())
        sheet.addView(body, matchWrap())
        sheet.addView(codeInput)
        sheet.addView(status, matchWrap())
        sheet.addView(activateButton)
        sheet.addView(updateButton)
        sheet.addView(payRenewButton)
        sheet.addView(settingsButton)

        activateButton.setOnClickListener {
            val code = codeInput.text.toString().trim()
            // The config field is hidden but still read. Its value is whatever
            // ActivationManager.configUrl returned when the dialog opened.
            val config = configInput.text.toString().trim()
            status.text = "Checking activation..."
            // Disabled while the request is in flight so repeated presses don't start overlapping
            // checks. It is re-enabled on both success and failure.
            activateButton.isEnabled = false
            // The activation request runs off the main thread. Views are only touched inside
            // runOnUiThread.
            thread {
                val result = ActivationManager.fetchActivation(code, config, this, false)
                runOnUiThread {
                    activateButton.isEnabled = true
                    if (result.success) {
                        ActivationManager.save(this, code, result)
                        Toast.makeText(this, "Activated", Toast.LENGTH_SHORT).show()
                        updateHomeFooter()
                        dialog.dismiss()
                    } else {
                        // A locked result is saved and the footer refreshed even though activation
                        // failed, so the home screen reflects the lock.
                        if (result.locked) {
                            ActivationManager.saveLocked(this, code, result)
                            updateHomeFooter()
                        }
                        status.text = result.message
                    }
                }
            }
        }

        updateButton.setOnClickListener {
            val code = codeInput.text.toString().trim()
            status.text = "Refreshing licence..."
            updateButton.isEnabled = false
            thread {
                // Refresh always queries the fixed get-config endpoint and ignores the hidden
                // config field.
                val result = ActivationManager.fetchActivation(
                    code,
                    "https://portal.example/api/get-config",
                    this,
                    false
                )
                runOnUiThread {
                    updateButton.isEnabled = true
                    if (result.success) {
                        ActivationManager.save(this, code, result)
                        Toast.makeText(this, "Activated", Toast.LENGTH_SHORT).show()
                        updateHomeFooter()
                        dialog.dismiss()
                    } else {
                        if (result.locked) {
                            ActivationManager.saveLocked(this, code, result)
                            updateHomeFooter()
                        }
                        status.text = result.message
                    }
                }
            }
        }

        payRenewButton.setOnClickListener {
            onActivationContact(this, codeInput, status, payRenewButton, it)
        }

        settingsButton.setOnClickListener {
            onActivationSettings(this, dialog, it)
        }

        // Auto-refresh every 15 seconds while the dialog is up. Each tick runs the Refresh Licence
        // click handler, so a successful result dismisses the dialog just as a manual press would.
        val pollHandler = Handler(Looper.getMainLooper())
        val pollRunnable = object : Runnable {
            override fun run() {
                // Stop re-posting once the dialog is gone, so the loop cannot outlive it even if a
                // tick was already queued.
                if (!dialog.isShowing) return
                updateButton.performClick()
                pollHandler.postDelayed(this, 15000)
            }
        }

        // Clear any pending tick on dismiss so no refresh runs against a closed dialog.
        dialog.setOnDismissListener {
            pollHandler.removeCallbacksAndMessages(null)
        }

        dialog.setContentView(sheet)
        dialog.show()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Start remote-control focus on Check Activation.
        TvUi.requestInitialFocus(activateButton)
        // First automatic refresh runs 15 seconds after the dialog opens, not immediately.
        pollHandler.postDelayed(pollRunnable, 15000)
    }
}
