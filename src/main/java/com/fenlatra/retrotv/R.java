package com.fenlatra.retrotv;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_background = 2130771968;

        private color() {}
    }

    public static final class drawable {
        public static int launcher_foreground = 2130837504;
        public static int mrk_official_logo = 2130837505;
        public static int photo_gb = 2130837506;
        public static int photo_gbc = 2130837507;
        public static int photo_n64 = 2130837508;
        public static int photo_psx = 2130837509;
        public static int photo_sega = 2130837510;
        public static int photo_snes = 2130837511;
        public static int tv_banner = 2130837512;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2130968576;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131034112;

        private string() {}
    }
}
