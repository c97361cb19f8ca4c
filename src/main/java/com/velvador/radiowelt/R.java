package com.velvador.radiowelt;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f040000;
        public static int notification_channel_name = 0x7f04000b;
        public static int notification_channel_description = 0x7f04000a;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_play = 0x7f020006;
        public static int ic_pause = 0x7f020005;
        public static int ic_stop = 0x7f020009;
        public static int ic_nav_home = 0x7f020002;
        public static int ic_nav_favorite = 0x7f020000;
        public static int ic_nav_search = 0x7f020004;
        public static int ic_nav_globe = 0x7f020001;
        public static int ic_nav_language = 0x7f020003;
        public static int ic_radio_notification = 0x7f020008;
        public static int ic_radio_foreground = 0x7f020007;
    }

    public static final class color {
        private color() {}
        public static int icon_background = 0x7f010000;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f060000;
    }

    public static final class style {
        private style() {}
        public static int Theme_RadioWelt = 0x7f050000;
    }
}
