package com.dalbenex.app

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

// Football section: picking the upcoming matches, formatting kickoff and score text,
// and building the match cards.
class MainActivity : AppCompatActivity() {
    private fun upcomingFootballMatches(): List<FootballMatch> {
        val now = ZonedDateTime.now()

        // Dates that fail to parse sort after every parseable one instead of throwing.
        fun kickoffMillis(match: FootballMatch): Long {
            return runCatching {
                ZonedDateTime.parse(match.dateIso).toInstant().toEpochMilli()
            }.getOrDefault(Long.MAX_VALUE)
        }

        fun isManUnited(match: FootballMatch): Boolean {
            return match.homeTeam.equals("Manchester United", ignoreCase = true) ||
                match.awayTeam.equals("Manchester United", ignoreCase = true)
        }

        // A match stays listed until 150 minutes after its kickoff.
        val upcoming = footballMatchSource()
            .filter { it.dateIso.isNotBlank() }
            .filter { match ->
                runCatching {
                    // A kickoff 150 minutes before now is dropped; an unparseable date is dropped
                    // too.
                    ZonedDateTime.parse(match.dateIso).plusMinutes(150).isAfter(now)
                }.getOrDefault(false)
            }
            .sortedBy { kickoffMillis(it) }
            .toMutableList()

        // A Manchester United match is always featured, falling back to the earliest dated one.
        val featuredManUnited = upcoming.firstOrNull { isManUnited(it) }
            ?: footballMatchSource()
                .filter { it.dateIso.isNotBlank() }
                .filter { isManUnited(it) }
                .minByOrNull { kickoffMillis(it) }

        // The list holds at most six matches, so when the featured match is added the
        // latest-kicking-off entry gives up its place.
        val selected = upcoming.take(6).toMutableList()

        if (featuredManUnited != null) {
            // Matches are compared by title and date string together, not by object equality.
            val alreadyIncluded = selected.any {
                it.title == featuredManUnited.title && it.dateIso == featuredManUnited.dateIso
            }
            if (!alreadyIncluded) {
                // Dropping the last entry before adding keeps the size at six at most.
                if (selected.size >= 6) {
                    selected.removeAt(selected.lastIndex)
                }
                selected.add(featuredManUnited)
                // Sorting again puts the added match in kickoff order, even if it sorts before
                // everything else.
                selected.sortBy { kickoffMillis(it) }
            }
        }

        return selected
    }

    private fun formatFootballKickoff(match: FootballMatch): String {
        if (match.dateIso.isNotBlank()) {
            val formatted = runCatching {
                // The kickoff is shown in the device's time zone. Locale.UK fixes English day and
                // month names whatever the device language.
                ZonedDateTime.parse(match.dateIso)
                    .withZoneSameInstant(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("EEE d MMM, HH:mm", Locale.UK))
            }.getOrDefault("")
            if (formatted.isNotBlank()) return formatted
        }
        // Used when the ISO date is blank or unparseable.
        return match.kickoff.ifBlank { "TBC" }
    }

    private fun footballScoreText(item: JSONObject): String {
        // Keys are tried in order, and the first non-blank combined score wins over separate home
        // and away values.
        val directScore = item.optString("score", "")
            .ifBlank { item.optString("liveScore", "") }
            .ifBlank { item.optString("live_score", "") }

        if (directScore.isNotBlank()) return directScore

        val homeScore = item.optString("homeScore", "")
            .ifBlank { item.optString("home_score", "") }

        val awayScore = item.optString("awayScore", "")
            .ifBlank { item.optString("away_score", "") }

        // Both sides must be present. A "0" is non-blank, so a 0-0 still shows, as "0 - 0"; with
        // homeScore "2" and awayScore "1" the result is "2 - 1".
        return if (homeScore.isNotBlank() && awayScore.isNotBlank()) {
            "$homeScore - $awayScore"
        } else {
            ""
        }
    }

    private fun footballEventsText(item: JSONObject): String {
        // The array under "events" takes precedence over "goals". A key holding a plain string
        // yields no array and falls through to the string lookup below.
        val events = item.optJSONArray("events")
            ?: item.optJSONArray("goals")

        if (events != null) {
            return (0 until events.length())
                .joinToString("  |  ") { index ->
                    val event = events.optJSONObject(index)

                    // Object entries become "minute player team" with blank parts left out, so
                    // {minute:"23", player:"Smith"} gives "23 Smith".
                    if (event != null) {
                        val minute = event.optString("minute", "")
                            .ifBlank { event.optString("time", "") }

                        val player = event.optString("player", "")
                            .ifBlank { event.optString("name", "") }

                        val team = event.optString(
                            "team",
                            ""
                        )

                        listOf(
                            minute,
                            player,
                            team
                        )
                            .filter {
                                it.isNotBlank()
                            }
                            .joinToString(" ")
                    } else {
                        // Non-object entries are shown as their string form.
                        events.optString(index, "")
                    }
                }
        }

        // Reached only when neither key holds an array; an empty array already returned an empty
        // string above.
        val direct = item.optString("events", "")
            .ifBlank { item.optString("goals", "") }
            .ifBlank { item.optString("goalEvents", "") }
            .ifBlank { item.optString("goal_events", "") }

        return if (direct.isNotBlank()) direct else ""
    }

