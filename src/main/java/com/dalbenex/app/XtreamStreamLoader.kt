/*
 * Fetches catalog lists from an Xtream Codes style provider over HTTP and turns each element of
 * the returned JSON array into a typed item while the body is still streaming. Each public
 * function gives readArray a lambda that reads one array element. readArray opens the connection,
 * checks the status and that the body is an array, keeps the lambda's non-null results and always
 * disconnects. The lambdas read fields through lenient helpers, so strings, numbers, booleans and
 * nulls all turn into text without a type error. An element with no usable id becomes null and is
 * dropped.
 */
package com.dalbenex.app

import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Reads Xtream Codes catalog lists directly from a streaming JSON array.
 */
object XtreamStreamLoader {
    private const val USER_AGENT = "VLC/3.0.18 LibVLC/3.0.18"

    fun liveCategories(url: String, tag: String) = readArray(url, tag) { reader ->
        var id = ""
        var name = ""
        // Each lambda must consume exactly one object between beginObject and endObject, because
        // readArray calls it again at the reader's current position for the next element.
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "category_id" -> id = nextString(reader)
                "category_name" -> name = nextString(reader)
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // Categories with a blank or missing category_id are dropped, but a missing category_name
        // still keeps the entry with an empty name.
        id.takeIf { it.isNotBlank() }?.let { IptvCategory(it, name) }
    }

    fun liveChannels(url: String, tag: String, isSeparator: (String) -> Boolean) = readArray(url, tag) { reader ->
        var id = 0
        var name = ""
        var icon = ""
        var category = ""
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "stream_id" -> id = nextInt(reader)
                "name" -> name = nextString(reader)
                "category_id" -> category = nextString(reader)
                "stream_icon" -> icon = nextString(reader)
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // nextInt gives 0 for a missing, non-numeric or zero stream_id, so all three drop the
        // channel, as does a name that the caller's isSeparator accepts.
        if (id == 0 || isSeparator(name)) null else IptvChannel(name, id, icon, category)
    }

    fun movieCategories(url: String, tag: String) = readArray(url, tag) { reader ->
        var id = ""
        var name = ""
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "category_id" -> id = nextString(reader)
                "category_name" -> name = nextString(reader)
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        id.takeIf { it.isNotBlank() }?.let { MovieCategory(it, name) }
    }

