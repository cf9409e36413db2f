// Stand-in for every outside server the app calls, for the tests and the start command: the
// licence, config, checkout, update, fixtures, display-rules, remote-favourites and QR hosts (https
// on 127.0.0.1:443, reached through stubs/hosts and a self-signed certificate), and an Xtream
// Codes provider (plain http on a local port). Data comes from stubs/data; the licence endpoints
// refuse every code and checkout never marks anything paid.
package com.dalbenex.stubs

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StandIns {
    private const val HTTPS_KEY = "stubs.https.server"
    private const val PROVIDER_KEY = "stubs.provider.server"
    private const val FAVOURITES_KEY = "stubs.favourites"
    private val dataDir = File(System.getProperty("stubs.dir", "stubs"), "data")

    /** Base URL of the provider, for the server_url setting. */
    val providerUrl: String
        get() = "http://127.0.0.1:${(System.getProperties()[PROVIDER_KEY] as HttpServer).address.port}"

    val providerUsername: String get() = provider().getString("username")
    val providerPassword: String get() = provider().getString("password")

    /**
     * Starts both servers once per JVM. Robolectric may load this class in more than one class
     * loader, so the running servers are kept in the system properties.
     */
    @Synchronized
    fun start() {
        val props = System.getProperties()
        if (props[HTTPS_KEY] == null) props[HTTPS_KEY] = startHttps()
        if (props[PROVIDER_KEY] == null) {
            props[PROVIDER_KEY] = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { exchange -> respond(exchange) { handleProvider(exchange) } }
                executor = Executors.newCachedThreadPool()
                start()
            }
        }
        if (props[FAVOURITES_KEY] == null) props[FAVOURITES_KEY] = HashMap<String, String>()
    }

    /** Stops the https hosts, so the app meets servers that cannot be reached. */
    @Synchronized
    fun stopHttps() {
        (System.getProperties().remove(HTTPS_KEY) as HttpServer?)?.stop(0)
    }

    private fun startHttps(): HttpsServer {
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("stubs.keystore")).use { keyStore.load(it, "changeit".toCharArray()) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, "changeit".toCharArray())
        val tls = SSLContext.getInstance("TLS")
        tls.init(keys.keyManagers, null, null)
        return HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange -> respond(exchange) { handleHosted(exchange) } }
            // Each exchange on its own thread, so a slow client never holds up the others.
            executor = Executors.newCachedThreadPool()
            start()
        }
    }

    private class Reply(val status: Int, val body: ByteArray, val type: String, val location: String? = null)

    private fun json(status: Int, value: Any) = Reply(status, value.toString().toByteArray(), "application/json")

    private fun respond(exchange: HttpExchange, handler: () -> Reply) {
        val reply = try {
            handler()
        } catch (error: Exception) {
            json(500, JSONObject().put("error", error.toString()))
        }
        reply.location?.let { exchange.responseHeaders.add("Location", it) }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
        exchange.close()
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    private fun body(exchange: HttpExchange) = exchange.requestBody.bufferedReader().use { it.readText() }

    private fun data(name: String) = File(dataDir, name).readText()

    // ---- licence, config, checkout, update, fixtures, rules, favourites and QR hosts

    private fun handleHosted(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path
        return when {
            path == "/api/licence-status" || path == "/api/activate-trial" -> {
                val code = JSONObject(body(exchange).ifBlank { "{}" }).optString("code")
                json(403, JSONObject().put("allowed", false).put("licence_status", "locked").put("error", "No active licence for $code"))
            }
            path == "/api/get-config" -> json(403, JSONObject().put("ok", false).put("locked", true).put("error", "No active licence"))
            path == "/api/create-checkout-session" -> {
                val code = JSONObject(body(exchange).ifBlank { "{}" }).optString("code").trim()
                if (code.isBlank()) json(400, JSONObject().put("ok", false).put("error", "Activation code required"))
                else json(200, JSONObject().put("ok", true).put("url", "https://payments.example/pay?code=$code"))
            }
            path == "/update.json" -> json(200, data("update.json"))
            path.startsWith("/downloads/") && path.endsWith(".apk") ->
                // Filler of the size the app accepts, not an app.
                Reply(200, ByteArray(600_000) { (it % 251).toByte() }, "application/vnd.android.package-archive")
            path == "/data/world-cup-2026-fixtures.json" -> json(200, data("fixtures.json"))
            path == "/config/provider-display-rules.json" -> json(200, data("display-rules.json"))
            path == "/api/favourites" -> favourites(exchange)
            path.startsWith("/v1/create-qr-code") -> qrCode(query(exchange))
            else -> json(404, JSONObject().put("error", "Not found"))
        }
    }

    /** Favourites per activation code: a POST stores the phone's choice, a GET returns it. */
    private fun favourites(exchange: HttpExchange): Reply {
        @Suppress("UNCHECKED_CAST")
        val store = System.getProperties()[FAVOURITES_KEY] as MutableMap<String, String>
        val code = query(exchange)["code"].orEmpty().trim().uppercase()
        if (code.isBlank()) return json(400, JSONObject().put("error", "code required"))
        if (exchange.requestMethod == "POST") {
            val items = JSONObject(body(exchange)).getJSONObject("items")
            synchronized(store) { store[code] = JSONObject().put("items", items).toString() }
        }
        return json(200, synchronized(store) { store[code] } ?: data("favourites.json"))
    }

    private fun qrCode(params: Map<String, String>): Reply {
        val size = params["size"].orEmpty().substringBefore("x").toIntOrNull() ?: 220
        val margin = params["margin"]?.toIntOrNull() ?: 4
        val matrix = QRCodeWriter().encode(params["data"].orEmpty(), BarcodeFormat.QR_CODE, size, size,
            mapOf(com.google.zxing.EncodeHintType.MARGIN to margin / 4))
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
        }
        return Reply(200, png(image), "image/png")
    }

    private fun png(image: BufferedImage) = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()

    // ---- the Xtream Codes provider

    private fun provider() = JSONObject(data("provider.json").replace("{provider}", providerUrl))

    private fun handleProvider(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path
        val params = query(exchange)
        val data = provider()
        fun loggedIn(user: String?, pass: String?) = user == data.getString("username") && pass == data.getString("password")
        val denied = json(401, JSONObject().put("user_info", JSONObject().put("auth", 0)))
        return when {
            path == "/player_api.php" -> if (loggedIn(params["username"], params["password"])) playerApi(data, params) else denied
            path == "/get.php" -> if (loggedIn(params["username"], params["password"])) m3u(data) else denied
            // A short playlist link, as providers hand out, that redirects to get.php.
            path == "/short/playlist.m3u" -> Reply(302, ByteArray(0), "text/plain", "/get.php?${exchange.requestURI.rawQuery}")
            // Every image path gives a plain 64 by 64 square in a single colour taken from the
            // path's hash. The same path always gives the same colour, whatever picture a real
            // host would serve.
            path.startsWith("/images/") -> Reply(200, png(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB).apply {
                val colour = path.hashCode() and 0xFFFFFF
                for (x in 0 until 64) for (y in 0 until 64) setRGB(x, y, colour)
            }), "image/png")
            Regex("/(live|movie|series)/([^/]+)/([^/]+)/\\d+\\.\\w+").matches(path) -> {
                val parts = path.split("/")
                // The stream is 64 empty 188-byte MPEG-TS packets, each starting with the 0x47
                // sync byte. A player gets a well-formed transport stream with no picture or
                // sound, not the live video a real provider sends.
                if (loggedIn(parts[2], parts[3])) Reply(200, ByteArray(188 * 64) { if (it % 188 == 0) 0x47 else 0 }, "video/mp2t") else denied
            }
            else -> json(404, JSONObject().put("error", "Not found"))
        }
    }

    private fun playerApi(data: JSONObject, params: Map<String, String>): Reply {
        fun list(key: String) = data.getJSONArray(key)
        fun find(key: String, idKey: String, id: String?) =
            (0 until list(key).length()).map { list(key).getJSONObject(it) }.firstOrNull { it.optString(idKey) == id }
        return when (params["action"]) {
            "get_live_categories" -> json(200, list("live_categories"))
            "get_live_streams" -> json(200, list("live_streams"))
            "get_vod_categories" -> json(200, list("vod_categories"))
            "get_vod_streams" -> json(200, list("vod_streams"))
            "get_series_categories" -> json(200, list("series_categories"))
            "get_series" -> json(200, JSONArray((0 until list("series").length()).map {
                JSONObject(list("series").getJSONObject(it).toString()).apply { remove("seasons") }
            }))
            "get_short_epg" -> {
                val channel = find("live_streams", "stream_id", params["stream_id"])
                    ?: return json(200, JSONObject().put("epg_listings", JSONArray()))
                fun title(text: String) = JSONObject().put("title", Base64.getEncoder().encodeToString(text.toByteArray()))
                // Each listing carries only a base64 title, with no start or end times or
                // description as real Xtream Codes short EPG entries have.
                json(200, JSONObject().put("epg_listings", JSONArray()
                    .put(title("${channel.getString("name")} Live"))
                    .put(title("${channel.getString("name")} Tonight"))))
            }
            "get_vod_info" -> {
                val movie = find("vod_streams", "stream_id", params["vod_id"]) ?: return json(200, JSONArray())
                json(200, JSONObject()
                    .put("info", JSONObject()
                        .put("movie_image", movie.optString("stream_icon"))
                        .put("plot", movie.optString("plot"))
                        .put("director", movie.optString("director"))
                        .put("cast", movie.optString("cast"))
                        .put("releasedate", movie.optString("releasedate"))
                        .put("genre", movie.optString("genre"))
                        .put("duration_secs", movie.optString("duration_secs"))
                        .put("rating", movie.optString("rating")))
                    .put("movie_data", JSONObject()
                        .put("stream_id", movie.getInt("stream_id"))
                        .put("name", movie.getString("name"))
                        .put("container_extension", movie.optString("container_extension"))))
            }
            "get_series_info" -> {
                val series = find("series", "series_id", params["series_id"]) ?: return json(200, JSONArray())
                json(200, JSONObject()
                    .put("info", JSONObject()
                        .put("name", series.getString("name"))
                        .put("cover", series.optString("cover"))
                        .put("plot", series.optString("plot"))
                        .put("genre", series.optString("genre"))
                        .put("rating", series.optString("rating"))
                        .put("releaseDate", series.optString("releaseDate")))
                    .put("episodes", series.getJSONObject("seasons")))
            }
            else -> json(200, JSONObject().put("user_info", JSONObject().put("auth", 1)))
        }
    }

    private fun m3u(data: JSONObject): Reply {
        val categories = data.getJSONArray("live_categories").let { array ->
            (0 until array.length()).associate { array.getJSONObject(it).getString("category_id") to array.getJSONObject(it).getString("category_name") }
        }
        val streams = data.getJSONArray("live_streams")
        val text = buildString {
            append("#EXTM3U\n")
            for (i in 0 until streams.length()) {
                val stream = streams.getJSONObject(i)
                append("#EXTINF:-1 tvg-logo=\"${stream.optString("stream_icon")}\" group-title=\"${categories[stream.getString("category_id")]}\",${stream.getString("name")}\n")
                append("$providerUrl/live/${data.getString("username")}/${data.getString("password")}/${stream.getInt("stream_id")}.ts\n")
            }
        }
        return Reply(200, text.toByteArray(), "audio/x-mpegurl")
    }
}
