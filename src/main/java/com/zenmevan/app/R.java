package com.zenmevan.app;

public final class R {

    public static final class color {
        public static int activityBackground = 2131099675;
        public static int colorPrimary = 2131099703;
        public static int iconBackground = 2131099775;
        public static int splashscreen_background = 2131100618;

        private color() {
        }
    }

    public static final class drawable {
        public static int assets_images_accesscodehero = 2131230839;
        public static int assets_tokenlogos_aave = 2131230840;
        public static int assets_tokenlogos_bnb = 2131230841;
        public static int assets_tokenlogos_btc = 2131230842;
        public static int assets_tokenlogos_eth = 2131230843;
        public static int assets_tokenlogos_eurc = 2131230844;
        public static int assets_tokenlogos_gold = 2131230845;
        public static int assets_tokenlogos_hype = 2131230846;
        public static int assets_tokenlogos_jup = 2131230847;
        public static int assets_tokenlogos_near = 2131230848;
        public static int assets_tokenlogos_silver = 2131230849;
        public static int assets_tokenlogos_skr = 2131230850;
        public static int assets_tokenlogos_sol = 2131230851;
        public static int assets_tokenlogos_sui = 2131230852;
        public static int assets_tokenlogos_tao = 2131230853;
        public static int assets_tokenlogos_trx = 2131230854;
        public static int assets_tokenlogos_uni = 2131230855;
        public static int assets_tokenlogos_usdc = 2131230856;
        public static int assets_tokenlogos_xrp = 2131230857;
        public static int assets_tokenlogos_zec = 2131230858;
        public static int ic_launcher_background = 2131230996;
        public static int node_modules_exporouter_assets_arrow_down = 2131231150;
        public static int node_modules_exporouter_assets_arrow_right = 2131231151;
        public static int node_modules_exporouter_assets_checkmark = 2131231152;
        public static int node_modules_exporouter_assets_error = 2131231153;
        public static int node_modules_exporouter_assets_file = 2131231154;
        public static int node_modules_exporouter_assets_forward = 2131231155;
        public static int node_modules_exporouter_assets_pkg = 2131231156;
        public static int node_modules_exporouter_assets_reactnavigation_elements_backicon = 2131231157;
        public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 2131231158;
        public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon = 2131231159;
        public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon = 2131231160;
        public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon = 2131231161;
        public static int node_modules_exporouter_assets_sitemap = 2131231162;
        public static int node_modules_exporouter_assets_unmatched = 2131231163;
        public static int rn_edit_text_material = 2131231181;
        public static int splashscreen_logo = 2131231193;

        private drawable() {
        }
    }

    public static final class font {
        public static int inter_bold = 2131296256;
        public static int inter_medium = 2131296257;
        public static int inter_regular = 2131296258;
        public static int inter_semi_bold = 2131296259;
        public static int xml_inter = 2131296261;

        private font() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131427402;

        private integer() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_monochrome = 2131755010;
        public static int ic_launcher_round = 2131755011;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int assets_video_cardtopuphint = 2131886080;
        public static int assets_video_onboardinghero = 2131886081;
        public static int keep = 2131886082;
        public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131886083;
        public static int node_modules_tamagui_fontinter_otf_interbold = 2131886084;
        public static int node_modules_tamagui_fontinter_otf_intermedium = 2131886085;
        public static int node_modules_tamagui_fontinter_otf_interregular = 2131886086;
        public static int node_modules_tamagui_fontinter_otf_intersemibold = 2131886087;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131951651;
        public static int expo_splash_screen_resize_mode = 2131951808;
        public static int expo_system_ui_user_interface_style = 2131951809;
        public static int react_native_dev_server_ip = 2131952046;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2132017165;
        public static int Theme_App_SplashScreen = 2132017803;

        private style() {
        }
    }

    public static final class xml {
        public static int no_backup_rules = 2132148234;

        private xml() {
        }
    }

    private R() {
    }
}
