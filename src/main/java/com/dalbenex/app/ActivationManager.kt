/*
 * Manages a per-device activation code and turns a remote licence check plus a config download
 * into stored playback credentials. fetchActivation is the entry point. For hosted URLs it first
 * POSTs device details to a licence endpoint and then GETs the config. For any other URL it tries
 * that URL and then FALLBACK_CONFIG_URL. Both paths end in activationResultFromConfig, which
 * builds a result for either an m3u playlist or an Xtream server login. Callers persist results
 * with save or saveLocked into one SharedPreferences file, which activationCode, configUrl and
 * isActivated read back; the network calls are blocking HttpURLConnection requests, so they cannot
 * run on Android's main thread.
 */
package com.dalbenex.app

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONObject

/**
 * Holds no mutable fields; everything that must survive between calls lives in the
 * SharedPreferences file named by PREFS.
 */
object ActivationManager {
    private const val ACTIVATE_TRIAL_URL = "https://activation-portal.example/api/activate-trial"
    /**
     * Sent as the User-Agent header on every GET and POST made by fetchUrl and postJson.
     */
    private const val APP_USER_AGENT =
        "Mozilla/5.0 (Linux; Android 10; MAC IPTV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36 DALBENEX/1.0"

    private const val TAG = "ActivationManager"
    private const val PREFS = "mac_iptv_settings"
    private const val HOSTED_BASE_URL = "https://activation-portal.example"
    const val HOSTED_CONFIG_URL = "$HOSTED_BASE_URL/api/get-config"
    /**
     * Tried after any non-hosted base URL in fetchActivation; configUrl(context) maps a stored
     * value equal to this back to HOSTED_CONFIG_URL.
     */
    const val FALLBACK_CONFIG_URL = "http://192.168.1.186:8765/config.json"
    const val DEFAULT_CODE = ""
    private const val PLATFORM = "android"
    private const val LICENCE_STATUS_URL = "$HOSTED_BASE_URL/api/licence-status"

    /**
     * Returns the stored code, trimmed and uppercased. When that is blank or equals "TEST2026", it
     * generates a new code, stores it with the hosted config URL and returns it, so later calls
     * return the same value until save replaces it.
     */
    fun activationCode(context: Context): String {
        val prefs = prefs(context)
        val saved = prefs.getString("activation_code", DEFAULT_CODE).orEmpty().trim().uppercase(Locale.US)
        if (saved.isNotBlank() && saved != "TEST2026") return saved
        // The dashless UUID string is 32 hex digits and take(8) keeps the first eight, giving for
        // example "AND1A2B3C4D".
        val generated = "AND${UUID.randomUUID().toString().replace("-", "").take(8).uppercase(Locale.US)}"
        // apply writes to disk asynchronously, but SharedPreferences updates its in-memory copy at
        // once, so a second call in the same process reads the new code.
        prefs.edit()
            .putString("activation_code", generated)
            .putString("activation_config_url", HOSTED_CONFIG_URL)
            .apply()
        return generated
    }

    fun configUrl(context: Context): String {
        // A missing or blank value falls back to the hosted URL, and a stored fallback LAN address
        // is replaced by it, so this never returns FALLBACK_CONFIG_URL.
        val saved = prefs(context).getString("activation_config_url", HOSTED_CONFIG_URL).orEmpty().ifBlank { HOSTED_CONFIG_URL }
        return if (saved == FALLBACK_CONFIG_URL) HOSTED_CONFIG_URL else saved
    }

