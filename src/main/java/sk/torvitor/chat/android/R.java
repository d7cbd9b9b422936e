package sk.torvitor.chat.android;

public final class R {
	private R() {}

	public static final class drawable {
		private drawable() {}
		public static int torvitor_chat = 2130968606;
	}

	public static final class string {
		private string() {}
		public static int app_name = 2131296259;
		public static int gcm_defaultSenderId = 2131296292;
		public static int google_api_key = 2131296293;
		public static int google_app_id = 2131296294;
		public static int google_crash_reporting_api_key = 2131296295;
		public static int google_storage_bucket = 2131296296;
		public static int project_id = 2131296297;
		public static int connection_error = 2131296285;
		public static int connection_retry_hint = 2131296286;
		public static int retry = 2131296298;
	}

	public static final class style {
		private style() {}
		public static int AppTheme = 2131361792;
	}

	public static final class xml {
		private xml() {}
		public static int backup_rules = 2131492864;
		public static int data_extraction_rules = 2131492865;
		public static int network_security_config = 2131492867;
		public static int update_paths = 2131492868;
	}
}
