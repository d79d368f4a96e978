package com.google.android.gms.ads;

public final class R {
    public static final class styleable {
        public static final int[] AdsAttrs = new int[]{2130771999, 2130772000, 2130772001};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = new int[]{2130772024, 2130772025, 2130772026};
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = new int[]{2130772047, 2130772048, 2130772049};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }

    public static final class id {
        public static final int adjust_height = 2131492891;
        public static final int adjust_width = 2131492892;
        public static final int auto = 2131492901;
        public static final int dark = 2131492902;
        public static final int icon_only = 2131492898;
        public static final int light = 2131492903;
        public static final int none = 2131492878;
        public static final int normal = 2131492874;
        public static final int standard = 2131492899;
        public static final int wide = 2131492900;
        public static final int wrap_content = 2131492904;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131361796;
    }

    public static final class raw {
    }

    public static final class string {
        public static final int accept = 2131099717;
        public static final int auth_google_play_services_client_facebook_display_name = 2131099725;
        public static final int auth_google_play_services_client_google_display_name = 2131099726;
        public static final int common_android_wear_notification_needs_update_text = 2131099683;
        public static final int common_android_wear_update_text = 2131099684;
        public static final int common_android_wear_update_title = 2131099685;
        public static final int common_google_play_services_api_unavailable_text = 2131099686;
        public static final int common_google_play_services_enable_button = 2131099687;
        public static final int common_google_play_services_enable_text = 2131099688;
        public static final int common_google_play_services_enable_title = 2131099689;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131099690;
        public static final int common_google_play_services_install_button = 2131099691;
        public static final int common_google_play_services_install_text_phone = 2131099692;
        public static final int common_google_play_services_install_text_tablet = 2131099693;
        public static final int common_google_play_services_install_title = 2131099694;
        public static final int common_google_play_services_invalid_account_text = 2131099695;
        public static final int common_google_play_services_invalid_account_title = 2131099696;
        public static final int common_google_play_services_needs_enabling_title = 2131099697;
        public static final int common_google_play_services_network_error_text = 2131099698;
        public static final int common_google_play_services_network_error_title = 2131099699;
        public static final int common_google_play_services_notification_needs_update_title = 2131099700;
        public static final int common_google_play_services_notification_ticker = 2131099701;
        public static final int common_google_play_services_sign_in_failed_text = 2131099702;
        public static final int common_google_play_services_sign_in_failed_title = 2131099703;
        public static final int common_google_play_services_unknown_issue = 2131099704;
        public static final int common_google_play_services_unsupported_text = 2131099705;
        public static final int common_google_play_services_unsupported_title = 2131099706;
        public static final int common_google_play_services_update_button = 2131099707;
        public static final int common_google_play_services_update_text = 2131099708;
        public static final int common_google_play_services_update_title = 2131099709;
        public static final int common_google_play_services_updating_text = 2131099710;
        public static final int common_google_play_services_updating_title = 2131099711;
        public static final int common_open_on_phone = 2131099712;
        public static final int common_signin_button_text = 2131099713;
        public static final int common_signin_button_text_long = 2131099714;
        public static final int create_calendar_message = 2131099734;
        public static final int create_calendar_title = 2131099735;
        public static final int decline = 2131099739;
        public static final int store_picture_message = 2131099768;
        public static final int store_picture_title = 2131099769;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131296509;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837596;
        public static final int common_google_signin_btn_icon_dark = 2130837597;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837598;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837599;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837600;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837601;
        public static final int common_google_signin_btn_icon_light = 2130837602;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837603;
        public static final int common_google_signin_btn_icon_light_focused = 2130837604;
        public static final int common_google_signin_btn_icon_light_normal = 2130837605;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837606;
        public static final int common_google_signin_btn_text_dark = 2130837607;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837608;
        public static final int common_google_signin_btn_text_dark_focused = 2130837609;
        public static final int common_google_signin_btn_text_dark_normal = 2130837610;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837611;
        public static final int common_google_signin_btn_text_light = 2130837612;
        public static final int common_google_signin_btn_text_light_disabled = 2130837613;
        public static final int common_google_signin_btn_text_light_focused = 2130837614;
        public static final int common_google_signin_btn_text_light_normal = 2130837615;
        public static final int common_google_signin_btn_text_light_pressed = 2130837616;
        public static final int common_ic_googleplayservices = 2130837617;
        public static final int common_plus_signin_btn_icon_dark = 2130837618;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837619;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130837620;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130837621;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837622;
        public static final int common_plus_signin_btn_icon_light = 2130837623;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130837624;
        public static final int common_plus_signin_btn_icon_light_focused = 2130837625;
        public static final int common_plus_signin_btn_icon_light_normal = 2130837626;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130837627;
        public static final int common_plus_signin_btn_text_dark = 2130837628;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837629;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837630;
        public static final int common_plus_signin_btn_text_dark_normal = 2130837631;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837632;
        public static final int common_plus_signin_btn_text_light = 2130837633;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837634;
        public static final int common_plus_signin_btn_text_light_focused = 2130837635;
        public static final int common_plus_signin_btn_text_light_normal = 2130837636;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837637;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131427360;
        public static final int common_google_signin_btn_text_dark = 2131427427;
        public static final int common_google_signin_btn_text_dark_default = 2131427361;
        public static final int common_google_signin_btn_text_dark_disabled = 2131427362;
        public static final int common_google_signin_btn_text_dark_focused = 2131427363;
        public static final int common_google_signin_btn_text_dark_pressed = 2131427364;
        public static final int common_google_signin_btn_text_light = 2131427428;
        public static final int common_google_signin_btn_text_light_default = 2131427365;
        public static final int common_google_signin_btn_text_light_disabled = 2131427366;
        public static final int common_google_signin_btn_text_light_focused = 2131427367;
        public static final int common_google_signin_btn_text_light_pressed = 2131427368;
        public static final int common_plus_signin_btn_text_dark = 2131427429;
        public static final int common_plus_signin_btn_text_dark_default = 2131427369;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131427370;
        public static final int common_plus_signin_btn_text_dark_focused = 2131427371;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131427372;
        public static final int common_plus_signin_btn_text_light = 2131427430;
        public static final int common_plus_signin_btn_text_light_default = 2131427373;
        public static final int common_plus_signin_btn_text_light_disabled = 2131427374;
        public static final int common_plus_signin_btn_text_light_focused = 2131427375;
        public static final int common_plus_signin_btn_text_light_pressed = 2131427376;
    }

    public static final class attr {
        public static final int adSize = 2130771999;
        public static final int adSizes = 2130772000;
        public static final int adUnitId = 2130772001;
        public static final int buttonSize = 2130772047;
        public static final int circleCrop = 2130772026;
        public static final int colorScheme = 2130772048;
        public static final int imageAspectRatio = 2130772025;
        public static final int imageAspectRatioAdjust = 2130772024;
        public static final int scopeUris = 2130772049;
    }
}