    /**
     * Purely local check with no network access. It requires status "active", an acceptable
     * licence state, either a complete Xtream login or a playlist URL, and an expiry that has not
     * passed.
     */
    fun isActivated(context: Context): Boolean {
        val prefs = prefs(context)
        val status = prefs.getString("activation_status", "").orEmpty()
        val licenceStatus = prefs.getString("licence_status", "").orEmpty()
        val server = prefs.getString("server_url", "").orEmpty()
        val username = prefs.getString("username", "").orEmpty()
        val password = prefs.getString("password", "").orEmpty()
        val playlist = prefs.getString("playlist_url", "").orEmpty()
        val expires = prefs.getString("activation_expires", "").orEmpty()
        val paidAt = prefs.getString("paid_at", "").orEmpty().trim().lowercase(Locale.US)
        // A blank licence status counts as valid because results from the non-hosted path carry an
        // empty licenceStatus (activationResultFromConfig gets no licence there).
        val licenceOk = when (licenceStatus.trim().lowercase(Locale.US)) {
            "paid", "trial" -> true
            "expired", "locked", "disabled" -> false
            "" -> true
            // Unknown licence states are accepted only when a payment marker is present
            else -> paidAt == "free_admin" || paidAt.contains("free") || paidAt.isNotBlank()
        }
        // Example: status "active", licence "trial", server, username and password set, expires
        // "2000-01-01": isExpired returns true, so the whole check is false.
        return status == "active" && licenceOk &&
            ((server.isNotBlank() && username.isNotBlank() && password.isNotBlank()) || playlist.isNotBlank()) &&
            !isExpired(expires)
    }

    /**
     * Uses the licence-status endpoint (startTrial = false), so a recheck does not request a
     * trial. It always goes to the hosted config, ignoring any stored config URL, and may first
     * generate a code via activationCode.
     */
    fun refreshSavedActivation(context: Context): ActivationResult {
        return fetchActivation(activationCode(context), HOSTED_CONFIG_URL, context, startTrial = false)
    }

    /**
     * Nothing is persisted here; the caller decides whether to pass the result to save or
     * saveLocked. startTrial defaults to true, which selects the trial endpoint on the hosted
     * path.
     */
    fun fetchActivation(
        codeInput: String,
        configInput: String,
        context: Context? = null,
        startTrial: Boolean = true
    ): ActivationResult {
        val code = codeInput.trim().uppercase(Locale.US)
        // A blank code is rejected before any network request.
        if (code.isBlank()) return ActivationResult(false, "Invalid activation")

        val base = configInput.trim().ifBlank { HOSTED_CONFIG_URL }
        // Any URL naming the portal host or the /api/get-config path takes the hosted flow, which
        // always fetches from HOSTED_CONFIG_URL below, even when the base pointed elsewhere.
        if (isHostedUrl(base)) {
            // The licence must succeed before the config is requested; a failed licence result is
            // returned unchanged, keeping its locked flag and licence fields.
            val licence = requestHostedLicence(code, context, startTrial)
            if (!licence.success) return licence
            // configUrl adds the code as a query parameter, e.g. HOSTED_CONFIG_URL +
            // "?code=AND1A2B3C4D".
            return fetchHostedConfig(code, configUrl(HOSTED_CONFIG_URL, code), licence)
        }
        // At most two attempts: the given base, then the fallback unless they are the same. Bases
        // without /api/get-config pass through configUrl unchanged, so the code only selects an
        // entry inside the returned JSON.
        val urls = buildList {
            add(configUrl(base, code))
            if (base != FALLBACK_CONFIG_URL) add(configUrl(FALLBACK_CONFIG_URL, code))
        }
        // Set once a response parses as JSON; it picks between the two final failure messages.
        var serverReached = false

        // Any exception in an attempt (connection error, non-2xx status thrown by fetchUrl,
        // malformed JSON) is swallowed and the next URL is tried.
        for (url in urls) {
            try {
                val payload = JSONObject(fetchUrl(url))
                serverReached = true
                // Resolution order: an object keyed by the code, then a "config" object, then the
                // payload itself if it has a top-level non-blank status. Otherwise the code is
                // reported invalid. Example: {"AND1A2B3C4D": {"status": "active", ...}} selects
                // the inner object.
                val config = payload.optJSONObject(code) ?: payload.optJSONObject("config") ?: if (payload.optString("status", "").isBlank()) {
                    return ActivationResult(false, "Invalid activation", configUrl = url)
                } else {
                    payload
                }
                val status = config.optString("status", "")
                // Unlike the hosted path, a missing status here is rejected rather than treated as
                // active.
                if (status != "active") return ActivationResult(false, "Invalid activation", configUrl = url)
                val expires = config.optString("expires", "")
                if (isExpired(expires)) return ActivationResult(false, "Expired activation", configUrl = url)
                return activationResultFromConfig(code, config, url, expires, status)
            } catch (_: Exception) {
            }
        }

        // Reached only when every attempt threw.
        return ActivationResult(false, if (serverReached) "Invalid activation" else "Server unreachable")
    }

