package io.github.quararia.strikers;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int accent = 2130771968;
        public static int ink = 2130771969;
        public static int ink_dim = 2130771970;
        public static int launcher_filled_bg = 2130771971;
        public static int launcher_filled_ripple = 2130771972;
        public static int launcher_filled_text = 2130771973;
        public static int launcher_on_primary = 2130771974;
        public static int launcher_on_secondary_container = 2130771975;
        public static int launcher_on_surface = 2130771976;
        public static int launcher_on_surface_variant = 2130771977;
        public static int launcher_primary = 2130771978;
        public static int launcher_secondary_container = 2130771979;
        public static int launcher_surface = 2130771980;
        public static int launcher_tonal_bg = 2130771981;
        public static int launcher_tonal_ripple = 2130771982;
        public static int launcher_tonal_text = 2130771983;
        public static int pitch = 2130771984;
    }

    public static final class drawable {
        private drawable() {}
        public static int launcher_button_filled = 2130837504;
        public static int launcher_button_tonal = 2130837505;
    }

    public static final class font {
        private font() {}
        public static int barlow_condensed_bold_italic = 2130903040;
        public static int barlow_condensed_extrabold_italic = 2130903041;
    }

    public static final class id {
        private id() {}
        public static int choose_disc = 2130968576;
        public static int disc_name = 2130968577;
        public static int forget_disc = 2130968578;
        public static int play = 2130968579;
        public static int settings = 2130968580;
    }

    public static final class layout {
        private layout() {}
        public static int setup = 2131034112;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131099648;
        public static int ic_launcher_foreground = 2131099649;
        public static int ic_launcher_round = 2131099650;
    }

    public static final class string {
        private string() {}
        public static int about_note = 2131165184;
        public static int aniso = 2131165185;
        public static int aniso_help = 2131165186;
        public static int app_name = 2131165187;
        public static int aspect = 2131165188;
        public static int aspect_help = 2131165189;
        public static int auto_launch = 2131165190;
        public static int auto_launch_help = 2131165191;
        public static int controller_bindings = 2131165192;
        public static int controller_bindings_help = 2131165193;
        public static int controller_deadzone = 2131165194;
        public static int controller_default = 2131165195;
        public static int controller_rumble = 2131165196;
        public static int controller_rumble_strength = 2131165197;
        public static int controller_swap_sticks = 2131165198;
        public static int controller_swapped = 2131165199;
        public static int controls_note = 2131165200;
        public static int deadzone = 2131165201;
        public static int deadzone_help = 2131165202;
        public static int disc_format_unsupported = 2131165203;
        public static int disc_image = 2131165204;
        public static int disc_open_failed = 2131165205;
        public static int disc_requires_seek = 2131165206;
        public static int done = 2131165207;
        public static int downloading = 2131165208;
        public static int dpad = 2131165209;
        public static int driver_failed = 2131165210;
        public static int driver_installed = 2131165211;
        public static int driver_removed = 2131165212;
        public static int driver_system = 2131165213;
        public static int driver_system_sub = 2131165214;
        public static int drivers_download_note = 2131165215;
        public static int drivers_intro = 2131165216;
        public static int drivers_restart_note = 2131165217;
        public static int drv_a8xx_desc = 2131165218;
        public static int drv_general_desc = 2131165219;
        public static int drv_qualcomm_desc = 2131165220;
        public static int forget_disc = 2131165221;
        public static int fps_follow_display = 2131165222;
        public static int fps_help = 2131165223;
        public static int fps_limit = 2131165224;
        public static int fps_unlimited = 2131165225;
        public static int game_folder = 2131165226;
        public static int game_language = 2131165227;
        public static int game_language_disc = 2131165228;
        public static int game_note = 2131165229;
        public static int haze_diagnostic = 2131165230;
        public static int haze_strong = 2131165231;
        public static int haze_subtle = 2131165232;
        public static int hud = 2131165233;
        public static int hud_frame = 2131165234;
        public static int hud_help = 2131165235;
        public static int import_zip = 2131165236;
        public static int import_zip_sub = 2131165237;
        public static int ini_write_failed = 2131165238;
        public static int installing = 2131165239;
        public static int item_selected = 2131165240;
        public static int language = 2131165241;
        public static int language_system = 2131165242;
        public static int msaa = 2131165243;
        public static int no_disc_selected = 2131165244;
        public static int no_file_picker = 2131165245;
        public static int no_logs = 2131165246;
        public static int off = 2131165247;
        public static int opacity = 2131165248;
        public static int performance_balanced = 2131165249;
        public static int performance_battery = 2131165250;
        public static int performance_high_refresh = 2131165251;
        public static int performance_presets = 2131165252;
        public static int performance_presets_help = 2131165253;
        public static int play = 2131165254;
        public static int remove_item = 2131165255;
        public static int res_follow = 2131165256;
        public static int res_help = 2131165257;
        public static int res_internal = 2131165258;
        public static int res_original = 2131165259;
        public static int right_stick = 2131165260;
        public static int sec_about = 2131165261;
        public static int sec_add = 2131165262;
        public static int sec_controls = 2131165263;
        public static int sec_game = 2131165264;
        public static int sec_inuse = 2131165265;
        public static int sec_video = 2131165266;
        public static int selected_item = 2131165267;
        public static int setting_value = 2131165268;
        public static int settings = 2131165269;
        public static int settings_shortcut = 2131165270;
        public static int setup_title = 2131165271;
        public static int share_logs = 2131165272;
        public static int share_logs_help = 2131165273;
        public static int share_room_address = 2131165274;
        public static int size = 2131165275;
        public static int stadium_haze = 2131165276;
        public static int texture_import = 2131165277;
        public static int texture_import_failed = 2131165278;
        public static int texture_import_hint = 2131165279;
        public static int texture_packs = 2131165280;
        public static int texture_packs_all = 2131165281;
        public static int texture_packs_summary = 2131165282;
        public static int texture_remove_failed = 2131165283;
        public static int touch_action_labels = 2131165284;
        public static int touch_action_labels_help = 2131165285;
        public static int touch_aim = 2131165286;
        public static int touch_compact = 2131165287;
        public static int touch_deke = 2131165288;
        public static int touch_done = 2131165289;
        public static int touch_edit_hint = 2131165290;
        public static int touch_edit_positions = 2131165291;
        public static int touch_edit_positions_help = 2131165292;
        public static int touch_edit_title = 2131165293;
        public static int touch_face_buttons = 2131165294;
        public static int touch_haptics = 2131165295;
        public static int touch_haptics_help = 2131165296;
        public static int touch_hidden = 2131165297;
        public static int touch_hidden_none = 2131165298;
        public static int touch_hidden_title = 2131165299;
        public static int touch_hide = 2131165300;
        public static int touch_hit = 2131165301;
        public static int touch_item = 2131165302;
        public static int touch_layout = 2131165303;
        public static int touch_next = 2131165304;
        public static int touch_pass = 2131165305;
        public static int touch_reset = 2131165306;
        public static int touch_reset_all = 2131165307;
        public static int touch_rotate = 2131165308;
        public static int touch_shoot = 2131165309;
        public static int touch_show = 2131165310;
        public static int touch_size = 2131165311;
        public static int touch_standard = 2131165312;
        public static int touch_stick = 2131165313;
        public static int touch_switch = 2131165314;
        public static int touch_tablet = 2131165315;
        public static int touch_tackle = 2131165316;
        public static int touch_turbo = 2131165317;
        public static int unlock_all = 2131165318;
        public static int unlock_all_help = 2131165319;
        public static int update_available = 2131165320;
        public static int update_check = 2131165321;
        public static int update_check_help = 2131165322;
        public static int update_download = 2131165323;
        public static int update_later = 2131165324;
        public static int update_message = 2131165325;
        public static int update_skip = 2131165326;
        public static int use_item = 2131165327;
        public static int video_driver = 2131165328;
        public static int video_note = 2131165329;
        public static int vsync = 2131165330;
        public static int vsync_help = 2131165331;
        public static int widen = 2131165332;
        public static int widen_fit = 2131165333;
        public static int widen_help = 2131165334;
        public static int widen_stretch = 2131165335;
    }

    public static final class style {
        private style() {}
        public static int Theme_Strikers = 2131230720;
        public static int Theme_Strikers_Settings = 2131230721;
        public static int Theme_Strikers_SettingsPopup = 2131230722;
        public static int Theme_Strikers_Setup = 2131230723;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131296256;
        public static int data_extraction_rules = 2131296257;
    }
}
