package com.pelvora.Flick;

public final class R {
    public static final class attr {
        public static final int buttonSize = 0x7f010000;
        public static final int circleCrop = 0x7f010001;
        public static final int colorScheme = 0x7f010002;
        public static final int imageAspectRatio = 0x7f010003;
        public static final int imageAspectRatioAdjust = 0x7f010004;
        public static final int scopeUris = 0x7f010005;
    }
    public static final class bool {
        public static final int ga_autoActivityTracking = 0x7f020000;
        public static final int ga_reportUncaughtExceptions = 0x7f020001;
    }
    public static final class color {
        public static final int common_google_signin_btn_text_dark = 0x7f030000;
        public static final int common_google_signin_btn_text_dark_default = 0x7f030001;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f030002;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f030003;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f030004;
        public static final int common_google_signin_btn_text_light = 0x7f030005;
        public static final int common_google_signin_btn_text_light_default = 0x7f030006;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f030007;
        public static final int common_google_signin_btn_text_light_focused = 0x7f030008;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f030009;
        public static final int common_google_signin_btn_tint = 0x7f03000a;
    }
    public static final class drawable {
        public static final int archive_document = 0x7f040000;
        public static final int audio_document = 0x7f040001;
        public static final int autodestruct_background = 0x7f040002;
        public static final int background = 0x7f040003;
        public static final int common_full_open_on_phone = 0x7f040004;
        public static final int common_google_signin_btn_icon_dark = 0x7f040005;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f040006;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f040007;
        public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f040008;
        public static final int common_google_signin_btn_icon_disabled = 0x7f040009;
        public static final int common_google_signin_btn_icon_light = 0x7f04000a;
        public static final int common_google_signin_btn_icon_light_focused = 0x7f04000b;
        public static final int common_google_signin_btn_icon_light_normal = 0x7f04000c;
        public static final int common_google_signin_btn_icon_light_normal_background = 0x7f04000d;
        public static final int common_google_signin_btn_text_dark = 0x7f04000e;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f04000f;
        public static final int common_google_signin_btn_text_dark_normal = 0x7f040010;
        public static final int common_google_signin_btn_text_dark_normal_background = 0x7f040011;
        public static final int common_google_signin_btn_text_disabled = 0x7f040012;
        public static final int common_google_signin_btn_text_light = 0x7f040013;
        public static final int common_google_signin_btn_text_light_focused = 0x7f040014;
        public static final int common_google_signin_btn_text_light_normal = 0x7f040015;
        public static final int common_google_signin_btn_text_light_normal_background = 0x7f040016;
        public static final int contact_noimage = 0x7f040017;
        public static final int device_laptop_active = 0x7f040018;
        public static final int device_phone_active = 0x7f040019;
        public static final int device_tablet_active = 0x7f04001a;
        public static final int flick_welcome = 0x7f04001b;
        public static final int generic_document = 0x7f04001c;
        public static final int googleg_disabled_color_18 = 0x7f04001d;
        public static final int googleg_standard_color_18 = 0x7f04001e;
        public static final int ic_flickr_button = 0x7f04001f;
        public static final int ic_flickr_icon = 0x7f040020;
        public static final int ic_launcher = 0x7f040021;
        public static final int ic_warning = 0x7f040022;
        public static final int icon_businesscard = 0x7f040023;
        public static final int icon_businesscard_small = 0x7f040024;
        public static final int icon_games = 0x7f040025;
        public static final int icon_games_small = 0x7f040026;
        public static final int icon_money = 0x7f040027;
        public static final int icon_money_small = 0x7f040028;
        public static final int icon_note = 0x7f040029;
        public static final int icon_note_small = 0x7f04002a;
        public static final int icon_picture = 0x7f04002b;
        public static final int icon_picture_active = 0x7f04002c;
        public static final int icon_picture_small = 0x7f04002d;
        public static final int icon_settings = 0x7f04002e;
        public static final int icon_settings_small = 0x7f04002f;
        public static final int image_border = 0x7f040030;
        public static final int image_document = 0x7f040031;
        public static final int keynote_document = 0x7f040032;
        public static final int logo_paypal = 0x7f040033;
        public static final int movie_document = 0x7f040034;
        public static final int numbers_document = 0x7f040035;
        public static final int pages_document = 0x7f040036;
        public static final int simpletableview_row_background = 0x7f040037;
        public static final int simpletableview_row_item_divider = 0x7f040038;
    }
    public static final class id {
        public static final int adjust_height = 0x7f050000;
        public static final int adjust_width = 0x7f050001;
        public static final int auto = 0x7f050002;
        public static final int dark = 0x7f050003;
        public static final int icon_only = 0x7f050004;
        public static final int light = 0x7f050005;
        public static final int menu_settings = 0x7f050006;
        public static final int none = 0x7f050007;
        public static final int standard = 0x7f050008;
        public static final int wide = 0x7f050009;
    }
    public static final class integer {
        public static final int google_play_services_version = 0x7f060000;
    }
    public static final class menu {
        public static final int activity_main = 0x7f070000;
    }
    public static final class string {
        public static final int app_name = 0x7f080000;
        public static final int com_pelvora_Flick_UI_AboutActivity = 0x7f080001;
        public static final int com_pelvora_Flick_UI_MainActivity = 0x7f080002;
        public static final int com_pelvora_Flick_UI_SettingsActivity = 0x7f080003;
        public static final int com_pelvora_Flick_UI_WelcomeActivity = 0x7f080004;
        public static final int common_google_play_services_enable_button = 0x7f080005;
        public static final int common_google_play_services_enable_text = 0x7f080006;
        public static final int common_google_play_services_enable_title = 0x7f080007;
        public static final int common_google_play_services_install_button = 0x7f080008;
        public static final int common_google_play_services_install_text = 0x7f080009;
        public static final int common_google_play_services_install_title = 0x7f08000a;
        public static final int common_google_play_services_notification_ticker = 0x7f08000b;
        public static final int common_google_play_services_unknown_issue = 0x7f08000c;
        public static final int common_google_play_services_unsupported_text = 0x7f08000d;
        public static final int common_google_play_services_update_button = 0x7f08000e;
        public static final int common_google_play_services_update_text = 0x7f08000f;
        public static final int common_google_play_services_update_title = 0x7f080010;
        public static final int common_google_play_services_updating_text = 0x7f080011;
        public static final int common_google_play_services_wear_update_text = 0x7f080012;
        public static final int common_open_on_phone = 0x7f080013;
        public static final int common_signin_button_text = 0x7f080014;
        public static final int common_signin_button_text_long = 0x7f080015;
        public static final int ga_trackingId = 0x7f080016;
        public static final int hello_world = 0x7f080017;
        public static final int menu_settings = 0x7f080018;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f090000;
        public static final int AppTheme = 0x7f090001;
    }
    public static final class styleable {
        public static final int[] LoadingImageView = { 0x7f010001, 0x7f010003, 0x7f010004 };
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] SignInButton = { 0x7f010000, 0x7f010002, 0x7f010005 };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
}