    /**
     * Writes every field in one editor and one apply, so all keys change together. The code is
     * normalized the same way fetchActivation does, and a blank configUrl is stored as the hosted
     * URL.
     */
    fun save(context: Context, code: String, result: ActivationResult) {
        val normalizedCode = code.trim().uppercase(Locale.US)
        prefs(context).edit()
            .putString("activation_code", normalizedCode)
            .putString("activation_config_url", result.configUrl.ifBlank { HOSTED_CONFIG_URL })
            .putString("activation_status", result.status)
            .putString("activation_expires", result.expires)
            .putString("licence_status", result.licenceStatus)
            .putString("activation_nickname", result.nickname)
            .putString("trial_expires", result.trialExpires)
            .putString("paid_at", result.paidAt)
            .putString("playlist_type", result.playlistType)
            .putString("server_url", result.serverUrl.trimEnd(*charArrayOf()))
            .putString("username", result.username)
            .putString("password", result.password)
            .putString("", result.epgUrl)
            .putString("playlist_url", result.playlistUrl)
            .apply()
    }

    /**
     * Marks the activation locked and removes the stored server, login and playlist keys, so
     * isActivated fails on both status and credentials. The code, nickname, trial expiry and
     * payment marker are kept; a blank licence status is stored as "locked".
     */
    fun saveLocked(context: Context, code: String, result: ActivationResult) {
        val normalizedCode = code.trim().uppercase(Locale.US)
        prefs(context).edit()
            .putString("activation_code", normalizedCode)
            .putString("activation_config_url", result.configUrl.ifBlank { HOSTED_CONFIG_URL })
            .putString("activation_status", "locked")
            .putString("licence_status", result.licenceStatus.ifBlank { "locked" })
            .putString("activation_nickname", result.nickname)
            .putString("trial_expires", result.trialExpires)
            .putString("paid_at", result.paidAt)
            .remove("server_url")
            .remove("username")
            .remove("password")
            .remove("")
            .remove("playlist_url")
            .apply()
    }

    /**
     * Username and password are form-encoded, so "a b" becomes "a+b" and "&" becomes "%26",
     * keeping them from breaking the query string.
     */
    fun xtreamPlaylistUrl(serverUrl: String, username: String, password: String): String {
        return "${serverUrl.trimEnd(*charArrayOf())}/get.php?username=${encode(username)}&password=${encode(password)}&type=m3u_plus&output=m3u8"
    }

    fun xtreamEpgUrl(serverUrl: String, username: String, password: String): String {
        return "${serverUrl.trimEnd(*charArrayOf())}" +
            "${encode(username)}&password=${encode(password)}"
    }

