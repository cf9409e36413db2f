package com.dalbenex.app

import android.animation.AnimatorInflater
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    companion object

    private lateinit var rootFrame: FrameLayout
    private lateinit var splashOverlay: FrameLayout
    private lateinit var mainContent: View
    private lateinit var mainMenuRoot: ScrollView
    private var lastUpdateCheckAt: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        rootFrame = FrameLayout(this)
        // Both branches must expose the same view IDs (mainMenuRoot, btnLive, statusText and
        // others), because later code finds views by ID whichever layout was built.
        mainContent = if (TvUi.isTvDevice(this)) {
            createTvHomeLayout()
        } else {
            layoutInflater.inflate(R.layout.activity_main, rootFrame, false)
        }
        // Hidden until the splash finishes. onResume reads this visibility to skip its refresh
        // work before the reveal.
        mainContent.visibility = View.GONE
        rootFrame.addView(mainContent)

        splashOverlay = createSplashOverlay()
        rootFrame.addView(splashOverlay)

        // Views are only reachable through findViewById after setContentView, so the lookup below
        // must come after it.
        setContentView(rootFrame)
        mainMenuRoot = findViewById(R.id.mainMenuRoot)
        Log.d("DALBENEX_HOME", "Home created mode=${TvUi.deviceModeLabel(this)}")

        bindHomeButtons()
        updateRemoteToolsPanel()
        refreshRemoteFavouritesQuietly()
        renderFootballMatchCards()

        renderRecentlyWatched()

        // Splash sequence: show the icon stage, then reveal the home screen.
        Handler(Looper.getMainLooper()).postDelayed({
            showAppIconStage()
        }, 1800)

        // At 3300 ms the splash goes away, 1500 ms after the icon stage at 1800 ms. Both callbacks
        // run on the main thread, so they can touch views.
        Handler(Looper.getMainLooper()).postDelayed({
            splashOverlay.visibility = View.GONE
            mainContent.visibility = View.VISIBLE
            updateHomeFooter()
            checkForUpdates(showDialog = false)
            // Focus is requested only after mainContent becomes VISIBLE, because a view inside a
            // GONE parent cannot take focus.
            TvUi.requestInitialFocus(findViewById(R.id.btnLive))

            // An unactivated device gets the activation dialog. Otherwise the account is refreshed
            // without a toast.
            if (!ActivationManager.isActivated(this)) {
                showActivationDialog()
            } else {
                refreshAccount(showToast = false)
            }
        }, 3300)
    }

    override fun onResume() {
        super.onResume()
        // The first onResume runs before the 3300 ms reveal, while mainContent is still GONE, so
        // nothing is refreshed then. The reveal callback does the same footer and update work
        // itself.
        if (::mainContent.isInitialized && mainContent.visibility == View.VISIBLE) {
            updateHomeFooter()
            renderRecentlyWatched()
            // 3_600_000 ms is one hour. While lastUpdateCheckAt stays 0, this test always passes.
            if (System.currentTimeMillis() - lastUpdateCheckAt > 3_600_000L) {
                checkForUpdates(showDialog = false)
            }
            updateRemoteToolsPanel()
            refreshRemoteFavouritesQuietly()
            recoverTvHomeFocusIfNeeded()
        }
    }

    /**
     * Builds the TV home in code: a fixed 430dp left column of menu, QR panel and footer, and a
     * feed panel that takes the remaining width.
     */
    private fun createTvHomeLayout(): View {
        val scroll = ScrollView(this).apply {
            id = R.id.mainMenuRoot
            setBackgroundColor(Color.parseColor("#020402"))
            // Stretches the child to the viewport height, so the background fills the screen when
            // the content is shorter.
            isFillViewport = true
            // Lets content scroll into the padding area instead of being cut off at the padding
            // edge.
            clipToPadding = false
            setPadding(dp(56), dp(42), dp(56), dp(34))
        }

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.TOP
            // Without this, LinearLayout aligns the children's text baselines, which could push
            // one column down relative to the other.
            isBaselineAligned = false
        }

        val leftColumn = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, dp(28), 0)
        }

        val brand = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        brand.addView(ImageView(this).apply {
            id = R.id.homeLogoImage
            setImageResource(R.drawable.dalbenex_icon)
            adjustViewBounds = true
            contentDescription = "MAC Player"
        }, LinearLayout.LayoutParams(dp(150), dp(150)))
        brand.addView(TextView(this).apply {
            id = R.id.homeIdentityLine
            gravity = Gravity.CENTER
            textSize = 17f
            setTextColor(Color.parseColor("#DFFFE8"))
            setTypeface(typeface, Typeface.BOLD)
        }, topMarginWrap(6))
        brand.addView(TextView(this).apply {
            id = R.id.statusText
            text = "Ready"
            gravity = Gravity.CENTER
            textSize = 22f
            setTextColor(Color.parseColor("#2ED46F"))
            setTypeface(typeface, Typeface.BOLD)
            setShadowLayer(12f, 0f, 0f, Color.parseColor("#2ED46F"))
        }, topMarginWrap(8))
        leftColumn.addView(brand, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val menuGrid = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(10), 0, 0)
        }
        menuGrid.addView(makeTvMenuRow(
            makeTvMenuButton(R.id.btnLive, "Live TV"),
            makeTvMenuButton(R.id.favoritesButton, "Live TV Favorites")
        ))
        menuGrid.addView(makeTvMenuRow(
            makeTvMenuButton(R.id.btnMovies, "Movies"),
            makeTvMenuButton(R.id.movieFavoritesButton, "Movie Favorites")
        ))
        menuGrid.addView(makeTvMenuRow(
            makeTvMenuButton(R.id.btnSeries, "Series"),
            makeTvMenuButton(R.id.seriesFavoritesButton, "Series Favorites")
        ))
        menuGrid.addView(makeTvMenuRow(
            makeTvMenuButton(R.id.settingsButton, "Settings"),
            makeTvMenuButton(R.id.reloadButton, "Reload Playlist")
        ))
        menuGrid.addView(makeTvMenuRow(
            makeTvMenuButton(R.id.updateButton, currentVersionButtonText()),
            makeTvMenuButton(R.id.refreshAccountButton, "Refresh Account")
        ))
        menuGrid.addView(makeTvMenuButton(R.id.aboutButton, "About"))
        leftColumn.addView(menuGrid, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        leftColumn.addView(createRemoteToolsPanel(isTv = true), topMarginWrap(12))
        leftColumn.addView(createTvPlaylistFooter(), topMarginWrap(12))

        val feedPanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(36), 0, 0, 0)
            background = GradientDrawable().apply {
                setStroke(dp(3), Color.parseColor("#4026343D"))
                setColor(Color.TRANSPARENT)
            }
        }

        val feedHeader = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM
        }
        feedHeader.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply {
                text = "FIFA WORLD CUP"
                textSize = 40f
                setTextColor(Color.WHITE)
                setTypeface(typeface, Typeface.BOLD)
            })
            addView(TextView(context).apply {
                text = "Upcoming televised fixtures"
                textSize = 20f
                setTextColor(Color.parseColor("#9FB3A7"))
            })
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        feedPanel.addView(feedHeader, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        feedPanel.addView(LinearLayout(this).apply {
            id = R.id.eplCardsContainer
            orientation = LinearLayout.VERTICAL
        }, topMarginWrap(18))
        feedPanel.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(8), 0, 0)
            addView(TextView(context).apply {
                text = "Recently Watched"
                textSize = 24f
                setTextColor(Color.WHITE)
                setTypeface(typeface, Typeface.BOLD)
            })
            addView(LinearLayout(context).apply {
                id = R.id.recentItemsContainer
                orientation = LinearLayout.VERTICAL
            }, topMarginWrap(8))
        }, topMarginWrap(18))

        layout.addView(leftColumn, LinearLayout.LayoutParams(dp(430), ViewGroup.LayoutParams.WRAP_CONTENT))
        layout.addView(feedPanel, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        scroll.addView(layout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return scroll
    }

    private fun makeTvMenuRow(left: Button, right: Button): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            // Both buttons use width 0 with weight 1, so each gets half the row. The 5dp inner
            // margins leave a 10dp gap between them.
            addView(left, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
                setMargins(0, 0, dp(5), 0)
            })
            addView(right, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
                setMargins(dp(5), 0, 0, 0)
            })
            // The row is 64dp tall and its buttons use MATCH_PARENT height, so they fill it.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64)).apply {
                setMargins(0, dp(5), 0, dp(5))
            }
        }
    }

    private fun makeTvMenuButton(id: Int, textValue: String): Button {
        return Button(this).apply {
            this.id = id
            text = textValue
            // Labels longer than 13 characters are shrunk. For example, "Live TV Favorites" (17
            // chars) gets 20sp and "Settings" gets 22sp.
            textSize = if (textValue.length > 13) 20f else 22f
            setTextColor(Color.parseColor("#EDF8F1"))
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            background = getDrawable(R.drawable.matrix_button_3d)
            stateListAnimator = AnimatorInflater.loadStateListAnimator(context, R.animator.button_3d_press)
            setPadding(dp(22), 0, dp(22), 0)
            TvUi.bindFocusableItem(this)
            // These params apply only when the button is added without its own, as with the About
            // button. makeTvMenuRow replaces them.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64)).apply {
                setMargins(0, dp(5), 0, dp(5))
            }
        }
    }

    private fun createTvPlaylistFooter(): LinearLayout {
        return LinearLayout(this).apply {
            id = R.id.playlistFooter
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(14), dp(16), dp(14))
            background = GradientDrawable().apply {
                cornerRadius = dp(8).toFloat()
                setColor(Color.parseColor("#07130D"))
                setStroke(dp(1), Color.parseColor("#26343D"))
            }
            addView(makeFooterLine(R.id.playlistExpiryLine, "Playlist: checking expiry...", "#DDF7E7", true, 15f))
            addView(makeFooterLine(R.id.playlistHealthLine, "Playlist checker: checking...", "#2ED46F", false, 14f))
            addView(makeFooterLine(R.id.licenceActivationLine, "", "#6DFF95", true, 14f))
            addView(makeFooterLine(R.id.appVersionLine, "MAC Player v${currentAppVersionName()}", "#AEBBB3", false, 13f))
            addView(makeFooterLine(
                R.id.disclaimerLine,
                "MAC Player does not provide channels, streams, playlists, or subscriptions. Users must supply their own playlist.",
                "#AEBBB3",
                false,
                12f
            ))
        }
    }

    /**
     * color must be a string Color.parseColor accepts, otherwise it throws
     * IllegalArgumentException.
     */
    private fun makeFooterLine(id: Int, value: String, color: String, bold: Boolean, size: Float): TextView {
        return TextView(this).apply {
            this.id = id
            text = value
            setTextColor(Color.parseColor(color))
            textSize = size
            includeFontPadding = true
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }
    }

    private fun createRemoteToolsPanel(isTv: Boolean): LinearLayout {
        return LinearLayout(this).apply {
            id = R.id.remoteToolsPanel
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(dp(12), dp(12), dp(12), dp(12))
            background = getDrawable(R.drawable.matrix_list_item_3d)
            addView(createRemoteQrColumn("Playlist", R.id.playlistQrImage, isTv), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Inside apply, this is the LinearLayout, so the activity is named explicitly as the
            // context.
            addView(TextView(this@MainActivity).apply {
                id = R.id.remoteToolsText
                gravity = Gravity.CENTER
                text = "Scan with phone"
                setTextColor(Color.WHITE)
                textSize = if (isTv) 16f else 15f
                setTypeface(typeface, Typeface.BOLD)
                includeFontPadding = true
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.15f))
            addView(createRemoteQrColumn("Favourites", R.id.favouritesQrImage, isTv), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    private fun createRemoteQrColumn(label: String, imageId: Int, isTv: Boolean): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(TextView(this@MainActivity).apply {
                text = label
                gravity = Gravity.CENTER
                setTextColor(Color.parseColor("#DFFFE8"))
                textSize = if (isTv) 15f else 13f
                setTypeface(typeface, Typeface.BOLD)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(ImageView(this@MainActivity).apply {
                id = imageId
                setBackgroundColor(Color.WHITE)
                setPadding(dp(4), dp(4), dp(4), dp(4))
                // Kept out of D-pad focus, so navigation skips the QR images.
                isFocusable = false
                adjustViewBounds = true
            }, LinearLayout.LayoutParams(if (isTv) dp(126) else dp(104), if (isTv) dp(126) else dp(104)).apply {
                setMargins(0, dp(6), 0, 0)
            })
        }
    }

    /**
     * Called from onCreate and onResume, so the QR targets follow the current activation code.
     */
    private fun updateRemoteToolsPanel() {
        val code = ActivationManager.activationCode(this)
        val playlistTarget = remotePlaylistUrl(code)
        val favouritesTarget = remoteFavouritesUrl(code)
        // If the current layout has no remoteToolsText view, the lookup fails and the error is
        // swallowed, so the QR images below are still bound.
        try {
            findViewById<TextView>(R.id.remoteToolsText).text =
                "Scan with phone\n$code\nPlaylist  |  Favourites"
        } catch (e: Throwable) {
        }
        bindRemoteQr(R.id.playlistQrImage, playlistTarget, "Update playlist")
        bindRemoteQr(R.id.favouritesQrImage, favouritesTarget, "Choose favourites")
    }

}
