/*
 * Shared helpers for running the same screens with a TV remote or a touch phone. isTvDevice picks
 * the mode, and the padding, sizing and focus helpers check it again on each call. Focusable items
 * get a listener that enlarges them and scrolls them into their nearest scrolling ancestor.
 * showLoadError builds a full-screen overlay with a tag that hideLoadError later finds, and it
 * runs the reason through safeLogText before logging or showing it.
 */
package com.dalbenex.app

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

object TvUi {
    private const val TAG = "DALBENEX_TVUI"
    private const val ERROR_OVERLAY_TAG = "mac_tv_error_overlay"

    fun isTvDevice(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        val pm = context.packageManager
        // Any one signal is enough: TV UI mode, the leanback feature, a vendor TV hardware
        // feature, or no touchscreen feature. So a device without a touchscreen counts as TV in
        // any UI mode.
        return uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            pm.hasSystemFeature("amazon.hardware.fire_tv") ||
            !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
    }

    fun deviceModeLabel(context: Context): String {
        return if (isTvDevice(context)) "tv_remote" else "phone_touch"
    }

    fun applyTvSafeArea(view: View, context: Context, horizontalDp: Int = 36, verticalDp: Int = 28) {
        if (!isTvDevice(context)) return
        val horizontal = dp(context, horizontalDp)
        val vertical = dp(context, verticalDp)
        // Padding is added to the current values rather than replacing them, so each call on the
        // same view grows it again. Turning clipToPadding off lets content scroll into the padded
        // margin.
        view.setPadding(
            view.paddingLeft + horizontal,
            view.paddingTop + vertical,
            view.paddingRight + horizontal,
            view.paddingBottom + vertical
        )
        if (view is ViewGroup) {
            view.clipToPadding = false
        }
    }

    fun configureRecyclerView(recyclerView: RecyclerView, context: Context) {
        recyclerView.isFocusable = true
        recyclerView.isFocusableInTouchMode = false
        recyclerView.clipToPadding = false
        // The list itself can hold focus, but its children are offered focus first, so a remote
        // lands on an item rather than on the container.
        recyclerView.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        if (isTvDevice(context)) {
            recyclerView.setPadding(
                recyclerView.paddingLeft,
                recyclerView.paddingTop + dp(context, 6),
                recyclerView.paddingRight,
                recyclerView.paddingBottom + dp(context, 20)
            )
        }
    }

    fun bindFocusableItem(view: View) {
        view.isFocusable = true
        view.isClickable = true
        view.isFocusableInTouchMode = false
        // This replaces any focus listener already set on the view.
        view.setOnFocusChangeListener { focusedView, hasFocus ->
            applyFocusState(focusedView, hasFocus)
            if (hasFocus) keepFocusedItemVisible(focusedView)
        }
    }

    fun applyFocusState(view: View, hasFocus: Boolean) {
        view.animate()
            .scaleX(if (hasFocus) 1.035f else 1f)
            .scaleY(if (hasFocus) 1.035f else 1f)
            .setDuration(90)
            .start()
        // Elevation is in pixels, so it goes through dp; at density 2 that is 28 px focused and 8
        // px otherwise.
        view.elevation = dp(view.context, if (hasFocus) 14 else 4).toFloat()
    }

    fun keepFocusedItemVisible(view: View) {
        // The rectangle is the view's own bounds in its local coordinates. The walk stops at the
        // first RecyclerView or ScrollView ancestor and does nothing if there is none.
        val rect = Rect(0, 0, view.width, view.height)
        var parent = view.parent
        while (parent is View) {
            if (parent is RecyclerView || parent is ScrollView) {
                parent.requestChildRectangleOnScreen(view, rect, false)
                return
            }
            parent = parent.parent
        }
    }

    fun requestInitialFocus(view: View) {
        // Posted to run on a later message-loop turn, and skipped if the view is not shown by
        // then.
        view.post {
            if (view.isShown) view.requestFocus()
        }
    }