    /**
     * Form encoding with UTF-8, as used for all query values built in this object.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A non-2xx response makes fetchUrl throw; the catch below returns its message, which for a
     * hosted URL reads like "Licence server unreachable: HTTP 404 - ...".
     */
    private fun fetchHostedConfig(code: String, url: String, licence: ActivationResult): ActivationResult {
        return try {
            val payload = JSONObject(fetchUrl(url))
            val redeemError = payload.optString("error", "")
            val redeemOk = payload.optBoolean("", true)
            if (!redeemOk && redeemError.isNotBlank()) {
                // Licence details come from a nested "licence" object; when it is absent, the safe
                // calls plus orEmpty leave each field as an empty string.
                val licenceObject = payload.optJSONObject("licence")
                return ActivationResult(
                    false,
                    redeemError,
                    configUrl = url,
                    licenceStatus = licenceObject?.optString("licence_status", "").orEmpty(),
                    nickname = licenceObject?.optString("nickname", "").orEmpty(),
                    trialExpires = licenceObject?.optString("trial_expires", "").orEmpty(),
                    paidAt = licenceObject?.optString("paid_at", "").orEmpty(),
                    locked = payload.optBoolean("locked", false)
                )
            }
            // Same lookup order as the non-hosted path, but a server "error" text, when present,
            // replaces the generic message.
            val config = payload.optJSONObject(code) ?: payload.optJSONObject("config") ?: if (payload.optString("status", "").isBlank()) {
                return ActivationResult(false, redeemError.ifBlank { "Invalid activation" }, configUrl = url)
            } else {
                payload
            }
            val expires = config.optString("expires", "")
            // A missing or blank status is treated as "active" on the hosted path.
            val status = config.optString("status", "active").ifBlank { "active" }
            // The licence result is passed so its licence status, nickname, trial expiry and
            // payment marker are merged into the returned result.
            activationResultFromConfig(code, config, url, expires, status, licence)
        } catch (exc: Exception) {
            // The exception message becomes the user-facing message, falling back to "Server
            // unreachable" when it is null.
            ActivationResult(false, exc.message ?: "Server unreachable", configUrl = url)
        }
    }

    /**
     * Shared final step for both paths. It rechecks status and expiry, then builds either an m3u
     * or an Xtream result; licence fields are empty when licence is null.
     */
    private fun activationResultFromConfig(
        code: String,
        config: JSONObject,
        url: String,
        expires: String,
        status: String,
        licence: ActivationResult? = null
    ): ActivationResult {
        if (status != "active") return ActivationResult(false, "Invalid activation", configUrl = url)
        if (isExpired(expires)) return ActivationResult(false, "Expired activation", configUrl = url)

        // "mode" takes priority over "playlist_type", with "xtream" as the default, and is
        // lowercased so "M3U" matches. Any value other than "m3u", e.g. "hls", takes the Xtream
        // branch.
        val type = config.optString("mode", config.optString("playlist_type", "xtream")).lowercase(Locale.US)
        if (type == "m3u") {
            val playlistUrl = config.optString("playlist_url", "").trim()
            val xmltvUrl = config.optString("", "").trim()
            // The m3u branch requires only a playlist URL; the guide URL may be blank.
            if (playlistUrl.isBlank()) return ActivationResult(false, "Playlist missing", configUrl = url)
            Log.d(TAG, "Activation config playlist_type=m3u")
            return ActivationResult(
                success = true,
                message = "Activated",
                epgUrl = xmltvUrl,
                expires = expires,
                status = status,
                configUrl = url,
                playlistType = "m3u",
                playlistUrl = playlistUrl,
                licenceStatus = licence?.licenceStatus.orEmpty(),
                nickname = licence?.nickname.orEmpty(),
                trialExpires = licence?.trialExpires.orEmpty(),
                paidAt = licence?.paidAt.orEmpty()
            )
        }

        // The Xtream branch needs all three values non-blank after trimming, or it fails with
        // "Xtream login missing".
        val serverUrl = config.optString("server_url", "").trim().trimEnd(*charArrayOf())
        val username = config.optString("username", "").trim()
        val password = config.optString("password", "").trim()
        if (serverUrl.isBlank() || username.isBlank() || password.isBlank()) {
            return ActivationResult(false, "Xtream login missing", configUrl = url)
        }
        Log.d(TAG, "Activation config playlist_type=xtream")

        // The playlist URL is derived from the credentials, so isActivated's credential check and
        // the player's URL come from the same values.
        return ActivationResult(
            success = true,
            message = "Activated",
            serverUrl = serverUrl,
            username = username,
            password = password,
            epgUrl = xtreamEpgUrl(serverUrl, username, password),
            expires = expires,
            status = status,
            configUrl = url,
            playlistType = "xtream",
            playlistUrl = xtreamPlaylistUrl(serverUrl, username, password),
            licenceStatus = licence?.licenceStatus.orEmpty(),
            nickname = licence?.nickname.orEmpty(),
            trialExpires = licence?.trialExpires.orEmpty(),
            paidAt = licence?.paidAt.orEmpty()
        )
    }

