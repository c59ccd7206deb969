package eu.jaldeza.security.owner;

/** Owner app resources. */
public final class R {
    private R() { }

    public static final class color {
        public static int valve_accent = 2131034896;
        public static int valve_accent_dark = 2131034897;
        public static int valve_accent_text = 2131034898;
        public static int valve_graphite = 2131034904;
        public static int valve_background = 2131034900;
        public static int valve_surface = 2131034908;
        public static int valve_surface_soft = 2131034909;
        public static int valve_alert_surface = 2131034899;
        public static int valve_border = 2131034901;
        public static int valve_text_primary = 2131034910;
        public static int valve_text_secondary = 2131034911;
        public static int valve_text_tertiary = 2131034912;
        public static int valve_overlay_light = 2131034906;
        public static int valve_overlay_dark = 2131034905;
        public static int valve_success = 2131034907;
        public static int valve_warning = 2131034913;
        public static int valve_destructive = 2131034902;
        public static int valve_error = 2131034903;
        private color() { }
    }

    public static final class dimen {
        public static int spacing_xxxl = 2131100461;
        public static int spacing_xxl = 2131100460;
        public static int spacing_xl = 2131100458;
        public static int spacing_lg = 2131100455;
        public static int spacing_md = 2131100456;
        public static int spacing_sm = 2131100457;
        public static int spacing_xs = 2131100459;
        public static int stroke_thin = 2131100463;
        public static int stroke_medium = 2131100462;
        public static int corner_xl = 2131099747;
        public static int corner_lg = 2131099744;
        public static int corner_md = 2131099745;
        public static int corner_sm = 2131099746;
        public static int icon_xl = 2131099812;
        public static int icon_lg = 2131099809;
        public static int icon_md = 2131099810;
        public static int icon_sm = 2131099811;
        public static int button_height_sm = 2131099731;
        public static int button_height = 2131099730;
        public static int input_height = 2131099813;
        public static int card_elevation = 2131099732;
        private dimen() { }
    }

    public static final class drawable {
        public static int ic_activity_24 = 2131165339;
        public static int ic_arrow_back_24 = 2131165340;
        public static int ic_bluetooth_24 = 2131165342;
        public static int ic_camera_24 = 2131165349;
        public static int ic_camera_grid_24 = 2131165350;
        public static int ic_camera_list_24 = 2131165351;
        public static int ic_error_24 = 2131165354;
        public static int ic_home_24 = 2131165355;
        public static int ic_info_24 = 2131165356;
        public static int ic_lock_24 = 2131165358;
        public static int ic_mic_24 = 2131165362;
        public static int ic_settings_24 = 2131165368;
        public static int ic_shield_24 = 2131165369;
        public static int ic_shield_alert_24 = 2131165370;
        public static int ic_shield_check_24 = 2131165371;
        public static int ic_stop_24 = 2131165372;
        public static int ic_valve = 2131165373;
        public static int ic_video_24 = 2131165374;
        private drawable() { }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int gcm_defaultSenderId = 2131689553;
        public static int google_api_key = 2131689554;
        public static int google_app_id = 2131689555;
        public static int google_crash_reporting_api_key = 2131689556;
        public static int google_storage_bucket = 2131689557;
        public static int project_id = 2131689666;
        public static int empty_state_no_sensors_title = 2131689542;
        public static int empty_state_no_sensors_message = 2131689541;
        public static int empty_state_no_connection_title = 2131689538;
        public static int empty_state_no_connection_message = 2131689537;
        public static int empty_state_no_events_title = 2131689540;
        public static int empty_state_no_events_message = 2131689539;
        public static int error_state_load_failed_title = 2131689546;
        public static int error_state_load_failed_message = 2131689545;
        public static int error_state_permission_required_title = 2131689548;
        public static int error_state_permission_required_message = 2131689547;
        public static int status_protected = 2131689679;
        public static int status_learning = 2131689675;
        public static int status_needs_attention = 2131689676;
        public static int status_offline = 2131689677;
        public static int status_connecting = 2131689674;
        public static int status_paused = 2131689678;
        private string() { }
    }

    public static final class style {
        public static int Theme_ValveOwner = 2131755646;
        public static int TextAppearance_Valve_Display = 2131755531;
        public static int TextAppearance_Valve_Heading_Large = 2131755532;
        public static int TextAppearance_Valve_Heading_Medium = 2131755533;
        public static int TextAppearance_Valve_Heading_Small = 2131755534;
        public static int TextAppearance_Valve_Body_Large = 2131755528;
        public static int TextAppearance_Valve_Body_Medium = 2131755529;
        public static int TextAppearance_Valve_Body_Small = 2131755530;
        public static int TextAppearance_Valve_Label_Large = 2131755535;
        public static int TextAppearance_Valve_Label_Medium = 2131755536;
        public static int TextAppearance_Valve_Label_Small = 2131755537;
        public static int Widget_Valve_Button = 2131756145;
        public static int Widget_Valve_Button_Primary = 2131756146;
        public static int Widget_Valve_Button_Secondary = 2131756147;
        public static int Widget_Valve_Button_Text = 2131756148;
        public static int Widget_Valve_CardView = 2131756149;
        private style() { }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886082;
        private xml() { }
    }
}
