package com.velvinex.viewerpro;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131099712;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131230895;
        public static int ic_launcher_foreground = 2131230896;
        public static int splash = 2131230911;
        public static int tv_banner = 2131230915;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131558428;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_round = 2131623939;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
        public static int custom_url_scheme = 2131755044;
        public static int package_name = 2131755100;
        public static int title_activity_main = 2131755103;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2131820549;
        public static int AppTheme_NoActionBar = 2131820550;
        public static int AppTheme_NoActionBarLaunch = 2131820551;
    }
    public static final class xml {
        private xml() {}
        public static int config = 2131951616;
        public static int file_paths = 2131951617;
    }
}
