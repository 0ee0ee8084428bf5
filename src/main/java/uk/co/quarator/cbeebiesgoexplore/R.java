package uk.co.quarator.cbeebiesgoexplore;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int background_color = 2131034156;
        public static int ic_launcher_background = 2131034241;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131165379;
        public static int ic_launcher_foreground = 2131165380;
        public static int splash = 2131165474;
        public static int splash_logo_foreground = 2131165475;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131492893;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_background = 2131689473;
        public static int ic_launcher_foreground = 2131689474;
        public static int ic_launcher_round = 2131689475;
    }

    public static final class string {
        private string() {
        }

        public static int analytics_config_url = 2131886107;
        public static int app_name = 2131886109;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131886211;
        public static int custom_url_scheme = 2131886231;
        public static int default_web_client_id = 2131886234;
        public static int firebase_database_url = 2131886248;
        public static int gcm_defaultSenderId = 2131886249;
        public static int google_api_key = 2131886250;
        public static int google_app_id = 2131886251;
        public static int google_crash_reporting_api_key = 2131886252;
        public static int google_storage_bucket = 2131886253;
        public static int package_name = 2131886425;
        public static int project_id = 2131886431;
        public static int title_activity_main = 2131886450;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131951627;
        public static int AppTheme_NoActionBar = 2131951628;
        public static int AppTheme_NoActionBarLaunch = 2131951629;
        public static int AppTheme_TransparentLaunch = 2131951630;
        public static int Theme_App_Starting = 2131952166;
    }

    public static final class xml {
        private xml() {
        }

        public static int config = 2132082688;
        public static int file_paths = 2132082689;
        public static int network_security_config = 2132082691;
    }
}
