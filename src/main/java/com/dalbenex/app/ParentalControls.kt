/*
 * Keeps a parental PIN in SharedPreferences and decides whether adult-looking titles must be
 * hidden or gated. The controls count as on only when the enabled flag is set and a PIN is stored,
 * and a correct PIN entry sets an in-memory unlock that lasts until the process ends or clear is
 * called. isBlocked combines these checks with a keyword match, and requirePin either runs its
 * callback at once or runs it after a PIN dialog succeeds.
 */
package com.dalbenex.app

import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

object ParentalControls {

    private const val PREFS = "mac_parental_controls"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_PIN = "pin"

    /**
     * Held only in memory, so it resets when the process restarts; setPin also sets it so the user
     * who just chose the PIN is not asked for it.
     */
    private var unlockedForSession = false

    private val adultTerms = listOf(
        "adult",
        "adults",
        "xxx",
        "18+",
        "18 plus",
        "porn",
        "sex",
        "erotic",
        "redlight",
        "playboy",
        "onlyfans",
        "babes"
    )

    fun isEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored enabled flag without a non-blank PIN still counts as off.
        return prefs.getBoolean(KEY_ENABLED, false) && !prefs.getString(KEY_PIN, "").isNullOrBlank()
    }

    fun isSessionUnlocked(): Boolean = unlockedForSession

    fun setPin(context: Context, pin: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PIN, pin)
            .putBoolean(KEY_ENABLED, true)
            .apply()
        unlockedForSession = true
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        unlockedForSession = false
    }

    fun verify(context: Context, pin: String): Boolean {
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_PIN, "")
            .orEmpty()
        // A blank stored PIN never matches, not even a blank entry.
        return stored.isNotBlank() && stored == pin
    }

    fun isAdultContent(vararg values: String?): Boolean {
        // Nulls become empty strings, and runs of underscores, hyphens and pipes become a space,
        // so "XXX_Movies" becomes "xxx movies" before matching; matching is by substring, so a
        // term also matches inside a longer word.
        val haystack = values.joinToString(" ") { it ?: "" }.lowercase()
            .replace(Regex("[_\\-|]+"), " ")
        return adultTerms.any { haystack.contains(it) }
    }

    fun isBlocked(context: Context, vararg values: String): Boolean {
        return isEnabled(context) && !unlockedForSession && isAdultContent(*values)
    }

    fun requirePin(activity: AppCompatActivity, onUnlocked: () -> Unit) {
        if (!isEnabled(activity) || unlockedForSession) {
            onUnlocked()
            return
        }

        val input = EditText(activity).apply {
            hint = "Parental PIN"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            setSingleLine(true)
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Parental PIN")
            .setMessage("Enter the parental PIN to continue.")
            .setView(input)
            .setPositiveButton("Unlock", null)
            .setNegativeButton("Cancel", null)
            .create()

        // Override the positive button so a wrong PIN keeps the dialog open
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The entry is trimmed before comparison, so spaces around the digits are ignored.
                if (verify(activity, input.text.toString().trim())) {
                    unlockedForSession = true
                    dialog.dismiss()
                    onUnlocked()
                } else {
                    input.setText("")
                    Toast.makeText(activity, "Wrong PIN", Toast.LENGTH_SHORT).show()
                }
            }
        }
        dialog.show()
        input.requestFocus()
    }
}
