package com.melrebex.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131099720;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_timer_action_circle = 2131230799;
        public static int bg_timer_notif_card = 2131230800;
        public static int ic_launcher_background = 2131230840;
        public static int ic_launcher_foreground = 2131230841;
        public static int ic_stat_melrebex_timer = 2131230846;
        public static int ic_timer_pause = 2131230847;
        public static int ic_timer_play = 2131230848;
        public static int splash = 2131230863;

        private drawable() {
        }
    }

    public static final class id {
        public static int notif_timer_chronometer = 2131296388;
        public static int notif_timer_paused_text = 2131296389;
        public static int notif_timer_subtitle = 2131296390;
        public static int notif_timer_toggle_btn = 2131296391;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int notification_study_timer = 2131492905;
        public static int notification_study_timer_collapsed = 2131492906;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689502;
        public static int custom_url_scheme = 2131689530;
        public static int default_web_client_id = 2131689532;
        public static int firebase_database_url = 2131689544;
        public static int gcm_defaultSenderId = 2131689545;
        public static int google_api_key = 2131689549;
        public static int google_app_id = 2131689550;
        public static int google_crash_reporting_api_key = 2131689551;
        public static int google_storage_bucket = 2131689552;
        public static int package_name = 2131689557;
        public static int project_id = 2131689558;
        public static int title_activity_main = 2131689561;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131886080;
        public static int file_paths = 2131886081;
        public static int network_security_config = 2131886083;

        private xml() {
        }
    }
}