    /**
     * Sends the code, platform, device id, device label and app version as a JSON POST. The trial
     * endpoint is used only when startTrial is true; otherwise the status endpoint is called.
     */
    private fun requestHostedLicence(code: String, context: Context?, startTrial: Boolean): ActivationResult {
        val body = JSONObject()
            .put("code", code)
            .put("platform", PLATFORM)
            .put("device_id", deviceId(context))
            .put("device_label", deviceLabel())
            .put("app_version", appVersion(context))
        val endpoint = if (startTrial) ACTIVATE_TRIAL_URL else LICENCE_STATUS_URL

        return try {
            val response = postJson(endpoint, body)
            // postJson does not throw on non-2xx, so error bodies are parsed here as well. A blank
            // body becomes "{}", which yields no licence fields.
            val payload = try {
                JSONObject(response.body.ifBlank { "{}" })
            } catch (_: Exception) {
                // This return leaves requestHostedLicence directly; the outer catch is not
                // involved.
                return ActivationResult(false, "Licence server unreachable: HTTP ${response.status} - invalid JSON response", configUrl = HOSTED_CONFIG_URL)
            }
            val allowed = payload.optBoolean("allowed", payload.optBoolean("", false))
            // "licence_status" is preferred, with "status" as the fallback.
            val licenceStatus = payload.optString("licence_status", payload.optString("status", ""))
            val nickname = payload.optString("nickname", "")
            val trialExpires = payload.optString("trial_expires", "")
            val paidAt = payload.optString("paid_at", "")
            Log.d(TAG, "Licence status http=${response.status} allowed=$allowed licence_status=${licenceStatus.ifBlank { "unknown" }}")
            // Denied when the HTTP status is outside 2xx or the server did not allow the device.
            // The HTTP code is appended only for non-2xx: a 403 with error "Device limit" gives
            // "Device limit (HTTP 403)", and it is locked because of the 403.
            if (response.status !in 200..299 || !allowed) {
                val message = licenceMessage(payload)
                val locked = isLockedStatus(response.status, payload)
                return ActivationResult(
                    false,
                    if (response.status in 200..299) message else "$message (HTTP ${response.status})",
                    configUrl = HOSTED_CONFIG_URL,
                    licenceStatus = licenceStatus,
                    nickname = nickname,
                    trialExpires = trialExpires,
                    paidAt = paidAt,
                    locked = locked
                )
            }
            // The success result carries status "active" but no credentials; fetchHostedConfig
            // supplies those afterwards.
            ActivationResult(
                true,
                "Licence active",
                status = "active",
                configUrl = HOSTED_CONFIG_URL,
                licenceStatus = licenceStatus,
                nickname = nickname,
                trialExpires = trialExpires,
                paidAt = paidAt
            )
        } catch (exc: Exception) {
            // Covers connection, write and read failures from postJson, which logs and rethrows
            // them.
            Log.w(TAG, "Licence request failed url=${safeUrl(endpoint)} error=${exc.javaClass.simpleName}: ${exc.message}")
            ActivationResult(false, "Licence server unreachable: ${exc.message ?: "request failed"}", configUrl = HOSTED_CONFIG_URL)
        }
    }