    fun requestFirstRecyclerFocus(primary: RecyclerView, fallback: RecyclerView? = null) {
        primary.post {
            val target = firstVisibleItem(primary)
            if (target != null) {
                target.requestFocus()
                keepFocusedItemVisible(target)
                return@post
            }
            // With no shown, focusable child, the fallback list is tried once, and it gets no
            // fallback of its own. With neither, the primary list takes focus itself.
            if (fallback != null) requestFirstRecyclerFocus(fallback) else primary.requestFocus()
        }
    }

    private fun firstVisibleItem(recyclerView: RecyclerView): View? {
        // Only attached children are scanned, in child order, so an empty or not yet laid out list
        // yields null.
        for (index in 0 until recyclerView.childCount) {
            val child = recyclerView.getChildAt(index)
            if (child.isShown && child.isFocusable) return child
        }
        return null
    }

    fun showLoadError(
        activity: Activity,
        root: FrameLayout,
        title: String,
        reason: String,
        retry: () -> Unit
    ) {
        // Removing any earlier overlay first keeps at most one on the root. A reason that is blank
        // after redaction shows as Unknown error.
        hideLoadError(root)
        val safeReason = safeLogText(reason).ifBlank { "Unknown error" }
        Log.w(TAG, "$title: $safeReason")

        val overlay = LinearLayout(activity).apply {
            tag = ERROR_OVERLAY_TAG
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#F2020402"))
            setPadding(dp(activity, 56), dp(activity, 48), dp(activity, 56), dp(activity, 48))
        }
        val titleView = TextView(activity).apply {
            text = title
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            textSize = 28f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        }
        val reasonView = TextView(activity).apply {
            text = safeReason
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#9ADFA3"))
            textSize = 17f
            setPadding(0, dp(activity, 14), 0, dp(activity, 18))
        }
        val retryButton = errorButton(activity, "Retry")
        val backButton = errorButton(activity, "Back Home")

        // Retry removes the overlay before calling retry, so a new failure can call showLoadError
        // again. Back Home finishes the activity.
        retryButton.setOnClickListener {
            hideLoadError(root)
            retry()
        }
        backButton.setOnClickListener { activity.finish() }

        overlay.addView(titleView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        overlay.addView(reasonView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        overlay.addView(retryButton, buttonParams(activity))
        overlay.addView(backButton, buttonParams(activity))
        root.addView(overlay, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        requestInitialFocus(retryButton)
    }

    fun hideLoadError(root: FrameLayout) {
        // findViewWithTag also searches descendants, but removeView acts on direct children, which
        // is where showLoadError adds the overlay.
        root.findViewWithTag<View>(ERROR_OVERLAY_TAG)?.let { root.removeView(it) }
    }

    fun safeLogText(value: String): String {
        return value
            .replace(Regex("""(?i)(password=)[^&\s]+"""), "$1<redacted>")
            .replace(Regex("""(?i)(username=)[^&\s]+"""), "$1<redacted>")
            .replace(Regex("""(?i)/([^/\s]+)/([^/\s]+)/(\d+)"""), "/<redacted>/<redacted>/$3")
    }

    private fun errorButton(context: Context, label: String): Button {
        return Button(context).apply {
            text = label
            textSize = if (isTvDevice(context)) 20f else 17f
            setTextColor(Color.parseColor("#2ED46F"))
            background = context.getDrawable(R.drawable.matrix_button_3d)
            bindFocusableItem(this)
        }
    }

    private fun buttonParams(context: Context): LinearLayout.LayoutParams {
        // Buttons fill the width with a 12 dp top gap, and are 76 dp tall on TV and 62 dp
        // elsewhere.
        return LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, if (isTvDevice(context)) 76 else 62)).apply {
            setMargins(0, dp(context, 12), 0, 0)
        }
    }

    /**
     * Truncates toward zero, so 36 dp at density 1.33 gives 47 px, not 48.
     */
    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).toInt()
}
