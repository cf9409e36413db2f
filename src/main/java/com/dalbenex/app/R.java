package com.dalbenex.app;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_live_channels = 2131558428;
        public static int activity_main = 2131558429;
        public static int activity_movie_detail = 2131558430;
        public static int activity_player = 2131558431;
        public static int activity_season = 2131558432;
        public static int activity_series = 2131558433;
        public static int activity_settings = 2131558434;
        public static int item_category = 2131558467;
        public static int item_channel = 2131558468;
        public static int item_episode = 2131558469;
        public static int item_movie_poster = 2131558470;
        public static int item_series = 2131558471;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131820572;

        private string() {}
    }

    public static final class id {
        public static int btnLive = 2131361893;
        public static int btnSeries = 2131361895;
        public static int btnMovies = 2131361894;
        public static int usernameInput = 2131362416;
        public static int passwordInput = 2131362238;
        public static int serverInput = 2131362317;
        public static int m3uUrlInput = 2131362119;
        public static int searchInput = 2131362288;
        public static int seriesSearchInput = 2131362314;
        public static int categoryRecycler = 2131361903;
        public static int channelRecycler = 2131361914;
        public static int seriesRecycler = 2131362313;
        public static int seriesCategoryRecycler = 2131362304;
        public static int episodeRecycler = 2131361991;
        public static int playerView = 2131362249;
        public static int playerTitle = 2131362248;
        public static int remoteToolsText = 2131362268;
        public static int remoteToolsPanel = 2131362267;
        public static int statusText = 2131362353;
        public static int categoryName = 2131361902;
        public static int channelName = 2131361913;
        public static int episodeTitle = 2131361993;
        public static int episodeMeta = 2131361989;
        public static int episodeSynopsis = 2131361992;
        public static int episodeImage = 2131361988;
        public static int episodePlayButton = 2131361990;
        public static int episodeWatchedMarker = 2131361994;
        public static int seriesCover = 2131362305;
        public static int seriesName = 2131362312;
        public static int seriesSynopsis = 2131362316;
        public static int recentItemsContainer = 2131362262;
        public static int recentPanel = 2131362263;
        public static int saveSettingsButton = 2131362277;
        public static int reloadButton = 2131362266;
        public static int settingsButton = 2131362318;
        public static int favoritesButton = 2131362050;
        public static int liveLanguageButton = 2131362116;
        public static int movieFavoritesButton = 2131362168;
        public static int seriesFavoritesButton = 2131362310;
        public static int seriesLanguageButton = 2131362311;
        public static int aboutButton = 2131361806;
        public static int updateButton = 2131362414;
        public static int clearSearchButton = 2131361919;
        public static int refreshAccountButton = 2131362265;
        public static int liveStatusText = 2131362117;
        public static int watchedMarker = 2131362430;
        public static int homeLogoImage = 2131362085;
        public static int eplPanel = 2131361996;

        public static int seriesStatusText = 2131362315;

        public static int viewToggleBtn = 2131362419;
        public static int channelLogo = 2131361912;

        public static int epgNowText = 2131361987;
        public static int epgNextText = 2131361986;

        public static int movieDetailRoot = 2131362163;
        public static int movieDetailScroll = 2131362164;
        public static int movieDetailPoster = 2131362162;
        public static int movieDetailTitle = 2131362166;
        public static int movieDetailMeta = 2131362160;
        public static int movieDetailWatched = 2131362167;
        public static int movieDetailCredits = 2131362159;
        public static int movieDetailSynopsis = 2131362165;
        public static int movieDetailBackButton = 2131362158;
        public static int movieDetailPlayButton = 2131362161;
        public static int mainMenuRoot = 2131362120;
        public static int homeIdentityLine = 2131362084;

        public static int licenceActivationLine = 2131362110;
        public static int disclaimerLine = 2131361961;

        public static int appVersionLine = 2131361874;
        public static int favouritesQrImage = 2131362051;
        public static int seasonTitleText = 2131362300;
        public static int seasonStatusText = 2131362299;

        public static int seriesDetailHeader = 2131362307;
        public static int seriesDetailCover = 2131362306;
        public static int seriesDetailSynopsis = 2131362309;
        public static int seriesDetailMeta = 2131362308;
        public static int playNextEpisodeTitle = 2131362247;
        public static int playNextEpisodeSubtitle = 2131362246;
        public static int playNextEpisodeCard = 2131362245;
        public static int eplCardsContainer = 2131361995;
        public static int playlistExpiryLine = 2131362250;
        public static int playlistHealthLine = 2131362252;
        public static int playlistFooter = 2131362251;
        public static int playlistQrImage = 2131362253;

        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {}
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2132017153;
        public static int backup_rules = 2132017152;
        public static int file_paths = 2132017154;
    }

    public static final class style {
        public static int Theme_DALBENEX = 2131886671;
        public static int Base_Theme_DALBENEX = 2131886169;
        public static int MacTileButton = 2131886403;
        public static int MacTileButtonWide = 2131886404;

        private style() {}
    }

    public static final class color {
        public static int black = 2131099681;
        public static int white = 2131100401;

        private color() {}
    }

    public static final class drawable {
        public static int dalbenex_icon = 2131230979;
        public static int ic_launcher_background = 2131230957;
        public static int ic_launcher_foreground = 2131230958;
        public static int matrix_button = 2131230990;
        public static int matrix_button_3d = 2131230991;
        public static int matrix_list_item_3d = 2131230992;
        public static int stadium_background = 2131231044;

        private drawable() {}
    }

    public static final class animator {
        public static int button_3d_press = 2130837504;

        private animator() {}
    }
}
