/*
 * Calls itself again every 15 seconds for as long as the dialog is showing, and clicks the refresh
 * button on each run while it is enabled.
 */
package com.dalbenex.app

import android.app.Dialog
import android.os.Handler
import android.widget.Button

class ActivationPollRunnable(
    private val dialog: Dialog,
    private val refreshButton: Button,
    private val pollHandler: Handler
) : Runnable {
    override fun run() {
        if (!dialog.isShowing) return
        if (refreshButton.isEnabled) refreshButton.performClick()
        pollHandler.postDelayed(this, 15_000)
    }
}