    /**
     * Locked on HTTP 403, on an expired or disabled status, or on an error text mentioning
     * expired, disabled or locked. A status of "locked" alone does not count unless the error text
     * says so.
     */
    private fun isLockedStatus(httpStatus: Int, payload: JSONObject): Boolean {
        val error = payload.optString("error", "")
        val status = payload.optString("licence_status", payload.optString("status", ""))
        return httpStatus == 403 ||
            status.equals("expired", ignoreCase = true) ||
            status.equals("disabled", ignoreCase = true) ||
            error.contains("expired", ignoreCase = true) ||
            error.contains("disabled", ignoreCase = true) ||
            error.contains("locked", ignoreCase = true)
    }

    /**
     * Checks run in order, so an error saying both "disabled" and "expired" yields "Trial
     * expired". Status comparisons here are case-sensitive, unlike those in isLockedStatus.
     */
    private fun licenceMessage(payload: JSONObject): String {
        val error = payload.optString("error", "")
        val status = payload.optString("licence_status", payload.optString("status", ""))
        return when {
            error.contains("expired", ignoreCase = true) || status == "expired" -> "Trial expired"
            error.contains("disabled", ignoreCase = true) || status == "disabled" -> "Licence locked"
            error.isNotBlank() -> error
            else -> "Licence locked"
        }
    }

    /**
     * Returns the body only for 2xx; any other status throws with a message from httpErrorMessage.
     * The connection is disconnected in finally on every path.
     */
    private fun fetchUrl(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        connection.setRequestProperty("User-Agent", APP_USER_AGENT)
        connection.setRequestProperty("Accept", "application/json")
        return try {
            val status = connection.responseCode
            logHttpStatus("GET", url, status)
            // errorStream can be null for some failures; the safe calls then produce an empty
            // body.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.readText().orEmpty()
            // This throw is caught just below, so a non-2xx GET is logged twice: once as a status,
            // then as a failure.
            if (status !in 200..299) throw RuntimeException(httpErrorMessage(url, status, body))
            body
        } catch (exc: Exception) {
            logHttpFailure("GET", url, exc)
            throw exc
        } finally {
            connection.disconnect()
        }
    }

    private data class HttpResponse(val status: Int, val body: String)

