/*
 * Shows a browsable, filterable list of live TV channels loaded either from an M3U playlist or
 * from an Xtream-style player_api server, with category chips, debounced name search, a language
 * filter, parental checks and long-press favourites. onCreate builds the views and calls loadData,
 * which picks the source from saved settings, fetches on a background thread and posts the results
 * into allCategories and allChannels on the UI thread. applyFilters derives visibleChannels from
 * those lists and the current category, search text, language and favouriteIds, then requests
 * now/next EPG titles for the first visible channels. openChannel hands the whole visible list and
 * the chosen index to PlayerActivity. A full-screen loader overlay covers the content until a load
 * succeeds, or until it fails and a retry screen appears.
 */
package com.dalbenex.app

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlin.concurrent.thread

import org.json.JSONObject

class LiveChannelsActivity : AppCompatActivity() {
    private lateinit var statusText: TextView
    private lateinit var searchInput: EditText
    private lateinit var languageButton: Button
    private lateinit var clearSearchButton: Button
    private lateinit var categoryRecycler: RecyclerView
    private lateinit var channelRecycler: RecyclerView

    private lateinit var categoryAdapter: CategoryAdapter
    private lateinit var channelAdapter: ChannelAdapter

    /**
     * Categories in display order, including the synthetic "favourites" entry and, outside
     * favourites mode, "all". The list is replaced wholesale on each successful load, and
     * categoryNameFor resolves names from it.
     */
    private val allCategories = mutableListOf<IptvCategory>()
    private val allChannels = mutableListOf<IptvChannel>()
    /**
     * Mirrors exactly what the channel adapter shows, so openChannel builds the player's playlist
     * and index in the same order the user sees.
     */
    private val visibleChannels = mutableListOf<IptvChannel>()
    /**
     * Keyed by streamId. M3U channels get negative ids by playlist position (see parseM3uLines),
     * so their favourites match by that position.
     */
    private val favouriteIds = mutableSetOf<Int>()

    /**
     * Main-looper handler plus the pending runnable, used to debounce search typing.
     */
    private val searchHandler = Handler(Looper.getMainLooper())
    private var searchRunnable: Runnable? = null

    /**
     * Read from the launching intent on every access. When true, only the Favorites category is
     * offered and the loader text changes.
     */
    private val favouritesOnly: Boolean
        get() = intent.getBooleanExtra("open_favourites", false)

    /**
     * Holds "all", "favourites" or a provider category id. applyFilters switches on this value.
     */
    private var selectedCategoryId = "all"
    /**
     * Keeps the intent's preferred search from being reapplied when loadData runs again after a
     * retry.
     */
    private var initialSearchApplied = false
    private var searchText = ""
    private var selectedLanguage = "all"

    /**
     * Set by loadData. server has its trailing slashes trimmed so that paths like
     * "$server/live/..." get a single slash.
     */
    private var server = ""
    private var username = ""
    private var password = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The content is wrapped in a FrameLayout so the loader overlay and the TvUi load-error
        // view can be stacked over it.
        rootFrame = FrameLayout(this)
        val content = layoutInflater.inflate(R.layout.activity_live_channels, rootFrame, false)
        if (TvUi.isTvDevice(this)) {
            TvUi.applyTvSafeArea(content, this, 22, 18)
        }
        rootFrame.addView(content)
        // The overlay is added after the content so it draws on top of it.
        loadingOverlay = createMatrixLoadingOverlay()
        rootFrame.addView(loadingOverlay)
        setContentView(rootFrame)

        statusText = findViewById(R.id.liveStatusText)
        searchInput = findViewById(R.id.searchInput)
        languageButton = findViewById(R.id.liveLanguageButton)
        clearSearchButton = findViewById(R.id.clearSearchButton)
        categoryRecycler = findViewById(R.id.categoryRecycler)
        channelRecycler = findViewById(R.id.channelRecycler)
        TvUi.configureRecyclerView(categoryRecycler, this)
        TvUi.configureRecyclerView(channelRecycler, this)
        TvUi.bindFocusableItem(languageButton)
        TvUi.bindFocusableItem(clearSearchButton)
        Log.d(TAG, "Live TV created mode=${TvUi.deviceModeLabel(this)}")

