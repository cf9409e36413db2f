package com.dalbenex.app

import android.content.Intent
import android.graphics.Rect
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

// Home screen football fixture handling: loading the World Cup fixture feed,
// building match cards and keeping the home focus visible.
//
// Members declared elsewhere in the class that are used here:
//   private val footballMatches: List<FootballMatch>
//   private fun recoverTvHomeFocusIfNeeded()
//   private fun upcomingFootballMatches(): List<FootballMatch>
//   private fun footballScoreText(item: JSONObject): String
//   private fun footballEventsText(item: JSONObject): String
//   private fun makeFootballMatchCard(match: FootballMatch): LinearLayout
//   private fun makeCardText(value: String, sizeSp: Float, colour: String, bold: Boolean): TextView
//   private fun showActivationDialog(message: String = ...)
//   private fun updateHomeFooter()
//   private fun matchWrap(): LinearLayout.LayoutParams
//   private fun dp(value: Int): Int
//   private class FootballMatch
class MainActivity : AppCompatActivity() {

    companion object {
        private const val FOOTBALL_FIXTURES_URL = "https://config-host.example/data/world-cup-2026-fixtures.json?v=20260528"
    }

    private lateinit var mainMenuRoot: ScrollView
    private var remoteFootballMatches: List<FootballMatch> = emptyList()
    private var footballFixturesLoaded = false
    private var footballFixturesLoading = false

    private fun openLiveSearch(query: String) {
        ensureActivated {
            val intent = Intent(this, LiveChannelsActivity::class.java)
            intent.putExtra("preferred_channel_search", query)
            startActivity(intent)
        }
    }

    /**
     * Posted so the scroll runs after layout, when the focused view and scroll view have their
     * final sizes and positions.
     */
    private fun keepHomeFocusVisible(focusedView: View) {
        mainMenuRoot.post {
            val focusedRect = Rect()
            focusedView.getDrawingRect(focusedRect)
            // Converts the view's own rect into the scroll content's coordinates, so it can be
            // compared with scrollY directly.
            mainMenuRoot.offsetDescendantRectToMyCoords(focusedView, focusedRect)

            val topMargin = dp(24)
            val bottomMargin = dp(24)
            val visibleTop = mainMenuRoot.scrollY + topMargin
            val visibleBottom = mainMenuRoot.scrollY + mainMenuRoot.height - bottomMargin
            var targetY = mainMenuRoot.scrollY

            // Scrolls only when the view sits inside a 24dp band at either edge; otherwise the
            // scroll position stays as it is.
            if (focusedRect.top < visibleTop) {
                targetY = focusedRect.top - topMargin
            } else if (focusedRect.bottom > visibleBottom) {
                // Places the view's bottom 24dp above the viewport bottom; for example a bottom of
                // 1100 in a 1000-high viewport with a 48px margin gives 148.
                targetY = focusedRect.bottom - mainMenuRoot.height + bottomMargin
            }

            val content = mainMenuRoot.getChildAt(0)
            val contentHeight = content?.height ?: 0
            val maxScrollY = (contentHeight - mainMenuRoot.height).coerceAtLeast(0)
            // Clamped so the scroll never goes above the top or past the end of the content;
            // content shorter than the viewport gives a maximum of 0.
            mainMenuRoot.scrollTo(0, targetY.coerceIn(0, maxScrollY))
        }
    }

    private fun ensureActivated(action: () -> Unit) {
        if (ActivationManager.isActivated(this)) {
            action()
        } else {
            showActivationDialog()
        }
    }