    private fun makeFootballMatchCard(match: FootballMatch): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Being focusable lets the focused state in the background highlight the card.
            isClickable = true
            isFocusable = true
            bindHomeSafeFocus(this)
            background = makeFootballCardBackground()
            elevation = dp(10).toFloat()
            setPadding(dp(20), dp(18), dp(20), dp(18))

            addView(
                makePillText(
                    match.competition.ifBlank {
                        "Football"
                    }
                ),
                matchWrap()
            )

            addView(
                View(this@MainActivity).apply {
                    background = ColorDrawable(Color.parseColor("#3341A85F"))
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(1)
                ).apply {
                    setMargins(0, dp(12), 0, 0)
                }
            )

            val versus = LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // Zero width with weight 1 gives both team blocks equal halves around the fixed
                // 46dp "VS" column.
                addView(makeTeamBlock(match.homeTeam), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(
                    makeCardText(
                        value = "VS",
                        sizeSp = 16f,
                        colour = "#2ED46F",
                        bold = true
                    ).apply {
                        gravity = Gravity.CENTER
                    },
                    LinearLayout.LayoutParams(dp(46), ViewGroup.LayoutParams.WRAP_CONTENT)
                )
                addView(makeTeamBlock(match.awayTeam), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }

            addView(versus, topMarginWrap(14))

            addView(
                makeCardText(
                    value = match.score.ifBlank {
                        "Score TBC"
                    },
                    sizeSp = 25f,
                    colour = "#FFFFFF",
                    bold = true
                ).apply {
                    gravity = Gravity.CENTER
                },
                topMarginWrap(12)
            )

            if (match.events.isNotBlank()) {
                addView(
                    makeCardText(
                        value = match.events,
                        sizeSp = 14f,
                        colour = "#D7F9DF",
                        bold = false
                    ).apply {
                        // A long event list is capped at two lines so cards keep a similar height.
                        maxLines = 2
                    },
                    topMarginWrap(6)
                )
            }

            addView(
                makeCardText(
                    value = "Kickoff  ${formatFootballKickoff(match)}",
                    sizeSp = 17f,
                    colour = "#2ED46F",
                    bold = true
                ),
                topMarginWrap(14)
            )

            addView(
                makeCardText(
                    value = match.channels.ifBlank {
                        "Channel TBC"
                    },
                    sizeSp = 15f,
                    colour = "#DDF7E7",
                    bold = false
                ),
                topMarginWrap(6)
            )

            setOnClickListener {
                showMatchDetails(match)
            }

            // Layout params are set here so the caller can add the card directly and get the 14dp
            // gap below it.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 0, dp(14))
            }
        }
    }

    private fun makeFootballCardBackground(): Drawable {
        return StateListDrawable().apply {
            // The first matching state wins, so the empty catch-all state must stay last. Pressed
            // and focused share the highlighted look.
            addState(intArrayOf(android.R.attr.state_pressed), StadiumFootballCardDrawable(true))
            addState(intArrayOf(android.R.attr.state_focused), StadiumFootballCardDrawable(true))
            addState(intArrayOf(), StadiumFootballCardDrawable(false))
        }
    }

    private fun makePillText(value: String): TextView {
        return makeCardText(value, 14f, "#051007", true).apply {
            gravity = Gravity.CENTER
            setPadding(dp(12), dp(6), dp(12), dp(6))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(14).toFloat()
                setColor(Color.parseColor("#2ED46F"))
            }
        }
    }

    private fun makeTeamBlock(teamName: String): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER

            val badge = makeTeamBadge(teamName)
            val flag = makeCardText(
                value = teamFlag(teamName),
                sizeSp = 22f,
                colour = "#FFFFFF",
                bold = false
            ).apply {
                gravity = Gravity.CENTER
            }
            val name = makeCardText(
                value = teamName.ifBlank {
                    "Team TBC"
                },
                sizeSp = 19f,
                colour = "#FFFFFF",
                bold = true
            ).apply {
                gravity = Gravity.CENTER
                maxLines = 2
            }

            // A blank flag is left out entirely so it takes no vertical space above the badge.
            if (flag.text.isNotBlank()) {
                addView(flag, matchWrap())
            }
            addView(badge, LinearLayout.LayoutParams(dp(58), dp(58)))
            addView(name, topMarginWrap(8))
        }
    }
}
