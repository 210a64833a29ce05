package net.jalnerio.jalnerio_app;

public final class R {
    private R() {

    }

    public static final class color {
        public static int ic_launcher_background = 2131034179;

        private color() {

        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165306;
        public static int ic_stat_tick = 2131165307;
        public static int launch_background = 2131165308;
        public static int tv_banner = 2131165325;

        private drawable() {

        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {

        }
    }

    public static final class string {
        public static int app_name = 2131623964;

        private string() {

        }
    }

    public static final class style {
        public static int LaunchTheme = 2131689634;
        public static int NormalTheme = 2131689635;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131820544;
        public static int update_paths = 2131820548;

        private xml() {
        }
    }
}
