package de.belriren.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 2131165298;

        private drawable() {}
    }

    public static final class string {
        public static int health_backup_url = 2131492917;
        public static int online_chat_url = 2131492918;
        public static int belriren_app_name = 2131492920;
        public static int update_manifest_url = 2131492922;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131558405;
        public static int AppThemeBase = 2131558406;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131689472;
        public static int update_paths = 2131689473;

        private xml() {}
    }
}
