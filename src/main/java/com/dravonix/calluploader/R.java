package com.dravonix.calluploader;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int adminPanel = 2131230781;
        public static int availabilityStatus = 2131230786;
        public static int btnBreak = 2131230790;
        public static int btnLunch = 2131230791;
        public static int btnNurture = 2131230792;
        public static int btnOffice = 2131230793;
        public static int btnTakingLeads = 2131230794;
        public static int btnVisit = 2131230795;
        public static int deviceToken = 2131230810;
        public static int formCpBtn = 2131230821;
        public static int formInHouseBtn = 2131230822;
        public static int formNoInput = 2131230823;
        public static int formPanel = 2131230824;
        public static int formPreviewBack = 2131230825;
        public static int formPreviewFront = 2131230826;
        public static int formRecent = 2131230827;
        public static int formScanBackBtn = 2131230828;
        public static int formScanFrontBtn = 2131230829;
        public static int formStatus = 2131230830;
        public static int formUploadBtn = 2131230831;
        public static int grantAccess = 2131230833;
        public static int healthCard = 2131230835;
        public static int healthDot = 2131230836;
        public static int healthText = 2131230837;
        public static int homePanel = 2131230841;
        public static int inventoryPanel = 2131230848;
        public static int leadsHint = 2131230850;
        public static int leadsPanel = 2131230851;
        public static int leaveSwitch = 2131230852;
        public static int log = 2131230858;
        public static int logScroll = 2131230859;
        public static int logo = 2131230860;
        public static int lookupBtn = 2131230861;
        public static int lookupCard = 2131230862;
        public static int lookupInput = 2131230863;
        public static int lookupOpenBtn = 2131230864;
        public static int lookupResult = 2131230865;
        public static int navBar = 2131230869;
        public static int navForm = 2131230870;
        public static int navHome = 2131230871;
        public static int navInventory = 2131230872;
        public static int navLookup = 2131230873;
        public static int pending = 2131230883;
        public static int punchCard = 2131230886;
        public static int punchState = 2131230887;
        public static int punchSwitch = 2131230888;
        public static int rootColumn = 2131230892;
        public static int rootScroll = 2131230893;
        public static int serverUrl = 2131230909;
        public static int status = 2131230921;
        public static int statusName = 2131230922;
        public static int sweep = 2131230925;
        public static int testConnection = 2131230940;
        public static int updateBtn = 2131230954;
    }

    public static final class color {
        private color() {}
        public static int maxvak_ink = 2131034188;
        public static int switch_thumb = 2131034205;
        public static int switch_track = 2131034212;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_btn_card = 2131165263;
        public static int bg_btn_card_work = 2131165264;
        public static int bg_btn_primary = 2131165265;
        public static int bg_card = 2131165266;
        public static int bg_status_good = 2131165267;
        public static int bg_status_neutral = 2131165268;
        public static int bg_status_warn = 2131165269;
        public static int dot_bad = 2131165297;
        public static int dot_good = 2131165298;
        public static int dot_neutral = 2131165299;
        public static int ic_launcher_foreground = 2131165308;
        public static int ic_tab_form = 2131165309;
        public static int ic_tab_home = 2131165310;
        public static int ic_tab_inventory = 2131165311;
        public static int ic_tab_lookup = 2131165312;
        public static int maxvak_wordmark = 2131165313;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131820544;
        public static int network_security_config = 2131820545;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class style {
        private style() {}
        public static int MaxvakTheme = 2131689633;
    }
}