    private fun refreshAccount(showToast: Boolean = true) {
        val code = ActivationManager.activationCode(this)
        val configUrl = "https://config-host.example/api/get-config"
        if (showToast) Toast.makeText(this, "Refreshing account...", Toast.LENGTH_SHORT).show()
        thread {
            // The network call runs off the UI thread, and results are saved and shown back on the
            // UI thread.
            val result = ActivationManager.fetchActivation(code, configUrl, this, false)
            runOnUiThread {
                if (result.success) {
                    ActivationManager.save(this, code, result)
                    updateHomeFooter()
                    if (showToast) {
                        Toast.makeText(this, "Account refreshed", Toast.LENGTH_SHORT).show()
                    }
                } else if (result.locked) {
                    ActivationManager.saveLocked(this, code, result)
                    updateHomeFooter()
                    showActivationDialog(result.message)
                } else if (showToast) {
                    Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun renderFootballMatchCards() {
        // Starts the background fetch on the first render; this render uses the current source,
        // and the fetch callback renders again.
        loadRemoteFootballFixtures()
        val container = findViewById<LinearLayout>(R.id.eplCardsContainer)
        container.removeAllViews()
        val visibleMatches = upcomingFootballMatches()
        if (visibleMatches.isEmpty()) {
            // Show a fallback line instead of an empty card row.
            val emptyText = makeCardText("No upcoming televised matches loaded.", 16f, "#AEBBB3", false)
            container.addView(emptyText, matchWrap())
            return
        }
        if (TvUi.isTvDevice(this)) {
            renderFootballMatchCardsForTv(container, visibleMatches)
            // The old cards were removed, so make sure the TV focus lands somewhere valid.
            recoverTvHomeFocusIfNeeded()
            return
        }
        visibleMatches.forEach { match ->
            container.addView(makeFootballMatchCard(match))
        }
    }

    private fun renderFootballMatchCardsForTv(container: LinearLayout, visibleMatches: List<FootballMatch>) {
        // Lays out two cards per row, so five matches give three rows.
        visibleMatches.chunked(2).forEach { rowMatches ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                // Without this, the row shifts cards so their text baselines line up, and card
                // tops can end up uneven.
                isBaselineAligned = false
            }
            rowMatches.forEach { match ->
                val card = makeFootballMatchCard(match).apply {
                    minimumHeight = dp(152)
                    setPadding(dp(16), dp(14), dp(16), dp(14))
                }
                val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    setMargins(0, 0, dp(14), dp(14))
                }
                row.addView(card, params)
            }
            // A lone last card gets a weighted spacer, so it keeps half the row width instead of
            // stretching across it.
            repeat(2 - rowMatches.size) {
                val spacer = android.view.View(this)
                row.addView(spacer, LinearLayout.LayoutParams(0, 1, 1f))
            }
            container.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }

    private fun loadRemoteFootballFixtures() {
        // The loaded flag is also set when the fetch fails or returns nothing, so the feed is
        // requested once per activity instance and never retried.
        if (footballFixturesLoaded || footballFixturesLoading) return
        footballFixturesLoading = true
        thread {
            val loaded = try {
                fetchRemoteFootballFixtures()
            } catch (throwable: Throwable) {
                Log.w("DALBENEX_HOME", "World Cup fixture feed failed: ${throwable.javaClass.simpleName}: ${throwable.message}")
                emptyList()
            }
            runOnUiThread {
                // Flags are only changed on the UI thread, which keeps the loading and loaded
                // checks consistent.
                footballFixturesLoading = false
                footballFixturesLoaded = true
                // Re-renders only when new data arrived; the repeat call to
                // loadRemoteFootballFixtures then returns at once.
                if (loaded.isNotEmpty()) {
                    remoteFootballMatches = loaded
                    renderFootballMatchCards()
                }
            }
        }
    }

    private fun fetchRemoteFootballFixtures(): List<FootballMatch> {
        val url = URL(FOOTBALL_FIXTURES_URL)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "MAC Player Android")
        }
        return try {
            val code = connection.responseCode
            Log.d("DALBENEX_HOME", "World Cup fixture feed HTTP $code")
            // A non-2xx response yields an empty list, which leaves the built-in matches in place.
            if (code !in 200..299) return emptyList()
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(body)
            val fixtures = root.optJSONArray("fixtures") ?: return emptyList()
            buildList {
                for (index in 0 until fixtures.length()) {
                    val item = fixtures.optJSONObject(index) ?: continue
                    val teams = item.optJSONArray("teams")
                    // The "teams" array takes priority, with "homeTeam"/"awayTeam" as the
                    // fallback; fixtures missing either team or the date are skipped.
                    val home = teams?.optString(0).orEmpty().ifBlank { item.optString("homeTeam", "") }
                    val away = teams?.optString(1).orEmpty().ifBlank { item.optString("awayTeam", "") }
                    val kickoffUtc = item.optString("dateIso", "")
                    if (home.isBlank() || away.isBlank() || kickoffUtc.isBlank()) continue
                    add(
                        FootballMatch(
                            home = home,
                            away = away,
                            kickoffUk = "",
                            kickoffUtc = kickoffUtc,
                            competition = item.optString("competition", "FIFA World Cup"),
                            channels = listOf(
                                item.optString("channels", "BBC / ITV"),
                                item.optString("usChannels", "FOX / FS1 / Telemundo"),
                                item.optString("caChannels", "TSN / CTV")
                            ).filter { it.isNotBlank() }.joinToString(", "),
                            aliases = item.optJSONArray("aliases")?.let { aliases ->
                                buildList {
                                    // Blank or missing aliases fall through to the default alias
                                    // string below.
                                    for (aliasIndex in 0 until aliases.length()) add(aliases.optString(aliasIndex))
                                }.joinToString(" ")
                            }?.ifBlank { "World Cup FIFA WC BBC ITV FOX FS1 Telemundo TSN CTV" } ?: "World Cup FIFA WC BBC ITV FOX FS1 Telemundo TSN CTV",
                            scoreText = footballScoreText(item),
                            eventsText = footballEventsText(item)
                        )
                    )
                }
            }
        } finally {
            // Runs on every exit path, including the early empty returns.
            connection.disconnect()
        }
    }

    private fun footballMatchSource(): List<FootballMatch> {
        // The built-in list is used as it is until the remote feed supplies at least one match.
        return if (remoteFootballMatches.isNotEmpty()) {
            footballMatches.filterNot { match ->
                // The remote feed replaces the built-in World Cup matches; other competitions stay.
                match.competition.equals("FIFA World Cup", ignoreCase = true)
            } + remoteFootballMatches
        } else {
            footballMatches
        }
    }

}
