package com.huawei.hms.baselegacyapi;

public final class R {

    private R() {}

    public static final class color {
        public static final int emui_color_gray_1 = 2131099825;
        public static final int emui_color_gray_10 = 2131099826;
        public static final int emui_color_gray_7 = 2131099827;

        private color() {}
    }

    public static final class id {

        public static final int enable_service_text = 2131361983;


        private id() {}
    }

    public static final class layout {

        public static final int activity_endisable_service = 2131558428;


        private layout() {}
    }

    public static final class string {


        public static final int hms_apk_not_installed_hints = 2131886715;
        public static final int hms_bindfaildlg_message = 2131886716;
        public static final int hms_bindfaildlg_title = 2131886717;
        public static final int hms_confirm = 2131886718;
        public static final int hms_is_spoof = 2131886719;
        public static final int hms_spoof_hints = 2131886721;


        private string() {}
    }

    public static final class style {
        public static final int Base_Translucent = 2131951846;

        private style() {}
    }
}