    fun movies(url: String, tag: String) = readArray(url, tag) { reader ->
        var id = 0
        var name = ""
        var icon = ""
        var category = ""
        // Both a missing and a blank container_extension leave "mp4".
        var extension = "mp4"
        var added = 0L
        var plot = ""
        var rating = ""
        var year = ""
        var genre = ""
        var duration = ""

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "stream_id" -> id = nextInt(reader)
                "name" -> name = nextString(reader)
                "stream_icon" -> if (icon.isBlank()) icon = nextString(reader) else reader.skipValue()
                "category_id" -> category = nextString(reader)
                "container_extension" -> extension = nextString(reader).ifBlank { "mp4" }
                "added" -> added = nextLong(reader)
                "description",
                "plot",
                "overview",
                "synopsis" -> {
                    // The first non-blank value among these four keys, in object order, is kept
                    // after cleanSynopsis strips markup.
                    if (plot.isBlank()) plot = nextString(reader).cleanSynopsis() else reader.skipValue()
                }
                "poster",
                "movie_image",
                "cover" -> {
                    if (icon.isBlank()) icon = nextString(reader) else reader.skipValue()
                }
                "rating", "rating_5based" -> {
                    if (rating.isBlank()) rating = nextString(reader) else reader.skipValue()
                }
                "year",
                "releaseDate",
                "releasedate" -> {
                    // "2019-05-03" becomes "2019", while text with no 19xx or 20xx year, such as
                    // "TBA", is kept as trimmed.
                    if (year.isBlank()) year = nextString(reader).extractYear() else reader.skipValue()
                }
                "genre" -> genre = nextString(reader)
                "duration", "duration_secs" -> {
                    if (duration.isBlank()) duration = nextString(reader) else reader.skipValue()
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // A missing or unparsable stream_id leaves 0, and the movie is skipped.
        if (id == 0) {
            null
        } else {
            MovieItem(
                name = name,
                streamId = id,
                cover = icon,
                categoryId = category,
                extension = extension,
                added = added,
                synopsis = plot,
                rating = rating,
                year = year,
                genre = genre,
                duration = duration
            )
        }
    }

    fun seriesCategories(url: String, tag: String) = readArray(url, tag) { reader ->
        var id = ""
        var name = ""
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "category_id" -> id = nextString(reader)
                "category_name" -> name = nextString(reader)
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        id.takeIf { it.isNotBlank() }?.let { SeriesCategory(it, name) }
    }

    fun series(url: String, tag: String) = readArray(url, tag) { reader ->
        var id = 0
        var name = ""
        var cover = ""
        var category = ""
        var lastModified = 0L
        var plot = ""
        var backdrop = ""
        var rating = ""
        var year = ""
        var genre = ""
        // Aliases keep their first-seen order and hold no blanks and no duplicates.
        val aliases = ArrayList<String>()

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "series_id" -> id = nextInt(reader)
                "name" -> name = nextString(reader)
                // Every title-like field is collected as a distinct alias.
                "series_name",
                "group_title",
                "original_name",
                "stream_display_name",
                "title" -> {
                    val value = nextString(reader)
                    if (value.isNotBlank() && value !in aliases) aliases.add(value)
                }
                "poster",
                "cover",
                "movie_image",
                "image",
                "stream_icon" -> if (cover.isBlank()) cover = reader.nextFirstString() else reader.skipValue()
                "category_id" -> category = nextString(reader)
                "last_modified" -> lastModified = nextLong(reader)
                "added" -> if (lastModified == 0L) lastModified = nextLong(reader) else reader.skipValue()
                "description",
                "plot",
                "overview",
                "synopsis" -> {
                    if (plot.isBlank()) plot = nextString(reader).cleanSynopsis() else reader.skipValue()
                }
                // Backdrops may be a single string or an array; the first non-blank entry is used.
                "backdrop_path",
                "backdrops",
                "backdrop" -> {
                    if (backdrop.isBlank()) backdrop = reader.nextFirstString() else reader.skipValue()
                }
                "background" -> if (backdrop.isBlank()) backdrop = reader.nextFirstString() else reader.skipValue()
                "rating", "rating_5based" -> {
                    if (rating.isBlank()) rating = nextString(reader) else reader.skipValue()
                }
                "year",
                "releaseDate",
                "releasedate" -> {
                    if (year.isBlank()) year = nextString(reader).extractYear() else reader.skipValue()
                }
                "genre" -> if (genre.isBlank()) genre = nextString(reader) else reader.skipValue()
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        if (id == 0) {
            null
        } else {
            SeriesItem(
                name = name.ifBlank { aliases.firstOrNull().orEmpty() },
                seriesId = id,
                cover = cover,
                categoryId = category,
                added = lastModified,
                synopsis = plot,
                backdrop = backdrop,
                rating = rating,
                year = year,
                genre = genre,
                titleAliases = aliases
            )
        }
    }

    /**
     * Results keep the array order. Any HTTP failure, bad status or non-array body surfaces as an
     * exception rather than an empty list.
     */
    private fun <T : Any> readArray(url: String, tag: String, readItem: (JsonReader) -> T?): List<T> {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 25_000
            connection.readTimeout = 45_000
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("User-Agent", USER_AGENT)
            connection.setRequestProperty("Accept", "application/json, text/plain, */*")

            // Reading responseCode sends the request. A non-2xx code throws with that code, and
            // the finally block still disconnects.
            val code = connection.responseCode
            Log.d(tag, "HTTP GET ${redactProviderUrl(url)} -> HTTP $code")
            if (code !in 200..299) throw RuntimeException("HTTP $code")

            return connection.inputStream.use { input ->
                JsonReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
                    if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                        throw RuntimeException("Provider returned ${reader.peek()} instead of a JSON list")
                    }
                    val results = ArrayList<T>()
                    reader.beginArray()
                    while (reader.hasNext()) {
                        // Items the lambda rejects as null are skipped, so the list can be shorter
                        // than the array.
                        readItem(reader)?.let(results::add)
                    }
                    reader.endArray()
                    results
                }
            }
        } finally {
            // Runs after success and after any thrown exception alike.
            connection.disconnect()
        }
    }

    /**
     * Strings and numbers come back trimmed, and booleans become "true" or "false". Null, objects
     * and arrays are consumed and give "", so a nested value never leaves the reader out of step.
     */
    private fun nextString(reader: JsonReader): String {
        return when (reader.peek()) {
            JsonToken.STRING,
            JsonToken.NUMBER -> reader.nextString().trim()
            JsonToken.BOOLEAN -> reader.nextBoolean().toString()
            JsonToken.NULL -> {
                reader.nextNull()
                ""
            }
            else -> {
                reader.skipValue()
                ""
            }
        }
    }

    /**
     * Every element of an array is consumed, but the first non-blank one is returned. ["", "b",
     * "c"] gives "b", and an empty or all-blank array gives "".
     */
    private fun JsonReader.nextFirstString(): String {
        return when (peek()) {
            JsonToken.BEGIN_ARRAY -> {
                var first = ""
                beginArray()
                while (hasNext()) {
                    val item = nextString(this)
                    if (first.isBlank() && item.isNotBlank()) first = item
                }
                endArray()
                first
            }
            else -> nextString(this)
        }
    }

    /**
     * "123" gives 123, while "5.0", "12a", "" or a value beyond Int range gives 0, which the item
     * readers treat as a missing id.
     */
    private fun nextInt(reader: JsonReader): Int = nextString(reader).toIntOrNull() ?: 0
    /**
     * Values that do not parse as Long, such as "" or "1.5", give 0, so timestamps fall back to 0.
     */
    private fun nextLong(reader: JsonReader): Long = nextString(reader).toLongOrNull() ?: 0L

    /**
     * Tags become spaces, three entities are decoded and whitespace is collapsed: "<p>Tom
     * &amp;\nJerry</p>" gives "Tom & Jerry".
     */
    private fun String.cleanSynopsis(): String = replace(Regex("<[^>]+>"), " ")
        .replace("&amp;", "&")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace(Regex("\\s+"), " ")
        .trim()

    /**
     * The word boundaries keep digits inside longer numbers from matching: "Released 1999" gives
     * "1999", but "119990" gives no match and is returned trimmed.
     */
    private fun String.extractYear(): String =
        Regex("\\b(19|20)\\d{2}\\b").find(this)?.value ?: trim()

    // Hides the provider credentials in query parameters and stream paths before logging.
    private fun redactProviderUrl(url: String): String {
        // Only the value is replaced and the key is kept: "?username=u&password=p" becomes
        // "?username=<redacted>&password=<redacted>".
        val withoutQueryCredentials = Regex("(?i)([?&](?:username|password)=)[^&]*")
            .replace(url, "\$1<redacted>")
        // The two path segments after the stream type are replaced: "/movie/u/p/12.mp4" becomes
        // "/movie/<redacted>/<redacted>/12.mp4".
        return Regex("(?i)/(movie|live|series)/[^/]+/[^/]+/")
            .replace(withoutQueryCredentials, "/\$1/<redacted>/<redacted>/")
    }
}
