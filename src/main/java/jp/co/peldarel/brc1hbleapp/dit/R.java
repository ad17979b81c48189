package jp.co.peldarel.brc1hbleapp.dit;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class color {
        public static int cdv_splashscreen_background = 2131034153;
        public static int cdv_splashscreen_icon_background = 2131034154;
        private color() {}
    }
    public static final class drawable {
        public static int ic_cdv_splashscreen = 2131165273;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        private mipmap() {}
    }
    public static final class string {
        public static int activity_name = 2131623963;
        public static int app_name = 2131623965;
        public static int launcher_name = 2131623966;
        private string() {}
    }
    public static final class style {
        public static int Theme_App_SplashScreen = 2131689728;
        private style() {}
    }
    public static final class xml {
        public static int cdv_core_file_provider_paths = 2131820544;
        public static int config = 2131820545;
        private xml() {}
    }
    private R() {}
}
