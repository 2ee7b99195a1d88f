package com.example.magictree;

public final class R {
    private R() {}

    public static final class style {
        public static int Theme_MagicTree;

        private style() {}

        static {
            Theme_MagicTree = 0x7f0f0227;
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground;

        private drawable() {}

        static {
            ic_launcher_foreground = 0x7f070090;
        }
    }

    public static final class color {
        public static int ic_launcher_background;

        private color() {}

        static {
            ic_launcher_background = 0x7f05005f;
        }
    }

    public static final class id {
        public static int glView;
        public static int urlInput;
        public static int chipDefault;
        public static int paletteGroup;
        public static int seasonGroup;
        public static int shareBtn;
        public static int goBtn;
        public static int btnSpring;
        public static int btnSummer;
        public static int btnFall;
        public static int bottomSheet;
        public static int urlLayout;
        public static int paletteScroll;

        private id() {}

        static {
            glView = 0x7f0800cf;
            urlInput = 0x7f0801ec;
            chipDefault = 0x7f080075;
            paletteGroup = 0x7f08015b;
            seasonGroup = 0x7f08018c;
            shareBtn = 0x7f080190;
            goBtn = 0x7f0800d0;
            btnSpring = 0x7f080064;
            btnSummer = 0x7f080065;
            btnFall = 0x7f080063;
            bottomSheet = 0x7f08005e;
            urlLayout = 0x7f0801ed;
            paletteScroll = 0x7f08015c;
        }
    }

    public static final class layout {
        public static int activity_main;

        private layout() {}

        static {
            activity_main = 0x7f0b001c;
        }
    }

    public static final class mipmap {
        public static int ic_launcher;
        public static int ic_launcher_round;

        private mipmap() {}

        static {
            ic_launcher = 0x7f0d0000;
            ic_launcher_round = 0x7f0d0001;
        }
    }

    public static final class string {
        public static int app_name;

        private string() {}

        static {
            app_name = 0x7f0e001c;
        }
    }
}
