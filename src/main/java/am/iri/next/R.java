package am.iri.next;

public final class R {
    private R() { }

    public static final class drawable {
        public static int chat_wallpaper_dark = 0x7f040003;
        public static int chat_wallpaper_light = 0x7f040004;
        public static int iri_icon_background = 0x7f04001e;
        public static int iri_icon_foreground = 0x7f04001f;
        public static int iri_icon_monochrome = 0x7f040020;
        public static int next_icon = 0x7f040027;
        public static int push_message = 0x7f04003a;

        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() { }
    }

    public static final class string {
        public static int gcm_defaultSenderId = 0x7f0a003a;
        public static int google_app_id = 0x7f0a003c;
        public static int google_api_key = 0x7f0a003b;
        public static int project_id = 0x7f0a0045;

        private string() { }
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;

        private style() { }
    }

    public static final class id {
        public static int message_id = 0x7f0c0000;
        public static int container = 0x7f0c0001;
        public static int message_author = 0x7f0c0002;
        public static int module_device_id = 0x7f0c0003;
        public static int messageActor = 0x7f0c0004;

        private id() { }
    }

    public static final class xml {
        public static int shortcuts = 0x7f0d0000;

        private xml() { }
    }
}
