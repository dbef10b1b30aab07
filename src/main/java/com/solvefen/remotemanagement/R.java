package com.solvefen.remotemanagement;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f0503a4;
        public static int purple_500 = 0x7f0503a5;
        public static int purple_700 = 0x7f0503a6;
        public static int teal_200 = 0x7f0503b3;
        public static int teal_700 = 0x7f0503b4;
        public static int white = 0x7f0503b7;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_pref_button = 0x7f07007a;
        public static int divider_line = 0x7f070088;
        public static int ic_ads = 0x7f070089;
        public static int ic_contacts = 0x7f070094;
        public static int ic_dark = 0x7f070095;
        public static int ic_dev = 0x7f070096;
        public static int ic_launcher_background = 0x7f07009a;
        public static int ic_launcher_foreground = 0x7f07009b;
        public static int ic_magisk = 0x7f07009f;
        public static int ic_nav_3_button = 0x7f0700a5;
        public static int ic_phone = 0x7f0700a6;
        public static int ic_reboot = 0x7f0700a7;
        public static int ic_rocket = 0x7f0700a8;
        public static int ic_sleep = 0x7f0700aa;
        public static int ic_web = 0x7f0700ab;
    }

    public static final class id {
        private id() {}
        public static int status = 0x7f0801bd;
        public static int switchDark = 0x7f0801c3;
        public static int switchDev = 0x7f0801c4;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int pref_button_row = 0x7f0b006c;
        public static int pref_divider = 0x7f0b006d;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {
        private string() {}
        public static int advanced_reboot_title = 0x7f0f001b;
        public static int app_name = 0x7f0f001d;
        public static int cancel = 0x7f0f002b;
        public static int category_advanced = 0x7f0f002c;
        public static int dark_theme_system_wide = 0x7f0f0032;
        public static int developer = 0x7f0f0033;
        public static int developer_options = 0x7f0f0034;
        public static int pref_advanced_reboot = 0x7f0f00af;
        public static int pref_advanced_reboot_summary = 0x7f0f00b0;
        public static int pref_block_ads = 0x7f0f00b1;
        public static int pref_block_ads_summary = 0x7f0f00b2;
        public static int pref_dark = 0x7f0f00b3;
        public static int pref_dark_summary = 0x7f0f00b4;
        public static int pref_dev = 0x7f0f00b5;
        public static int pref_dev_summary = 0x7f0f00b6;
        public static int pref_double_tap_sleep = 0x7f0f00b7;
        public static int pref_double_tap_sleep_summary = 0x7f0f00b8;
        public static int pref_duraspeed = 0x7f0f00b9;
        public static int pref_duraspeed_root_needed = 0x7f0f00ba;
        public static int pref_duraspeed_summary = 0x7f0f00bb;
        public static int pref_google_contacts = 0x7f0f00bc;
        public static int pref_google_dialer = 0x7f0f00bd;
        public static int pref_stock_contacts = 0x7f0f00be;
        public static int pref_stock_contacts_summary = 0x7f0f00bf;
        public static int pref_stock_dialer = 0x7f0f00c0;
        public static int pref_stock_dialer_summary = 0x7f0f00c1;
        public static int reboot_bootloader = 0x7f0f00c3;
        public static int reboot_fastbootd = 0x7f0f00c4;
        public static int reboot_later = 0x7f0f00c5;
        public static int reboot_now = 0x7f0f00c6;
        public static int reboot_recovery = 0x7f0f00c7;
        public static int reboot_required_message = 0x7f0f00c8;
        public static int reboot_required_title = 0x7f0f00c9;
        public static int reboot_system = 0x7f0f00ca;
        public static int remote_management_android_11 = 0x7f0f00cb;
        public static int status = 0x7f0f00d2;
        public static int sttus = 0x7f0f00d4;
        public static int system_toggles_android_11 = 0x7f0f00d6;
        public static int title = 0x7f0f00d7;
        public static int toast_contacts_error = 0x7f0f00d8;
        public static int toast_contacts_switched_google = 0x7f0f00d9;
        public static int toast_contacts_switched_stock = 0x7f0f00da;
        public static int toast_dialer_error = 0x7f0f00db;
        public static int toast_dialer_switched_google = 0x7f0f00dc;
        public static int toast_dialer_switched_stock = 0x7f0f00dd;
        public static int toast_double_tap_sleep_disabled = 0x7f0f00de;
        public static int toast_double_tap_sleep_enabled = 0x7f0f00df;
        public static int toast_double_tap_sleep_error = 0x7f0f00e0;
        public static int toast_duraspeed_not_found = 0x7f0f00e1;
        public static int toast_private_dns_applied = 0x7f0f00e2;
        public static int toast_private_dns_disabled = 0x7f0f00e3;
        public static int toast_root_required = 0x7f0f00e4;
        public static int ytbytu = 0x7f0f00e7;
    }

    public static final class style {
        private style() {}
        public static int Pref_CategoryTitle = 0x7f10014e;
        public static int Pref_Item = 0x7f10014f;
        public static int Pref_ItemSummary = 0x7f100150;
        public static int Pref_ItemTitle = 0x7f100151;
        public static int Theme_Remote = 0x7f1002dc;
        public static int Theme_SettingsLike = 0x7f1002dd;
        public static int Theme_SettingsLike_Preference = 0x7f1002de;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int root_preferences = 0x7f120006;
    }
}
