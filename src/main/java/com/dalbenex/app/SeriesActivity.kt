/*
 * Shows the Xtream series catalogue as a horizontal category strip above a grid of series.
 * loadSeriesData reads the saved credentials, fetches categories and series on a background
 * thread, and adds the built-in favourites, recently-added and all categories in front. It then
 * passes the result to the main thread, which stores it in allCategories and allSeries and calls
 * applyFilters. applyFilters combines the selected category, the debounced search text, the
 * language filter and parental controls into the grid, and ranks the rows while a search is
 * active. Favourites are series ids kept in their own preferences file; toggling one saves the set
 * and filters again.
 */
package com.dalbenex.app

import android.graphics.Color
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
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

class SeriesActivity : AppCompatActivity() {

    private lateinit var rootFrame: FrameLayout
    private lateinit var loadingOverlay: FrameLayout

    private lateinit var statusText: TextView
    private lateinit var searchInput: EditText
    private lateinit var languageButton: Button
    private lateinit var categoryRecycler: RecyclerView
    private lateinit var seriesRecycler: RecyclerView

    private lateinit var categoryAdapter: SeriesCategoryAdapter
    private lateinit var seriesAdapter: SeriesAdapter

    /**
     * These lists are replaced only inside runOnUiThread after a load, so applyFilters and
     * categoryNameFor read them on the main thread; they stay empty until the first load succeeds.
     */
    private val allCategories = mutableListOf<SeriesCategory>()
    private val allSeries = mutableListOf<SeriesItem>()
    private val favouriteIds = mutableSetOf<Int>()

    /**
     * Holds either a provider category id or one of the built-in ids "all", "recently_added" and
     * "favourites", which applyFilters treats specially.
     */
    private var selectedCategoryId: String = "all"
    /**
     * Only the debounced runnable writes this, so applyFilters sees typing only after a 180 ms
     * pause.
     */
    private var searchText: String = ""
    private var selectedLanguage: String = "all"
    private val searchHandler = Handler(Looper.getMainLooper())
    /**
     * Keeps the pending debounce runnable so the next keystroke or onDestroy can cancel it.
     */
    private var searchRunnable: Runnable? = null

    /**
     * Read again from preferences on every loadSeriesData call, including retries from the error
     * panel.
     */
    private var server: String = ""
    private var username: String = ""
    private var password: String = ""

