package expo.modules.mitek;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int adjustToView = 2130968623;
        public static int adjustedViewMargin = 2130968624;
        public static int cornerRadius = 2130968959;
        public static int paddingHorizontal = 2130969586;
        public static int paddingVertical = 2130969593;
        public static int shadowColor = 2130969735;

        private attr() {
        }
    }

    public static final class color {
        public static int button_vdl3_primary_base = 2131099696;
        public static int color_background_overlay = 2131099710;
        public static int color_background_primary = 2131099711;
        public static int color_core_black = 2131099712;
        public static int color_core_white = 2131099713;
        public static int color_interactive_primary = 2131099714;
        public static int color_interactive_primary_disabled = 2131099715;
        public static int color_interactive_primary_hover = 2131099716;
        public static int color_interactive_primary_pressed = 2131099717;
        public static int color_text_inverse = 2131099718;
        public static int color_text_tertiary = 2131099719;
        public static int content_primary_inverse = 2131099765;
        public static int content_secondary = 2131099766;

        private color() {
        }
    }

    public static final class dimen {
        public static int content_margin_10dp = 2131165318;
        public static int content_margin_l = 2131165319;
        public static int content_margin_m = 2131165320;
        public static int content_margin_none = 2131165321;
        public static int content_margin_s = 2131165322;
        public static int content_margin_sm = 2131165323;
        public static int content_margin_xl = 2131165324;
        public static int content_margin_xlx = 2131165325;
        public static int content_margin_xm = 2131165326;
        public static int content_margin_xs = 2131165327;
        public static int content_margin_xxl = 2131165328;
        public static int content_margin_xxs = 2131165329;
        public static int content_margin_xxxl = 2131165330;
        public static int content_margin_xxxll = 2131165331;
        public static int content_margin_xxxs = 2131165332;
        public static int content_margin_xxxxl = 2131165333;
        public static int content_margin_xxxxs = 2131165334;
        public static int content_margin_xxxxss = 2131165335;
        public static int content_margin_xxxxxs = 2131165336;
        public static int content_margin_xxxxxxs = 2131165337;
        public static int content_padding_l = 2131165338;
        public static int content_padding_m = 2131165339;
        public static int content_padding_ms = 2131165340;
        public static int content_padding_none = 2131165341;
        public static int content_padding_s = 2131165342;
        public static int content_padding_ss = 2131165343;
        public static int content_padding_xl = 2131165344;
        public static int content_padding_xs = 2131165345;
        public static int content_padding_xss = 2131165346;
        public static int content_padding_xsss = 2131165347;
        public static int content_padding_xxl = 2131165348;
        public static int content_padding_xxxl = 2131165349;
        public static int content_padding_xxxxl = 2131165350;
        public static int corner_radius_4dp = 2131165352;
        public static int fab_padding = 2131165446;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int button_white = 2131231001;
        public static int ic_manual_capture_error = 2131231173;

        private drawable() {
        }
    }

    public static final class font {
        public static int neue_haas_grotesk_display_pro_medium_normal = 2131296264;
        public static int neue_haas_grotesk_display_pro_roman_normal = 2131296265;

        private font() {
        }
    }

    public static final class id {
        public static int detailed_failover_cancel_btn = 2131362135;
        public static int detailed_failover_continue_btn = 2131362136;
        public static int detailed_failover_retry_button = 2131362137;
        public static int layout_misnap_your_camera_overlay_ux2 = 2131362375;
        public static int misnap_balloon = 2131362429;
        public static int misnap_bottombar = 2131362432;
        public static int misnap_bug = 2131362433;
        public static int misnap_bug_background = 2131362434;
        public static int misnap_bug_text = 2131362435;
        public static int misnap_check_text_ux2 = 2131362436;
        public static int misnap_detailed_failover_reasons_header_ux2 = 2131362439;
        public static int misnap_detailed_failover_reasons_ux2 = 2131362440;
        public static int misnap_ghost_image = 2131362441;
        public static int misnap_ghost_text = 2131362442;
        public static int misnap_manual_mode_button = 2131362451;
        public static int misnap_overlay_capture_button = 2131362455;
        public static int misnap_overlay_gauge = 2131362456;
        public static int misnap_overlay_help_button = 2131362457;
        public static int misnap_overlay_mitek_logo = 2131362458;
        public static int misnap_overlay_test_text = 2131362459;
        public static int misnap_topbar = 2131362460;
        public static int misnap_video_help_message_1 = 2131362467;
        public static int misnap_video_help_message_2 = 2131362468;
        public static int misnap_video_help_message_3 = 2131362469;
        public static int misnap_vignette = 2131362470;
        public static int overlay_flash_toggle = 2131362550;
        public static int shade = 2131362666;
        public static int toolbar = 2131362784;
        public static int videoHelpScr = 2131362815;
        public static int video_help_continue_btn_ux2 = 2131362817;

        private id() {
        }
    }

    public static final class layout {
        public static int misnap_detailed_failover_ux2 = 2131558537;
        public static int misnap_video_help_tutorial_ux2 = 2131558541;
        public static int misnap_your_camera_overlay_ux2 = 2131558542;

        private layout() {
        }
    }

    public static final class string {
        public static int manual_capture = 2131951972;
        public static int try_again = 2131952780;
        public static int unable_to_detect = 2131952781;

        private string() {
        }
    }

    public static final class style {
        public static int typography_body_base = 2132018663;
        public static int typography_component_button_label = 2132018664;
        public static int typography_display_s = 2132018665;

        private style() {
        }
    }

    public static final class styleable {
        public static int CustomShadowView_adjustToView = 0;
        public static int CustomShadowView_adjustedViewMargin = 1;
        public static int CustomShadowView_cornerRadius = 2;
        public static int CustomShadowView_paddingHorizontal = 3;
        public static int CustomShadowView_paddingVertical = 4;
        public static int CustomShadowView_shadowColor = 5;
        public static int[] CustomShadowView = {2130968623, 2130968624, 2130968959, 2130969586, 2130969593, 2130969735};

        private styleable() {
        }
    }
}
