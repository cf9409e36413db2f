/*
 * Holds the outcome of an activation: a success flag and message, plus connection, playlist,
 * licence and trial details that default to empty strings, with playlist type "xtream" and
 * unlocked.
 */
package com.dalbenex.app

data class ActivationResult(
    val success: Boolean,
    val message: String,
    val serverUrl: String = "",
    val username: String = "",
    val password: String = "",
    val epgUrl: String = "",
    val expires: String = "",
    val status: String = "",
    val configUrl: String = "",
    val playlistType: String = "xtream",
    val playlistUrl: String = "",
    val licenceStatus: String = "",
    val nickname: String = "",
    val trialExpires: String = "",
    val paidAt: String = "",
    val locked: Boolean = false
)