        // Favourites are read before any load starts, so the first applyFilters pass can already
        // honour them.
        loadFavourites()

        categoryAdapter = CategoryAdapter(
            items = emptyList(),
            onClick = { category ->
                selectCategory(category)
            }
        )

        channelAdapter = ChannelAdapter(
            items = emptyList(),
            onClick = { channel ->
                openChannel(channel)
            },
            onLongClick = { channel ->
                toggleFavourite(channel)
            }
        )

        categoryRecycler.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL,
            false
        )

        channelRecycler.layoutManager = LinearLayoutManager(this)

        categoryRecycler.adapter = categoryAdapter
        channelRecycler.adapter = channelAdapter

        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            // Each change cancels the previous pending runnable and schedules a new one 180 ms
            // later, with the text captured now. Typing "bbc" quickly therefore yields one filter
            // pass with "bbc" rather than three passes.
            override fun afterTextChanged(s: Editable?) {
                searchRunnable?.let { searchHandler.removeCallbacks(it) }
                val text = s?.toString().orEmpty()
                searchRunnable = Runnable {
                    searchText = text
                    applyFilters()
                }
                searchHandler.postDelayed(searchRunnable!!, 180)
            }
        })

        clearSearchButton.setOnClickListener {
            // setText("") also fires the watcher and schedules a second pass. The direct
            // assignment below makes the list update immediately instead.
            searchInput.setText("")
            searchText = ""
            applyFilters()
        }

        languageButton.setOnClickListener {
            // Cycles to the next LanguageFilter code and shows its label on the button.
            selectedLanguage = LanguageFilter.next(selectedLanguage).code
            languageButton.text = "Language: ${LanguageFilter.label(selectedLanguage)}"
            applyFilters()
        }

        showMatrixLoader()
        loadData()
    }

    private fun selectCategory(category: IptvCategory) {
        // For a blocked category, the PIN callback calls this method again, so the block check
        // runs again before the category is applied.
        if (ParentalControls.isBlocked(this, category.name, category.id)) {
            ParentalControls.requirePin(this) {
                selectCategory(category)
            }
            return
        }

        selectedCategoryId = category.id
        categoryAdapter.setSelectedCategory(category.id)
        applyFilters()
    }

    private fun openChannel(channel: IptvChannel) {
        // The category name is passed as well as the id, so rules based on either can block the
        // channel.
        if (ParentalControls.isBlocked(this, channel.name, channel.categoryId, categoryNameFor(channel.categoryId))) {
            ParentalControls.requirePin(this) {
                openChannel(channel)
            }
            return
        }

        // Builds parallel URL and name lists from the current filtered list, so the player can
        // step through exactly the channels on screen.
        val urls = ArrayList<String>()
        val names = ArrayList<String>()
        for (item in visibleChannels) {
            urls.add(buildLiveStreamUrl(item))
            names.add(item.name)
        }

        // Matches by streamId. A miss gives -1, which coerceAtLeast turns into 0, so the player
        // then starts at the first visible channel.
        val selectedIndex = visibleChannels.indexOfFirst { it.streamId == channel.streamId }.coerceAtLeast(0)

        // The index is computed before this check but only used after it, so an empty list never
        // reaches urls[selectedIndex].
        if (urls.isEmpty() || names.isEmpty()) {
            Toast.makeText(this, "No channels available", Toast.LENGTH_SHORT).show()
            return
        }

        Log.d(TAG, "Selected live channel '${channel.name}' url=${redactStreamUrl(urls[selectedIndex])}")
        RecentStore.add(
            context = this,
            type = "Live TV",
            title = names[selectedIndex],
            subtitle = "Channel",
            streamUrl = urls[selectedIndex],
            searchQuery = names[selectedIndex]
        )

        val intent = Intent(this, PlayerActivity::class.java)
        intent.putExtra("stream_url", urls[selectedIndex])
        intent.putExtra("channel_name", names[selectedIndex])
        intent.putStringArrayListExtra("channel_urls", urls)
        intent.putStringArrayListExtra("channel_names", names)
        intent.putExtra("channel_index", selectedIndex)
        startActivity(intent)
    }

    /**
     * A direct (M3U) URL wins. Otherwise the Xtream path form is built with path-encoded
     * credentials; for example, streamId 42 gives "$server/live/<user>/<pass>/42.m3u8".
     */
    private fun buildLiveStreamUrl(channel: IptvChannel): String {
        val directUrl = channel.directUrl.trim()
        if (directUrl.isNotBlank()) {
            return preferHlsLiveUrl(directUrl)
        }

        return "$server/live/${Uri.encode(username)}/${Uri.encode(password)}/${channel.streamId}.m3u8"
    }

    /**
     * Only URLs that look live are rewritten. An "output=ts" query value becomes "output=m3u8"
     * first; failing that, a ".ts" path ending becomes ".m3u8". For example, "h/live/a/b/9.ts?x=1"
     * becomes "h/live/a/b/9.m3u8?x=1". Anything else is returned trimmed.
     */
    private fun preferHlsLiveUrl(url: String): String {
        val trimmed = url.trim()
        if (!isLikelyLiveUrl(trimmed)) return trimmed

        // Group 1 keeps the leading "?" or "&". The word boundary stops values such as
        // "output=tsx" from matching.
        val outputPreferred = trimmed
            .replace(Regex("""([?&]output=)ts\b""", RegexOption.IGNORE_CASE)) { match ->
                "${match.groupValues[1]}m3u8"
            }
        if (outputPreferred != trimmed) return outputPreferred

        return trimmed.replaceExtensionBeforeQuery(".ts", ".m3u8") ?: trimmed
    }

    /**
     * Returns null when the part before "?" lacks the extension, so the caller can fall back. The
     * check ignores case and the query is kept verbatim: "a.TS?k=v" gives "a.m3u8?k=v".
     */
    private fun String.replaceExtensionBeforeQuery(fromExtension: String, toExtension: String): String? {
        val queryStart = indexOf('?')
        val base = if (queryStart >= 0) substring(0, queryStart) else this
        val query = if (queryStart >= 0) substring(queryStart) else ""
        if (!base.endsWith(fromExtension, ignoreCase = true)) return null
        return base.dropLast(fromExtension.length) + toExtension + query
    }

    /**
     * A substring heuristic over the lowercased URL. Any one of these markers counts as live.
     */
    private fun isLikelyLiveUrl(url: String): Boolean {
        val lower = url.lowercase()
        return lower.contains("/live/") ||
            lower.contains("output=ts") ||
            lower.contains("output=m3u8") ||
            lower.endsWith(".ts") ||
            lower.contains(".ts?") ||
            lower.endsWith(".m3u8") ||
            lower.contains(".m3u8?")
    }

    private fun redactStreamUrl(url: String): String {
        return url
            .replace(Regex("""(?i)(/live/)[^/]+/[^/?#]+/"""), "$1***/***/")
            .replace(Regex("""(?i)(username=)[^&]+"""), "$1***")
            .replace(Regex("""(?i)(password=)[^&]+"""), "$1***")
    }

    /**
     * TV devices get TvMatrixRainView and other devices MatrixRainView. A centred status label
     * sits above either one.
     */
    private fun createMatrixLoadingOverlay(): FrameLayout {
        return FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(
                if (TvUi.isTvDevice(this@LiveChannelsActivity)) TvMatrixRainView(this@LiveChannelsActivity) else MatrixRainView(this@LiveChannelsActivity),
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
            addView(
                TextView(this@LiveChannelsActivity).apply {
                    text = if (favouritesOnly) "LOADING LIVE FAVORITES..." else "LOADING LIVE TV..."
                    textSize = 26f
                    gravity = Gravity.CENTER
                    setTextColor(Color.parseColor("#2ED46F"))
                    setShadowLayer(18f, 0f, 0f, Color.parseColor("#2ED46F"))
                },
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
        }
    }

    /**
     * Clears any earlier error view first, so a retry does not leave the old error showing under
     * the loader.
     */
    private fun showMatrixLoader() {
        TvUi.hideLoadError(rootFrame)
        loadingOverlay.visibility = View.VISIBLE
    }

    private fun hideMatrixLoader() {
        loadingOverlay.visibility = View.GONE
    }

    /**
     * The retry action shows the loader again and reruns loadData, which rereads the saved
     * settings.
     */
    private fun showLoadError(reason: String) {
        statusText.text = "Could not load Live TV"
        hideMatrixLoader()
        TvUi.showLoadError(this, rootFrame, "Could not load Live TV", reason) {
            showMatrixLoader()
            loadData()
        }
    }
    /**
     * Credentials are reread on every call, so changes made in settings take effect on retry.
     */
    private fun loadData() {
        val prefs = getSharedPreferences("mac_iptv_settings", MODE_PRIVATE)

        server = prefs.getString("server_url", "")?.trim()?.trimEnd('/') ?: ""
        username = prefs.getString("username", "")?.trim() ?: ""
        password = prefs.getString("password", "")?.trim() ?: ""

        val playlistUrl = prefs.getString("playlist_url", "")?.trim().orEmpty()
        val playlistType = prefs.getString("playlist_type", "")?.trim()?.lowercase().orEmpty()
        val hasXtreamCredentials = server.isNotEmpty() && username.isNotEmpty() && password.isNotEmpty()
        // M3U is used when a playlist URL exists and the type is "m3u", or when the type is unset
        // and the Xtream credentials are incomplete. For example, with the type blank, a URL set
        // and all three credentials set, the result is xtream. Here the value only feeds the log;
        // the branch below repeats the same condition.
        val source = when {
            playlistUrl.isNotBlank() && (playlistType == "m3u" || (playlistType.isBlank() && !hasXtreamCredentials)) -> "m3u"
            else -> "xtream"
        }
        Log.d(TAG, "loadData mode=${TvUi.deviceModeLabel(this)} playlist_type=${playlistType.ifBlank { "unknown" }} source=$source")

        if (playlistUrl.isNotBlank() && (playlistType == "m3u" || (playlistType.isBlank() && !hasXtreamCredentials))) {
            loadM3uData(playlistUrl)
            return
        }

        // A declared M3U type with no URL reports an error instead of falling through to Xtream.
        if (playlistType == "m3u") {
            showLoadError("M3U playlist URL missing. Refresh account or set up the playlist again.")
            return
        }

        if (!hasXtreamCredentials) {
            showLoadError("Xtream login missing. Refresh account or set up the playlist again.")
            return
        }

        statusText.text = if (favouritesOnly) "Loading live favorites..." else "Loading categories and channels..."

        // Network work runs off the main thread. Every change to fields or views is posted back
        // through runOnUiThread.
        thread {
            try {
                // Query values are form-encoded with URLEncoder here, while buildLiveStreamUrl
                // path-encodes them with Uri.encode.
                val encodedUsername = URLEncoder.encode(username, "UTF-8")
                val encodedPassword = URLEncoder.encode(password, "UTF-8")
                val providerCategories = XtreamStreamLoader.liveCategories(
                    "$server/player_api.php?username=$encodedUsername&password=$encodedPassword&action=get_live_categories",
                    TAG
                )
                // Passes isSeparator as a predicate over channel names to the channel loader.
                val providerChannels = XtreamStreamLoader.liveChannels(
                    "$server/player_api.php?username=$encodedUsername&password=$encodedPassword&action=get_live_streams",
                    TAG,
                    ::isSeparator
                )

                val loadedCategories = mutableListOf<IptvCategory>()
                val loadedChannels = mutableListOf<IptvChannel>()
                // Favorites always comes first. "All" and the provider categories are added only
                // outside favourites mode.
                loadedCategories.add(IptvCategory("favourites", "Favorites"))

                if (!favouritesOnly) {
                    loadedCategories.add(IptvCategory("all", "All"))
                    loadedCategories.addAll(providerCategories)
                }
                loadedChannels.addAll(providerChannels)
                Log.d(TAG, "Live provider loaded categories=${providerCategories.size} channels=${providerChannels.size}")

                // ProviderDisplayRules may supply its own ordering. A null result falls back to
                // the UK-first sort.
                val displayCategories = if (favouritesOnly) {
                    loadedCategories
                } else {
                    ProviderDisplayRules.applyLiveOrNull(loadedCategories)
                        ?: sortCategoriesPopularUkFirst(loadedCategories)
                }

                runOnUiThread {
                    allCategories.clear()
                    allCategories.addAll(displayCategories)

                    allChannels.clear()
                    allChannels.addAll(loadedChannels)

                    // The default category is the first one whose name contains "entertainment",
                    // else "all". Favourites mode always uses "favourites".
                    selectedCategoryId = if (favouritesOnly) {
                        "favourites"
                    } else {
                        displayCategories.firstOrNull { it.name.contains("entertainment", ignoreCase = true) }?.id ?: "all"
                    }

                    categoryAdapter.updateItems(allCategories)
                    // This may reset selectedCategoryId to "all", so it runs before
                    // setSelectedCategory to keep the highlighted chip in step.
                    applyPreferredChannelSearch()
                    categoryAdapter.setSelectedCategory(selectedCategoryId)
                    applyFilters()
                    hideMatrixLoader()
                    requestContentFocus()
                }
            } catch (error: Exception) {
                runOnUiThread {
                    // The log line passes the message through TvUi.safeLogText, while the
                    // on-screen reason shows the raw message or the exception's class name.
                    Log.w(TAG, "Live TV load failed: ${error.javaClass.simpleName}: ${TvUi.safeLogText(error.message.orEmpty())}")
                    showLoadError("Playlist load failed: ${error.message ?: error.javaClass.simpleName}")
                }
            }
        }
    }

    private fun loadM3uData(playlistUrl: String) {
        statusText.text = "Loading playlist..."
        thread {
            try {
                val channels = fetchM3uPlaylist(playlistUrl)
                val loadedCategories = mutableListOf<IptvCategory>()
                loadedCategories.add(IptvCategory("favourites", "Favorites"))
                if (!favouritesOnly) {
                    loadedCategories.add(IptvCategory("all", "All"))
                    // M3U group-title values serve as both id and name, deduplicated in first-seen
                    // order.
                    val groups = channels
                        .map { it.categoryId }
                        .filter { it.isNotBlank() }
                        .distinct()
                    loadedCategories.addAll(groups.map { IptvCategory(it, it) })
                }
                val displayCategories = if (favouritesOnly) {
                    loadedCategories
                } else {
                    ProviderDisplayRules.applyLiveOrNull(loadedCategories)
                        ?: sortCategoriesPopularUkFirst(loadedCategories)
                }

                runOnUiThread {
                    allCategories.clear()
                    allCategories.addAll(displayCategories)

                    allChannels.clear()
                    allChannels.addAll(channels)

                    // M3U loads start on "all"; the "entertainment" lookup used for Xtream is not
                    // applied.
                    selectedCategoryId = if (favouritesOnly) "favourites" else "all"
                    categoryAdapter.updateItems(allCategories)
                    categoryAdapter.setSelectedCategory(selectedCategoryId)
                    applyPreferredChannelSearch()
                    applyFilters()
                    hideMatrixLoader()
                    requestContentFocus()
                }
            } catch (error: java.net.SocketTimeoutException) {
                runOnUiThread {
                    showLoadError("Playlist server timed out. Try Xtream login or check provider.")
                }
            } catch (error: Exception) {
                runOnUiThread {
                    Log.w(TAG, "M3U playlist load failed: ${error.javaClass.simpleName}: ${TvUi.safeLogText(error.message.orEmpty())}")
                    showLoadError("M3U playlist load failed: ${error.message ?: error.javaClass.simpleName}")
                }
            }
        }
    }

    /**
     * Only on TV does focus move into the lists, giving D-pad users a starting item.
     */
    private fun requestContentFocus() {
        if (TvUi.isTvDevice(this)) {
            TvUi.requestFirstRecyclerFocus(channelRecycler, categoryRecycler)
        }
    }

    private fun parseM3u(content: String): List<IptvChannel> {
        return parseM3uLines(content.lineSequence())
    }

    /**
     * A small state machine. Each #EXTINF line stores a pending name, group-title and tvg-logo,
     * and the next line starting with "http" becomes a channel using them. All other lines are
     * ignored. For example, "#EXTINF:-1 group-title=\"News\",BBC" followed by a URL gives the
     * channel "BBC" in category "News".
     */
    private fun parseM3uLines(lines: Sequence<String>): List<IptvChannel> {
        val channels = mutableListOf<IptvChannel>()
        var pendingName = ""
        var pendingGroup = "M3U"
        var pendingLogo = ""

        for (rawLine in lines) {
            val line = rawLine.trim()
            if (line.startsWith("#EXTINF", ignoreCase = true)) {
                // Takes the text after the first comma. With no comma or blank text the name is
                // "Channel".
                pendingName = line.substringAfter(",", "Channel").trim().ifBlank { "Channel" }
                pendingGroup = Regex("group-title=\"([^\"]*)\"", RegexOption.IGNORE_CASE)
                    .find(line)?.groupValues?.getOrNull(1)?.trim().orEmpty().ifBlank { "M3U" }
                pendingLogo = Regex("tvg-logo=\"([^\"]*)\"", RegexOption.IGNORE_CASE)
                    .find(line)?.groupValues?.getOrNull(1)?.trim().orEmpty()
            } else if (line.startsWith("http", ignoreCase = true)) {
                // Ids count down from -1 in playlist order: the first URL gets -1 and the second
                // -2.
                val syntheticId = -(channels.size + 1)
                channels.add(
                    IptvChannel(
                        streamId = syntheticId,
                        name = pendingName.ifBlank { "Channel ${channels.size + 1}" },
                        streamIcon = pendingLogo,
                        categoryId = pendingGroup,
                        directUrl = line
                    )
                )
                // Resetting here means a URL with no preceding #EXTINF gets "Channel N" and the
                // group "M3U".
                pendingName = ""
                pendingGroup = "M3U"
                pendingLogo = ""
            }
        }

        return channels
    }

    /**
     * Runs at most once per activity. It forces the "all" category and fills the search box.
     * Assigning searchText directly lets the applyFilters call that follows use it without waiting
     * for the watcher's delayed pass.
     */
    private fun applyPreferredChannelSearch() {
        if (initialSearchApplied) return
        val preferredSearch = intent.getStringExtra("preferred_channel_search").orEmpty().trim()
        if (preferredSearch.isBlank()) return

        initialSearchApplied = true
        selectedCategoryId = "all"
        searchText = preferredSearch
        if (searchInput.text.toString() != preferredSearch) {
            searchInput.setText(preferredSearch)
        }
    }
    /**
     * EPG titles are decoded as Base64 using the platform default charset. Input that fails to
     * decode is returned unchanged.
     */
    private fun decodeBase64(value: String): String {
        return try { String(android.util.Base64.decode(value, android.util.Base64.DEFAULT)) } catch (e: Exception) { value }
    }

    /**
     * Requests one channel at a time on a single thread; a failing channel is simply skipped. The
     * (now, next) title pairs, keyed by streamId, reach the adapter only after every request has
     * finished.
     */
    private fun loadEpgForChannels(channels: List<IptvChannel>) {
        if (channels.isEmpty()) return
        thread {
            val result = mutableMapOf<Int, Pair<String, String>>()
            for (channel in channels) {
                try {
                    val encodedUsername = URLEncoder.encode(username, "UTF-8")
                    val encodedPassword = URLEncoder.encode(password, "UTF-8")
                    val response = fetchUrl("$server/player_api.php?username=$encodedUsername&password=$encodedPassword&action=get_short_epg&stream_id=${channel.streamId}")
                    val json = JSONObject(response)
                    // A missing or empty listings array leaves that channel without EPG data.
                    val listings = json.optJSONArray("epg_listings") ?: continue
                    if (listings.length() == 0) continue
                    val first = listings.getJSONObject(0)
                    val nowTitle = decodeBase64(first.optString("title", ""))
                    val nextTitle = if (listings.length() > 1) decodeBase64(listings.getJSONObject(1).optString("title", "")) else ""
                    result[channel.streamId] = Pair(nowTitle, nextTitle)
                } catch (e: Exception) { }
            }
            runOnUiThread {
                channelAdapter.updateEpg(result)
            }
        }
    }

    /**
     * While searching outside favourites mode, the category filter is ignored, so the search spans
     * every category. For example, with "Sports" selected, searching "news" lists matching
     * channels from all categories. Otherwise the category is matched by id.
     */
    fun applyFilters() {
        val filtered = allChannels.filter { channel ->
            val categoryMatch = if (searchText.isNotBlank() && !favouritesOnly) {
                true
            } else {
                when (selectedCategoryId) {
                    "favourites" -> favouriteIds.contains(channel.streamId)
                    "all" -> true
                    else -> channel.categoryId == selectedCategoryId
                }
            }

            val searchMatch = searchText.isBlank() || channel.name.contains(
                searchText,
                ignoreCase = true
            )

            val languageMatch = LanguageFilter.matches(
                selectedLanguage,
                channel.name,
                channel.categoryId,
                categoryNameFor(channel.categoryId)
            )

            // Channels under parental block are hidden from the list, not just locked.
            val parentalAllowed = !ParentalControls.isBlocked(
                this,
                channel.name,
                channel.categoryId,
                categoryNameFor(channel.categoryId)
            )

            categoryMatch && searchMatch && languageMatch && parentalAllowed
        }

        // Updated together with the adapter, so openChannel's indexes line up with the rows shown.
        visibleChannels.clear()
        visibleChannels.addAll(filtered)

        channelAdapter.updateItems(filtered)
        // Priority order: search results first, then the favourites view, then a plain count.
        statusText.text = when {
            searchText.isNotBlank() -> "Search found ${filtered.size} channels"
            selectedCategoryId == "favourites" -> "Showing ${filtered.size} live favorites"
            else -> "Showing ${filtered.size} channels"
        }

        // EPG is fetched only when Xtream credentials exist, and only for the first 15 filtered
        // channels, on every filter pass.
        if (server.isNotBlank() && username.isNotBlank() && password.isNotBlank()) {
            val toLoadEpg = filtered.take(15)
            loadEpgForChannels(toLoadEpg)
        }
    }
    /**
     * A stable partition: Favorites, All, UK groups, then the rest, each keeping its original
     * relative order. For example, [fav, all, "US News", "UK Sport"] gives [fav, all, "UK Sport",
     * "US News"].
     */
    private fun sortCategoriesPopularUkFirst(categories: List<IptvCategory>): List<IptvCategory> {
        val favourites = categories.filter { it.id == "favourites" }
        val all = categories.filter { it.id == "all" }
        val ukGroups = categories.filter {
            it.id != "favourites" && it.id != "all" && isUkCategory(it.name)
        }
        val otherGroups = categories.filter { category ->
            category.id != "favourites" && category.id != "all" && !isUkCategory(category.name)
        }

        return favourites + all + ukGroups + otherGroups
    }
    /**
     * Uses name prefixes "uk" and "gb", so "UK | Sports" matches, plus the substrings "united
     * kingdom" and "england" anywhere in the name.
     */
    private fun isUkCategory(name: String): Boolean {
        val value = name.lowercase()
        return value.startsWith("uk") || value.startsWith("gb") || value.contains("united kingdom") || value.contains("england")
    }

    /**
     * Returns "" for an unknown id, for example before any categories have loaded.
     */
    private fun categoryNameFor(categoryId: String): String {
        return allCategories.firstOrNull { it.id == categoryId }?.name ?: ""
    }
    /**
     * A GET with 20 s connect and read timeouts and automatic redirects. Any non-2xx response
     * throws "HTTP <code>". The body is read fully, and the connection is disconnected in finally
     * on every path.
     */
    private fun fetchUrl(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection

        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 20000
            connection.readTimeout = 20000
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("User-Agent", "VLC/3.0.18 LibVLC/3.0.18")

            val code = connection.responseCode
            Log.d(TAG, "HTTP GET ${redactPlaylistUrl(url)} -> HTTP $code")

            if (code !in 200..299) {
                throw RuntimeException("HTTP $code")
            }

            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Streams the response line by line into the parser instead of reading the whole body into one
     * string first. The redirect handling lives in openPlaylistConnection.
     */
    private fun fetchM3uPlaylist(url: String): List<IptvChannel> {
        val connection = openPlaylistConnection(url)
        return try {
            val code = connection.responseCode
            Log.d(TAG, "HTTP GET ${redactPlaylistUrl(url)} -> HTTP $code")

            if (code !in 200..299) {
                throw RuntimeException("HTTP $code")
            }

            connection.inputStream.bufferedReader().use { reader ->
                parseM3uLines(reader.lineSequence())
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Follows redirects by hand. Each hop opens a new connection, and non-redirect responses,
     * including errors, are returned for the caller to check. Location is resolved against the
     * current URL, so relative targets work. With a limit of 5, a redirect seen on the sixth
     * attempt throws, so at most 5 hops are followed.
     */
    private fun openPlaylistConnection(url: String): HttpURLConnection {
        var currentUrl = URL(url)
        repeat(MAX_PLAYLIST_REDIRECTS + 1) {
            val connection = currentUrl.openConnection() as HttpURLConnection

            connection.requestMethod = "GET"
            connection.connectTimeout = PLAYLIST_TIMEOUT_MS
            connection.readTimeout = PLAYLIST_TIMEOUT_MS
            // Automatic following is off so each hop can be logged in redacted form and counted.
            // HttpURLConnection also does not follow redirects that switch between http and https.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("User-Agent", PLAYLIST_USER_AGENT)
            connection.setRequestProperty("Accept", "application/x-mpegURL, application/vnd.apple.mpegurl, audio/x-mpegurl, text/plain, */*")
            // Asks for an uncompressed body, which the line reader consumes as plain text.
            connection.setRequestProperty("Accept-Encoding", "identity")

            val code = connection.responseCode
            Log.d(TAG, "M3U GET ${redactPlaylistUrl(currentUrl.toString())} -> HTTP $code")

            if (code !in listOf(301, 302, 303, 307, 308)) {
                return connection
            }

            val location = connection.getHeaderField("Location")
            connection.disconnect()
            if (location.isNullOrBlank() || it >= MAX_PLAYLIST_REDIRECTS) {
                throw RuntimeException("Playlist redirect failed")
            }

            currentUrl = URL(currentUrl, location)
            Log.d(TAG, "M3U redirect -> ${redactPlaylistUrl(currentUrl.toString())}")
        }

        throw RuntimeException("Too many playlist redirects")
    }

    private fun redactPlaylistUrl(url: String): String {
        return redactStreamUrl(url)
            .replace(Regex("""(?i)(/(?:live|movie|series|playlist)/)[^/?#]+/[^/?#]+"""), "$1***/***")
            .replace(Regex("""(?i)([?&](?:token|key|auth|access_token)=)[^&#]+"""), "$1***")
            .replace(Regex("""(?i)(https?://)[^/@]+@"""), "$1***@")
    }

    /**
     * Toggles by streamId, saves, then refilters, so the favourites view updates at once.
     */
    private fun toggleFavourite(channel: IptvChannel) {
        if (favouriteIds.contains(channel.streamId)) {
            favouriteIds.remove(channel.streamId)
            Toast.makeText(this, "Removed from favorites", Toast.LENGTH_SHORT).show()
        } else {
            favouriteIds.add(channel.streamId)
            Toast.makeText(this, "Added to favorites", Toast.LENGTH_SHORT).show()
        }
        saveFavourites()
        applyFilters()
    }

    private fun loadFavourites() {
        val prefs = getSharedPreferences("mac_iptv_favourites", MODE_PRIVATE)
        val saved = prefs.getStringSet("favourite_ids", emptySet()) ?: emptySet()
        // Ids are stored as strings; any entry that is not a number is dropped.
        favouriteIds.addAll(saved.mapNotNull { it.toIntOrNull() })
    }

    private fun saveFavourites() {
        val prefs = getSharedPreferences("mac_iptv_favourites", MODE_PRIVATE)
        // A fresh set is written on each change; apply() commits asynchronously.
        prefs.edit().putStringSet("favourite_ids", favouriteIds.map { it.toString() }.toSet()).apply()
    }

    /**
     * Names starting with "#", "-" or "=" count as separators.
     */
    private fun isSeparator(name: String): Boolean {
        val trimmed = name.trim()
        return trimmed.startsWith("#") || trimmed.startsWith("-") || trimmed.startsWith("=")
    }

    /**
     * Both are assigned at the start of onCreate, before any method that uses them can run.
     */
    private lateinit var rootFrame: FrameLayout
    private lateinit var loadingOverlay: FrameLayout

    companion object {
        private const val TAG = "DALBENEX_LIVE"
        private const val PLAYLIST_USER_AGENT = "Mozilla/5.0 (Linux; Android 12; MAC IPTV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"
        /**
         * 60 s each for connecting and for reading the playlist.
         */
        private const val PLAYLIST_TIMEOUT_MS = 60000
        /**
         * The maximum number of redirect hops openPlaylistConnection will follow.
         */
        private const val MAX_PLAYLIST_REDIRECTS = 5
    }
}