    /**
     * Read from the launching intent on each access; when true, only the favourites category is
     * offered and a search does not lift the category restriction.
     */
    private val favouritesOnly: Boolean
        get() = intent.getBooleanExtra(EXTRA_OPEN_FAVOURITES, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The loading overlay is added after the content, so it is drawn above it and covers the
        // whole screen until hideMatrixLoader runs.
        rootFrame = FrameLayout(this)
        val content = layoutInflater.inflate(R.layout.activity_series, rootFrame, false)
        if (TvUi.isTvDevice(this)) TvUi.applyTvSafeArea(content, this, 22, 18)
        rootFrame.addView(content)
        loadingOverlay = createMatrixLoadingOverlay()
        rootFrame.addView(loadingOverlay)
        setContentView(rootFrame)

        statusText = findViewById(R.id.seriesStatusText)
        searchInput = findViewById(R.id.seriesSearchInput)
        languageButton = findViewById(R.id.seriesLanguageButton)
        categoryRecycler = findViewById(R.id.seriesCategoryRecycler)
        seriesRecycler = findViewById(R.id.seriesRecycler)
        TvUi.configureRecyclerView(categoryRecycler, this)
        TvUi.configureRecyclerView(seriesRecycler, this)
        TvUi.bindFocusableItem(languageButton)
        Log.d(TAG, "Series created mode=${TvUi.deviceModeLabel(this)}")

        // This runs before the load finishes, because the load callback uses favouriteIds to pick
        // the starting category.
        loadFavourites()

        categoryAdapter = SeriesCategoryAdapter(
            emptyList(),
            { selectCategory(it) }
        )

        // A series that parental controls block opens only after the PIN is accepted; any other
        // series opens at once.
        seriesAdapter = SeriesAdapter(
            emptyList(),
            { series ->
                if (ParentalControls.isBlocked(this, series.name, series.categoryId, categoryNameFor(series.categoryId))) {
                    ParentalControls.requirePin(this) { openSeries(series) }
                } else openSeries(series)
            },
            { series ->
                toggleFavourite(series)
            }
        )

        categoryRecycler.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        // The grid has four columns on TV devices and two elsewhere.
        seriesRecycler.layoutManager = GridLayoutManager(this, if (TvUi.isTvDevice(this)) 4 else 2)

        categoryRecycler.adapter = categoryAdapter
        seriesRecycler.adapter = seriesAdapter

        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Debounce typing before re-filtering
                val runnable = searchRunnable
                if (runnable != null) searchHandler.removeCallbacks(runnable)
                // The text is captured now, so the runnable applies what was typed at this moment.
                // For example, typing "abc" quickly cancels the "a" and "ab" runnables, and only
                // "abc" is applied 180 ms after the last key.
                val nextSearch = s?.toString().orEmpty()
                searchRunnable = Runnable {
                    searchText = nextSearch
                    applyFilters()
                }
                searchHandler.postDelayed(searchRunnable!!, 180)
            }
        })

        // Each click moves to the next language code, updates the button label and filters again.
        languageButton.setOnClickListener {
            selectedLanguage = LanguageFilter.next(selectedLanguage).code
            languageButton.text = "Language: ${LanguageFilter.label(selectedLanguage)}"
            applyFilters()
        }

        showMatrixLoader()
        loadSeriesData()
    }

    override fun onDestroy() {
        // Removing the pending search stops applyFilters from running after the activity is
        // destroyed.
        searchRunnable?.let { searchHandler.removeCallbacks(it) }
        super.onDestroy()
    }

    private fun openSeries(series: SeriesItem) {
        val intent = Intent(this, SeasonActivity::class.java)
        intent.putExtra("series_id", series.seriesId)
        intent.putExtra("series_name", series.name)
        intent.putExtra("series_cover", series.cover)
        intent.putExtra("series_synopsis", series.synopsis)
        intent.putExtra("series_backdrop", series.backdrop)
        intent.putExtra("series_rating", series.rating)
        intent.putExtra("series_year", series.year)
        intent.putExtra("series_genre", series.genre)
        startActivity(intent)
    }

    /**
     * The overlay is a black background with a rain view (the TV variant on TV devices), under a
     * centred green label that changes for favourites mode.
     */
    private fun createMatrixLoadingOverlay(): FrameLayout {
        val overlay = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
        }

        val rainView = if (TvUi.isTvDevice(this)) TvMatrixRainView(this) else MatrixRainView(this)

        overlay.addView(
            rainView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )

        val loadingText = TextView(this).apply {
            text = if (favouritesOnly) "LOADING SERIES FAVORITES..." else "LOADING SERIES..."
            textSize = 26f
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#2ED46F"))
            setShadowLayer(18f, 0f, 0f, Color.parseColor("#2ED46F"))
        }

        overlay.addView(
            loadingText,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )

        return overlay
    }

    private fun showMatrixLoader() {
        // Any error panel from an earlier failure is cleared first, so a retry does not leave it
        // showing under the loader.
        TvUi.hideLoadError(rootFrame)
        loadingOverlay.visibility = View.VISIBLE
    }

    private fun hideMatrixLoader() {
        loadingOverlay.visibility = View.GONE
    }

    private fun showLoadError(reason: String) {
        statusText.text = "Could not load Series"
        hideMatrixLoader()
        // The retry action shows the loader again and repeats the whole load.
        TvUi.showLoadError(this, rootFrame, "Could not load Series", reason) {
            showMatrixLoader()
            loadSeriesData()
        }
    }

    private fun loadSeriesData() {
        val prefs = getSharedPreferences("mac_iptv_settings", MODE_PRIVATE)

        server = prefs.getString("server_url", "")!!.trim().trimEnd('/')
        username = prefs.getString("username", "")!!.trim()
        password = prefs.getString("password", "")!!.trim()
        val playlistType = prefs.getString("playlist_type", "")!!.trim().lowercase()
        Log.d(
            TAG,
            "loadSeriesData mode=${TvUi.deviceModeLabel(this)} playlist_type=${playlistType.ifBlank { "unknown" }} source=xtream"
        )

        // If any credential is missing, the load stops before any network call. M3U users are told
        // that series need Xtream details.
        if (server.isEmpty() || username.isEmpty() || password.isEmpty()) {
            showLoadError(
                if (playlistType == "m3u") {
                    "Series require Xtream playlist details. M3U playlists can be used in Live TV."
                } else {
                    "Missing Xtream login details. Refresh account or set up the playlist again."
                }
            )
            return
        }

        statusText.text = if (favouritesOnly) "Loading series favorites..." else "Loading series..."

        // Network work runs off the main thread; every change to views or to the shared lists goes
        // through runOnUiThread.
        thread {
            try {
                // The credentials are URL-encoded so characters such as & or + in a password
                // cannot break the query string.
                val encodedUsername = URLEncoder.encode(username, "UTF-8")
                val encodedPassword = URLEncoder.encode(password, "UTF-8")

                val providerCategories = XtreamStreamLoader.seriesCategories(
                    "$server/player_api.php?username=$encodedUsername&password=$encodedPassword&action=get_series_categories",
                    TAG
                )

                val providerSeries = XtreamStreamLoader.series(
                    "$server/player_api.php?username=$encodedUsername&password=$encodedPassword&action=get_series",
                    TAG
                )

                val loadedCategories = mutableListOf<SeriesCategory>()
                val loadedSeries = mutableListOf<SeriesItem>()

                // The final order is favourites, recently added, all, then the provider's
                // categories; in favourites-only mode only the favourites entry is kept.
                loadedCategories.add(0, SeriesCategory("favourites", "Favorite Series"))

                if (!favouritesOnly) {
                    loadedCategories.add(1, SeriesCategory("recently_added", "Recently Added Series"))
                    loadedCategories.add(2, SeriesCategory("all", "All"))
                    loadedCategories.addAll(providerCategories)
                }

                loadedSeries.addAll(providerSeries)

                val displayCategories = if (favouritesOnly) {
                    loadedCategories
                } else {
                    // A null result from the display rules means the list is used unchanged.
                    ProviderDisplayRules.applySeriesOrNull(loadedCategories) ?: loadedCategories
                }

                Log.d(
                    TAG,
                    "Series provider loaded categories=${providerCategories.size} series=${providerSeries.size}"
                )

                runOnUiThread {
                    allCategories.clear()
                    allCategories.addAll(displayCategories)

                    allSeries.clear()
                    allSeries.addAll(loadedSeries)

                    // The strip starts on favourites in favourites mode or when any favourite is
                    // saved; otherwise it starts on all.
                    selectedCategoryId = if (favouritesOnly || favouriteIds.isNotEmpty()) "favourites" else "all"

                    categoryAdapter.updateItems(allCategories)
                    categoryAdapter.setSelectedCategory(selectedCategoryId)

                    applyFilters()
                    hideMatrixLoader()
                    requestContentFocus()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Log.w(
                        TAG,
                        "Series load failed: ${e.javaClass.simpleName}: ${TvUi.safeLogText(e.message.orEmpty())}"
                    )
                    showLoadError("Series playlist load failed: ${e.message ?: e.javaClass.simpleName}")
                }
            }
        }
    }

    private fun requestContentFocus() {
        if (TvUi.isTvDevice(this)) {
            // Initial focus is requested only on TV devices, where navigation is by D-pad.
            TvUi.requestFirstRecyclerFocus(seriesRecycler, categoryRecycler)
        }
    }

    private fun selectCategory(category: SeriesCategory) {
        // For a blocked category, the PIN callback calls selectCategory again with the same
        // category; nothing changes until then.
        if (ParentalControls.isBlocked(this, category.name, category.id)) {
            ParentalControls.requirePin(this) { selectCategory(category) }
            return
        }
        selectedCategoryId = category.id
        categoryAdapter.setSelectedCategory(category.id)
        applyFilters()
    }

    private fun applyFilters() {
        // Recently added keeps only the 60 newest rows by added. While it is selected, a search
        // also covers only those 60, and their index here is the tie-break used in ranking.
        val sourceRows = if (selectedCategoryId == "recently_added") {
            allSeries.sortedByDescending { it.added }.take(60)
        } else {
            allSeries
        }
        val categoryFiltered = sourceRows.withIndex().filter { indexed ->
            val series = indexed.value
            // A non-blank search ignores the selected category outside favourites mode, so
            // searching while on a provider category looks at every row. In favourites mode the
            // category check still applies.
            val matchesCategory = if (searchText.isNotBlank() && !favouritesOnly) true else when (selectedCategoryId) {
                "all" -> true
                "recently_added" -> true
                "favourites" -> favouriteIds.contains(series.seriesId)
                else -> series.categoryId == selectedCategoryId
            }
            // Rows must also pass the language filter, and rows blocked by parental controls are
            // hidden entirely rather than locked.
            matchesCategory &&
                LanguageFilter.matches(
                    selectedLanguage,
                    series.name,
                    series.categoryId,
                    categoryNameFor(series.categoryId),
                    series.genre,
                    series.synopsis
                ) &&
                !ParentalControls.isBlocked(this, series.name, series.categoryId, categoryNameFor(series.categoryId))
        }

        val filteredSeries: List<SeriesItem>
        // Without a search, rows keep the order of sourceRows.
        if (searchText.isBlank()) {
            filteredSeries = categoryFiltered.map { it.value }
        } else {
            val ranked = ArrayList<Pair<SeriesItem, SearchRanker.SeriesScore>>()
            for (indexed in categoryFiltered) {
                val series = indexed.value
                val score = SearchRanker.rankSeries(
                    searchText,
                    series,
                    categoryNameFor(series.categoryId),
                    indexed.index
                )
                // Rows for which SearchRanker returns null are dropped as non-matches.
                if (score != null) ranked.add(series to score)
            }
            // Sorting is by titleRank, then languageRank, then providerIndex, so equal ranks keep
            // their original order; for example, two rows with equal title and language ranks at
            // indexes 7 and 3 come out 3 then 7.
            filteredSeries = ranked
                .sortedWith(
                    compareBy<Pair<SeriesItem, SearchRanker.SeriesScore>> { it.second.titleRank }
                        .thenBy { it.second.languageRank }
                        .thenBy { it.second.providerIndex }
                )
                .map { it.first }
        }

        seriesAdapter.updateItems(filteredSeries)

        // The search count takes priority over the favourites wording.
        statusText.text = when {
            searchText.isNotBlank() -> "Search found ${filteredSeries.size} series"
            selectedCategoryId == "favourites" -> "Showing ${filteredSeries.size} series favorites"
            else -> "Showing ${filteredSeries.size} series"
        }
    }

    /**
     * Saving and filtering again right away hides an unfavourited series at once when the
     * favourites category is shown.
     */
    private fun toggleFavourite(series: SeriesItem) {
        if (favouriteIds.contains(series.seriesId)) {
            favouriteIds.remove(series.seriesId)
            Toast.makeText(this, "Removed favorite", Toast.LENGTH_SHORT).show()
        } else {
            favouriteIds.add(series.seriesId)
            Toast.makeText(this, "Added favorite", Toast.LENGTH_SHORT).show()
        }

        saveFavourites()
        applyFilters()
    }

    private fun loadFavourites() {
        val prefs = getSharedPreferences("mac_series_favourites", MODE_PRIVATE)
        val saved = prefs.getStringSet("series_ids", emptySet())!!

        // Ids are stored as strings; entries that do not parse as Int are skipped.
        saved.forEach { value ->
            value.toIntOrNull()?.let { favouriteIds.add(it) }
        }
    }

    private fun saveFavourites() {
        val prefs = getSharedPreferences("mac_series_favourites", MODE_PRIVATE)
        // The whole set is written each time, replacing the stored one.
        prefs.edit()
            .putStringSet("series_ids", favouriteIds.map { it.toString() }.toSet())
            .apply()
    }

    private fun categoryNameFor(categoryId: String): String {
        // This is a linear scan of allCategories; it returns "" for an unknown id or before the
        // first load.
        return allCategories.firstOrNull { it.id == categoryId }?.name ?: ""
    }

    private fun fetch(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 20000
        connection.readTimeout = 20000
        connection.setRequestProperty("User-Agent", "VLC/3.0.18 LibVLC/3.0.18")

        try {
            val code = connection.responseCode
            Log.d(TAG, "HTTP GET ${redactProviderUrl(url)} -> HTTP $code")
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.readText().orEmpty()

            if (code !in 200..299) throw RuntimeException("HTTP $code")
            return body
        } finally {
            connection.disconnect()
        }
    }

    private fun redactProviderUrl(url: String): String {
        return url
            .replace(Regex("""(?i)([?&](?:username|password)=)[^&]*"""), "$1<redacted>")
            .replace(Regex("""(?i)/(movie|live|series)/[^/]+/[^/]+/"""), "/$1/<redacted>/<redacted>/")
    }

    companion object {
        private const val TAG = "DALBENEX_SERIES"
        /**
         * The intent extra key that favouritesOnly reads.
         */
        private const val EXTRA_OPEN_FAVOURITES = "open_favourites"
    }
}
