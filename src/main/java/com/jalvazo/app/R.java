package com.jalvazo.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int project_id = 2131623999;
        public static int google_api_key = 2131623993;
        public static int google_app_id = 2131623994;
        public static int google_storage_bucket = 2131623996;
        public static int gcm_defaultSenderId = 2131623992;
        public static int google_crash_reporting_api_key = 2131623995;
        public static int package_name = 2131623998;
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623990;
        public static int title_activity_main = 2131624002;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165301;
        public static int ic_launcher_foreground = 2131165302;
        public static int splash = 2131165318;
        public static int ic_stat_jalvazo = 2131165303;
    }

    public static final class color {
        private color() {}
        public static int jalvazo_notification = 2131034180;
        public static int ic_launcher_background = 2131034179;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131820545;
        public static int config = 2131820544;
    }
}
