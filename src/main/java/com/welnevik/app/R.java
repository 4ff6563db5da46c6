package com.welnevik.app;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int bg = 2131099681;
        public static int brand = 2131099682;
        public static int brand_dark = 2131099683;
        public static int chip_bg = 2131099698;
        public static int danger = 2131099699;
        public static int ink = 2131099755;
        public static int line = 2131099756;
        public static int muted = 2131100411;
        public static int surface = 2131100429;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int chip_bg = 2131230849;
        public static int chip_bg_selected = 2131230850;
        public static int ic_launcher = 2131230947;
    }

    public static final class id {

        private id() {
        }

        public static int backBtn = 2131361880;
        public static int cast = 2131361898;
        public static int castLabel = 2131361899;
        public static int chipContainer = 2131361910;
        public static int emptyView = 2131361974;
        public static int episodeContainer = 2131361980;
        public static int errorText = 2131361981;
        public static int loadMore = 2131362098;
        public static int loading = 2131362099;
        public static int meta = 2131362129;
        public static int newBadge = 2131362173;
        public static int noticeText = 2131362179;
        public static int playerEpisodeContainer = 2131362216;
        public static int playerLoading = 2131362217;
        public static int playerTitle = 2131362218;
        public static int playerView = 2131362219;
        public static int poster = 2131362223;
        public static int prerollCount = 2131362224;
        public static int prerollImage = 2131362225;
        public static int prerollOverlay = 2131362226;
        public static int prerollSkip = 2131362227;
        public static int recycler = 2131362234;
        public static int searchBtn = 2131362253;
        public static int searchInput = 2131362254;
        public static int siteTitle = 2131362275;
        public static int swipeRefresh = 2131362310;
        public static int synopsis = 2131362311;
        public static int synopsisLabel = 2131362312;
        public static int title = 2131362345;
        public static int toolbarTitle = 2131362349;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_detail = 2131558428;
        public static int activity_main = 2131558429;
        public static int activity_player = 2131558430;
        public static int item_content = 2131558459;
    }

    public static final class string {

        private string() {
        }

        public static int ad_countdown = 2131755035;
        public static int ad_skip = 2131755036;
        public static int all = 2131755037;
        public static int app_name = 2131755039;
        public static int cast = 2131755054;
        public static int empty = 2131755059;
        public static int episodes = 2131755060;
        public static int load_error = 2131755121;
        public static int loading = 2131755122;
        public static int play = 2131755228;
        public static int retry = 2131755229;
        public static int search = 2131755230;
        public static int search_hint = 2131755231;
        public static int synopsis = 2131755239;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_JounTV = 2131821132;
    }
}
