package com.alnedex.app;

public final class R {

	private R() {}

	public static final class drawable {
		public static int ic_stat_notification = 0x7f0800b4;
		public static int splash = 0x7f080103;
		private drawable() {}
	}

	public static final class mipmap {
		public static int ic_launcher = 0x7f0e0001;
		public static int ic_launcher_background = 0x7f0e0002;
		public static int ic_launcher_foreground = 0x7f0e0003;
		public static int ic_launcher_round = 0x7f0e0004;
		private mipmap() {}
	}

	public static final class color {
		public static int appBackground = 0x7f06001d;
		public static int colorAccent = 0x7f060035;
		public static int colorPrimary = 0x7f060036;
		public static int colorPrimaryDark = 0x7f060037;
		public static int ic_launcher_background = 0x7f060073;
		public static int notification_color = 0x7f0603ae;
		public static int systemBarsDark = 0x7f0603c4;
		public static int systemBarsLight = 0x7f0603c5;
		private color() {}
	}

	public static final class string {
		public static int app_name = 0x7f11001c;
		public static int custom_url_scheme = 0x7f110042;
		public static int default_notification_channel_id = 0x7f110044;
		public static int gcm_defaultSenderId = 0x7f11005e;
		public static int google_api_key = 0x7f110062;
		public static int google_app_id = 0x7f110063;
		public static int google_crash_reporting_api_key = 0x7f110064;
		public static int google_storage_bucket = 0x7f110065;
		public static int package_name = 0x7f1100d5;
		public static int project_id = 0x7f1100db;
		public static int title_activity_main = 0x7f1100e3;
		private string() {}
	}

	public static final class layout {
		public static int activity_main = 0x7f0c001e;
		private layout() {}
	}

	public static final class xml {
		public static int config = 0x7f140000;
		public static int file_paths = 0x7f140001;
		private xml() {}
	}

	public static final class style {
		public static int AppTheme = 0x7f12000b;
		public static int AppTheme_NoActionBar = 0x7f12000c;
		public static int AppTheme_NoActionBarLaunch = 0x7f12000d;
		private style() {}
	}
}
