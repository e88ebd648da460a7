package com.fm.manjie;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorPrimary = 2131099697;
        public static int colorPrimaryDark = 2131099698;
        public static int iconBackground = 2131099760;
        public static int navigationBarColor = 2131100415;
        public static int splashscreen_background = 2131100433;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230950;
        public static int ic_media_notification = 2131230954;
        public static int node_modules_exporouter_assets_arrow_down = 2131231024;
        public static int node_modules_exporouter_assets_error = 2131231025;
        public static int node_modules_exporouter_assets_file = 2131231026;
        public static int node_modules_exporouter_assets_forward = 2131231027;
        public static int node_modules_exporouter_assets_pkg = 2131231028;
        public static int node_modules_exporouter_assets_sitemap = 2131231029;
        public static int node_modules_exporouter_assets_unmatched = 2131231030;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231031;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231032;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231033;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231034;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231035;
        public static int resource_img_1st = 2131231052;
        public static int resource_img_2ed = 2131231053;
        public static int resource_img_3rd = 2131231054;
        public static int resource_img_adclose = 2131231055;
        public static int resource_img_add = 2131231056;
        public static int resource_img_apply = 2131231057;
        public static int resource_img_ask = 2131231058;
        public static int resource_img_check = 2131231059;
        public static int resource_img_closeeye = 2131231060;
        public static int resource_img_codelogin = 2131231061;
        public static int resource_img_codeloginac = 2131231062;
        public static int resource_img_collect = 2131231063;
        public static int resource_img_collected = 2131231064;
        public static int resource_img_collectrecord = 2131231065;
        public static int resource_img_comment = 2131231066;
        public static int resource_img_del = 2131231067;
        public static int resource_img_detailplay = 2131231068;
        public static int resource_img_direction = 2131231069;
        public static int resource_img_fire = 2131231070;
        public static int resource_img_free = 2131231071;
        public static int resource_img_graydown = 2131231072;
        public static int resource_img_greenclose = 2131231073;
        public static int resource_img_greendown = 2131231074;
        public static int resource_img_homebac = 2131231075;
        public static int resource_img_inputclose = 2131231076;
        public static int resource_img_itemplay = 2131231077;
        public static int resource_img_like = 2131231078;
        public static int resource_img_list = 2131231079;
        public static int resource_img_listening = 2131231080;
        public static int resource_img_notebac = 2131231081;
        public static int resource_img_notice = 2131231082;
        public static int resource_img_openeye = 2131231083;
        public static int resource_img_passlogin = 2131231084;
        public static int resource_img_passloginac = 2131231085;
        public static int resource_img_qrbac = 2131231086;
        public static int resource_img_qrclose = 2131231087;
        public static int resource_img_rebackicon = 2131231088;
        public static int resource_img_right = 2131231089;
        public static int resource_img_search = 2131231090;
        public static int resource_img_share = 2131231091;
        public static int resource_img_svip = 2131231092;
        public static int resource_img_titlebac = 2131231093;
        public static int resource_img_uncheck = 2131231094;
        public static int resource_img_unlike = 2131231095;
        public static int resource_img_vip = 2131231096;
        public static int resource_img_viplinebac = 2131231097;
        public static int resource_logo = 2131231098;
        public static int resource_mine_activity = 2131231099;
        public static int resource_mine_allclean = 2131231100;
        public static int resource_mine_camera = 2131231101;
        public static int resource_mine_check = 2131231102;
        public static int resource_mine_coupon = 2131231103;
        public static int resource_mine_defaultavatar = 2131231104;
        public static int resource_mine_fly = 2131231105;
        public static int resource_mine_game = 2131231106;
        public static int resource_mine_group = 2131231107;
        public static int resource_mine_msg = 2131231108;
        public static int resource_mine_msg1 = 2131231109;
        public static int resource_mine_msg2 = 2131231110;
        public static int resource_mine_msg3 = 2131231111;
        public static int resource_mine_peos = 2131231112;
        public static int resource_mine_probac = 2131231113;
        public static int resource_mine_rebackicon = 2131231114;
        public static int resource_mine_record = 2131231115;
        public static int resource_mine_service = 2131231116;
        public static int resource_mine_setting = 2131231117;
        public static int resource_mine_supply = 2131231118;
        public static int resource_mine_svip = 2131231119;
        public static int resource_mine_svipac = 2131231120;
        public static int resource_mine_svipimg = 2131231121;
        public static int resource_mine_svippass = 2131231122;
        public static int resource_mine_uncheck = 2131231123;
        public static int resource_mine_versionbac = 2131231124;
        public static int resource_mine_vip = 2131231125;
        public static int resource_mine_vipac = 2131231126;
        public static int resource_mine_vipdays = 2131231127;
        public static int resource_mine_vipimg = 2131231128;
        public static int resource_mine_vippass = 2131231129;
        public static int resource_nodata = 2131231130;
        public static int resource_play_bclose = 2131231131;
        public static int resource_play_bopen = 2131231132;
        public static int resource_play_checkblack = 2131231133;
        public static int resource_play_checkwhite = 2131231134;
        public static int resource_play_clock = 2131231135;
        public static int resource_play_collect = 2131231136;
        public static int resource_play_collected = 2131231137;
        public static int resource_play_cover = 2131231138;
        public static int resource_play_feedback = 2131231139;
        public static int resource_play_fifteenleft = 2131231140;
        public static int resource_play_fifteenright = 2131231141;
        public static int resource_play_left = 2131231142;
        public static int resource_play_leftdisable = 2131231143;
        public static int resource_play_like = 2131231144;
        public static int resource_play_list = 2131231145;
        public static int resource_play_novelcoment = 2131231146;
        public static int resource_play_novellist = 2131231147;
        public static int resource_play_novelsetting = 2131231148;
        public static int resource_play_pencil = 2131231149;
        public static int resource_play_play = 2131231150;
        public static int resource_play_right = 2131231151;
        public static int resource_play_rightdisable = 2131231152;
        public static int resource_play_sendsetting = 2131231153;
        public static int resource_play_stop = 2131231154;
        public static int resource_play_unlike = 2131231155;
        public static int resource_tabbar_category = 2131231156;
        public static int resource_tabbar_categoryac = 2131231157;
        public static int resource_tabbar_home = 2131231158;
        public static int resource_tabbar_homeac = 2131231159;
        public static int resource_tabbar_listen = 2131231160;
        public static int resource_tabbar_listenac = 2131231161;
        public static int resource_tabbar_mine = 2131231162;
        public static int resource_tabbar_mineac = 2131231163;
        public static int resource_tabbar_music = 2131231164;
        public static int resource_tabbar_tabbarmusic = 2131231165;
        public static int resource_tabbar_tabbarplay = 2131231166;
        public static int resource_video_close = 2131231167;
        public static int resource_video_fullscreen = 2131231168;
        public static int resource_video_next = 2131231169;
        public static int resource_video_open = 2131231170;
        public static int resource_video_playing = 2131231171;
        public static int resource_video_videoplay = 2131231172;
        public static int resource_video_videostop = 2131231173;
        public static int resource_video_voice = 2131231174;
        public static int rn_edit_text_material = 2131231176;
        public static int splashscreen_logo = 2131231178;

        private drawable() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131427397;

        private integer() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_round = 2131755010;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int keep = 2131886080;
        public static int resource_maokenassortedsanslite = 2131886081;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131951645;
        public static int expo_splash_screen_resize_mode = 2131951755;
        public static int expo_splash_screen_status_bar_translucent = 2131951756;
        public static int react_native_dev_server_ip = 2131951886;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2132017165;
        public static int Theme_App_SplashScreen = 2132017730;

        private style() {
        }
    }
}
