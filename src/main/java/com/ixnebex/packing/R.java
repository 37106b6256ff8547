package com.ixnebex.packing;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int dialog_enter_anim = 2130771992;
        public static int dialog_exit_anim = 2130771993;
        public static int loading = 2130771995;

        private anim() {
        }
    }

    public static final class bool {
        public static int enable_mic_hold = 2130968578;
        public static int loading_animation = 2130968579;

        private bool() {
        }
    }

    public static final class color {
        public static int colorAccent = 2131034155;
        public static int colorPrimary = 2131034156;
        public static int colorPrimaryDark = 2131034157;
        public static int red = 2131034190;
        public static int white = 2131034205;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_btn_notify_open = 2131165263;
        public static int bg_dialog_rounded_white = 2131165264;
        public static int common_progress_dialog_progressbar2 = 2131165273;
        public static int common_progress_dialog_progressbar3 = 2131165274;
        public static int common_progressdialog_progressbar_background = 2131165275;
        public static int ic_dialog_close = 2131165282;
        public static int ic_notification_guide = 2131165283;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_close = 2131230815;
        public static int btn_open_setting = 2131230816;
        public static int dialog_loading_img = 2131230847;
        public static int dialog_loading_text = 2131230848;
        public static int iv_illustration = 2131230899;
        public static int iv_img = 2131230900;
        public static int progress = 2131230940;
        public static int progress_message = 2131230943;
        public static int progress_number = 2131230944;
        public static int progress_percent = 2131230945;
        public static int smileView = 2131230978;
        public static int tv_message = 2131231029;
        public static int tv_msg = 2131231030;
        public static int tv_title = 2131231031;
        public static int wv_main = 2131231050;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int common_progress_dialog = 2131427357;
        public static int dialog_loading = 2131427359;
        public static int dialog_notify_permission = 2131427360;
        public static int title_dialog = 2131427373;
        public static int toast_custom = 2131427374;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
        public static int loading = 2131492866;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int main_url = 2131558436;
        public static int tt_appdownloader_button_cancel_download = 2131558446;
        public static int tt_appdownloader_button_queue_for_wifi = 2131558447;
        public static int tt_appdownloader_button_start_now = 2131558448;
        public static int tt_appdownloader_download_percent = 2131558449;
        public static int tt_appdownloader_download_remaining = 2131558450;
        public static int tt_appdownloader_download_unknown_title = 2131558451;
        public static int tt_appdownloader_duration_hours = 2131558452;
        public static int tt_appdownloader_duration_minutes = 2131558453;
        public static int tt_appdownloader_duration_seconds = 2131558454;
        public static int tt_appdownloader_jump_unknown_source = 2131558455;
        public static int tt_appdownloader_label_cancel = 2131558456;
        public static int tt_appdownloader_label_cancel_directly = 2131558457;
        public static int tt_appdownloader_label_ok = 2131558458;
        public static int tt_appdownloader_label_reserve_wifi = 2131558459;
        public static int tt_appdownloader_notification_download = 2131558460;
        public static int tt_appdownloader_notification_download_complete_open = 2131558461;
        public static int tt_appdownloader_notification_download_complete_with_install = 2131558462;
        public static int tt_appdownloader_notification_download_complete_without_install = 2131558463;
        public static int tt_appdownloader_notification_download_continue = 2131558464;
        public static int tt_appdownloader_notification_download_delete = 2131558465;
        public static int tt_appdownloader_notification_download_failed = 2131558466;
        public static int tt_appdownloader_notification_download_install = 2131558467;
        public static int tt_appdownloader_notification_download_open = 2131558468;
        public static int tt_appdownloader_notification_download_pause = 2131558469;
        public static int tt_appdownloader_notification_download_restart = 2131558470;
        public static int tt_appdownloader_notification_download_resume = 2131558471;
        public static int tt_appdownloader_notification_download_space_failed = 2131558472;
        public static int tt_appdownloader_notification_download_waiting_net = 2131558473;
        public static int tt_appdownloader_notification_download_waiting_wifi = 2131558474;
        public static int tt_appdownloader_notification_downloading = 2131558475;
        public static int tt_appdownloader_notification_install_finished_open = 2131558476;
        public static int tt_appdownloader_notification_insufficient_space_error = 2131558477;
        public static int tt_appdownloader_notification_need_wifi_for_size = 2131558478;
        public static int tt_appdownloader_notification_no_internet_error = 2131558479;
        public static int tt_appdownloader_notification_no_wifi_and_in_net = 2131558480;
        public static int tt_appdownloader_notification_paused_in_background = 2131558481;
        public static int tt_appdownloader_notification_pausing = 2131558482;
        public static int tt_appdownloader_notification_prepare = 2131558483;
        public static int tt_appdownloader_notification_request_btn_no = 2131558484;
        public static int tt_appdownloader_notification_request_btn_yes = 2131558485;
        public static int tt_appdownloader_notification_request_message = 2131558486;
        public static int tt_appdownloader_notification_request_title = 2131558487;
        public static int tt_appdownloader_notification_waiting_download_complete_handler = 2131558488;
        public static int tt_appdownloader_resume_in_wifi = 2131558489;
        public static int tt_appdownloader_tip = 2131558490;
        public static int tt_appdownloader_wifi_recommended_body = 2131558491;
        public static int tt_appdownloader_wifi_recommended_title = 2131558492;
        public static int tt_appdownloader_wifi_required_body = 2131558493;
        public static int tt_appdownloader_wifi_required_title = 2131558494;
        public static int wx_app_id = 2131558495;
        public static int wx_secret = 2131558496;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int dialogStyle = 2131624287;
        public static int dialogWindowAnim = 2131624288;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131755008;

        private xml() {
        }
    }
}
