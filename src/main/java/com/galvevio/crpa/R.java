package com.galvevio.crpa;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int popup_fade_in = 2130772031;
        public static int popup_fade_out = 2130772032;

        private anim() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int colorAccent = 2131034158;
        public static int colorPrimary = 2131034159;
        public static int colorPrimaryDark = 2131034160;
        public static int colorTransparent = 2131034161;
        public static int transparent = 2131034943;
        public static int white = 2131034954;

        private color() {
        }
    }

    public static final class drawable {
        public static int icon = 2131165509;
        public static int push = 2131165620;
        public static int rounded_corners = 2131165621;
        public static int shape = 2131165622;
        public static int splash = 2131165638;

        private drawable() {
        }
    }

    public static final class id {
        public static int bar_tip = 2131230830;
        public static int bar_title = 2131230831;
        public static int ll_container = 2131231122;
        public static int mainActivity = 2131231129;
        public static int popup_back = 2131231265;
        public static int popup_content = 2131231266;
        public static int popup_icon = 2131231267;
        public static int popup_time = 2131231268;
        public static int popup_title = 2131231269;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427360;
        public static int snack_bar_layout = 2131427523;
        public static int top_popup_window = 2131427525;

        private layout() {
        }
    }

    public static final class string {
        public static int PermissionCameraDenialTips = 2131755008;
        public static int PermissionCameraText = 2131755009;
        public static int PermissionCameraTitle = 2131755010;
        public static int PermissionCommonText = 2131755011;
        public static int PermissionCommonTitle = 2131755012;
        public static int PermissionExternalDenialTips = 2131755013;
        public static int PermissionExternalText = 2131755014;
        public static int PermissionExternalTitle = 2131755015;
        public static int PermissionLocationDenialTips = 2131755016;
        public static int PermissionLocationText = 2131755017;
        public static int PermissionLocationTitle = 2131755018;
        public static int PermissionPhoneDenialTips = 2131755019;
        public static int PermissionPhoneText = 2131755020;
        public static int PermissionPhoneTitle = 2131755021;
        public static int PopupIcon = 2131755022;
        public static int PopupText = 2131755023;
        public static int PopupTime = 2131755024;
        public static int PopupTitle = 2131755025;
        public static int app_name = 2131755054;
        public static int dcloud_privacy_prompt_accept_button_text = 2131755308;
        public static int dcloud_privacy_prompt_message = 2131755310;
        public static int dcloud_privacy_prompt_refuse_button_text = 2131755311;
        public static int dcloud_privacy_prompt_title = 2131755312;
        public static int dcloud_second_privacy_prompt_accept_button_text = 2131755319;
        public static int dcloud_second_privacy_prompt_message = 2131755320;
        public static int dcloud_second_privacy_prompt_refuse_button_text = 2131755321;
        public static int dcloud_second_privacy_prompt_title = 2131755322;

        private string() {
        }
    }

    public static final class style {
        public static int AnimationPreview = 2131820557;
        public static int AppTheme = 2131820558;
        public static int SplashTheme = 2131820970;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131951618;

        private xml() {
        }
    }
}
