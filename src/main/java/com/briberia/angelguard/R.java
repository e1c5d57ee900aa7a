package com.briberia.angelguard;

public final class R {

    private R() {}

    public static final class drawable {
        public static int angelguard_emblema = 0x7f040000;
        public static int ic_launcher_foreground_bitmap = 0x7f040007;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0c0000;
        private xml() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f020004;
        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        private string() {}
    }

    public static final class style {
        public static int Theme_AngelGuard = 0x7f0a0008;
        private style() {}
    }
}
