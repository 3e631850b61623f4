package icu.bebes.bebes_mobile;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f040004;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f060006;
        public static int ic_vpn_notification = 0x7f060007;
        public static int launch_background = 0x7f060008;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
    }

    public static final class string {
        private string() {}
        public static int vpn_connected = 0x7f0b0009;
        public static int vpn_connecting = 0x7f0b000a;
        public static int vpn_disconnect = 0x7f0b000b;
    }

    public static final class style {
        private style() {}
        public static int LaunchTheme = 0x7f0c0000;
        public static int NormalTheme = 0x7f0c0001;
    }
}