    /**
     * Unlike fetchUrl, returns status and body for any HTTP status and throws only on I/O errors,
     * which requestHostedLicence catches.
     */
    private fun postJson(url: String, body: JSONObject): HttpResponse {
        val payload = body.toString().toByteArray(Charsets.UTF_8)
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        connection.doOutput = true
        connection.setRequestProperty("User-Agent", APP_USER_AGENT)
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json")
        return try {
            // use closes the output stream before responseCode is read, which completes the
            // request.
            connection.outputStream.use { it.write(payload) }
            val status = connection.responseCode
            logHttpStatus("POST", url, status)
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.readText().orEmpty()
            HttpResponse(status, text)
        } catch (exc: Exception) {
            logHttpFailure("POST", url, exc)
            throw exc
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The prefix depends on whether the URL counts as hosted by isHostedUrl.
     */
    private fun httpErrorMessage(url: String, status: Int, body: String): String {
        val details = errorMessage(body)
        return if (isHostedUrl(url)) {
            "Licence server unreachable: HTTP $status - $details"
        } else {
            "Server returned HTTP $status - $details"
        }
    }

    /**
     * Takes the "error" field of a JSON body; a blank field, a non-JSON body or an empty body all
     * give the generic text.
     */
    private fun errorMessage(body: String): String {
        return try {
            JSONObject(body).optString("error", "").ifBlank { "Server returned an error" }
        } catch (_: Exception) {
            "Server returned an error"
        }
    }

    private fun logHttpStatus(method: String, url: String, status: Int) {
        Log.d(TAG, "$method ${safeUrl(url)} -> HTTP $status")
    }

    private fun logHttpFailure(method: String, url: String, exc: Exception) {
        Log.w(TAG, "$method ${safeUrl(url)} failed: ${exc.javaClass.simpleName}: ${exc.message}")
    }

    // Masks credentials in URLs before they are written to the log
    private fun safeUrl(url: String): String {
        // The first replacement masks username and password query values case-insensitively, e.g.
        // "?username=bob&password=x" becomes "?username=<redacted>&password=<redacted>".
        return url
            .replace(Regex("(?i)([?&](?:password|username)=)[^&]*"), "$1<redacted>")
            .replace(Regex(""), "//<redacted>@")
    }

    /**
     * Matching is by substring, so any URL containing "/api/get-config", on any host, counts as
     * hosted.
     */
    private fun isHostedUrl(value: String): Boolean {
        return value.contains("activation-portal.example", ignoreCase = true) ||
            value.contains("/api/get-config", ignoreCase = true)
    }

    /**
     * Uses ANDROID_ID when a context is given and the value is non-blank; otherwise "android-"
     * plus Build.SERIAL, or "android-unknown" when that is blank.
     */
    private fun deviceId(context: Context?): String {
        val androidId = context?.let {
            Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        }.orEmpty()
        if (androidId.isNotBlank()) return androidId
        return "android-${Build.SERIAL.orEmpty().ifBlank { "unknown" }}"
    }

    /**
     * Joins the non-blank manufacturer and model with a space, e.g. "Google Pixel 7"; "Android"
     * when both are blank.
     */
    private fun deviceLabel(): String {
        return listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { "Android" }
    }

    /**
     * Returns an empty string without a context or when the package lookup fails, so a licence
     * request never fails on this field.
     */
    private fun appVersion(context: Context?): String {
        if (context == null) return ""
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        } catch (_: Exception) {
            ""
        }
    }

    // Builds the config URL, forcing the hosted endpoint and setting the code query parameter
    private fun configUrl(baseUrl: String, code: String): String {
        // Portal URLs are normalized to the get-config endpoint whatever path they had.
        val base = baseUrl.trim().ifBlank { HOSTED_CONFIG_URL }
        val normalizedBase = if (base.contains("activation-portal.example", ignoreCase = true)) {
            "$HOSTED_BASE_URL/api/get-config"
        } else {
            base
        }
        // Only get-config URLs carry the code. An existing code parameter is overwritten in place,
        // e.g. "?code=OLD&x=1" becomes "?code=NEW&x=1"; otherwise "?" or "&" is chosen by whether
        // a query already exists.
        if (normalizedBase.contains("/api/get-config", ignoreCase = true)) {
            val codeParam = Regex("[?&]code=", RegexOption.IGNORE_CASE)
            return if (codeParam.containsMatchIn(normalizedBase)) {
                normalizedBase.replace(Regex("([?&]code=)[^&]*", RegexOption.IGNORE_CASE)) {
                    "${it.groupValues[1]}${encode(code)}"
                }
            } else {
                "$normalizedBase${if (normalizedBase.contains("?")) "&" else "?"}code=${encode(code)}"
            }
        }
        return normalizedBase
    }

    /**
     * A blank value or one that cannot be parsed never counts as expired. Values containing "T"
     * are read as UTC timestamps; other values are read as dates.
     */
    private fun isExpired(value: String): Boolean {
        if (value.isBlank()) return false
        return try {
            if (value.contains("T")) {
                val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                // Fractional seconds and a trailing "Z" are stripped first, so
                // "2030-01-01T00:00:00.123Z" is parsed as "2030-01-01T00:00:00".
                val cleaned = value.replace(Regex("\\.\\d+"), "").removeSuffix("Z")
                val expiresAt = formatter.parse(cleaned) ?: return false
                expiresAt.before(Date())
            } else {
                val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                val expiresDate = formatter.parse(value) ?: return false
                // Formatting and re-parsing today truncates it to midnight in the default time
                // zone, so a date is expired only after its day ends: an expiry of today still
                // passes.
                val today = formatter.parse(formatter.format(Date())) ?: return false
                expiresDate.before(today)
            }
        } catch (_: Exception) {
            false
        }
    }
}
