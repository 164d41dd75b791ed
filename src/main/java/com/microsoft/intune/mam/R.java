package com.microsoft.intune.mam;

public final class R {
	
	public static final class raw {
		
		public static final int intune_mam_manifest = 2131689472;
		

		private raw() {}
	}
	
	public static final class id {
		
		public static final int offline_logo_textView = 2131296431;
		

		private id() {}
	}
	
	public static final class layout {
		
		public static final int wg_offline_startup_blocked = 2131492946;
		

		private layout() {}
	}
	
	public static final class color {
		
		public static final int intune_default_background = 2131099719;
		
		public static final int intune_default_button_color = 2131099720;
		

		private color() {}
	}
	
	public static final class drawable {
		
		public static final int offline_startup_app_icon_container = 2131230876;
		

		private drawable() {}
	}
	
	public static final class dimen {
		
		public static final int offline_startup_app_icon_container_inset = 2131165311;
		

		private dimen() {}
	}
	
	public static final class string {
		
		public static final int intune_account_disallowed = 2131755114;
		
		public static final int intune_account_disallowed_fmt = 2131755115;
		
		public static final int intune_account_removed_fmt = 2131755116;
		
		public static final int intune_allowed_account_explanation = 2131755117;
		
		public static final int intune_allowed_accounts_description = 2131755118;
		
		public static final int intune_allowed_accounts_explanation_all_added = 2131755119;
		
		public static final int intune_allowed_accounts_title = 2131755120;
		
		public static final int wg_offline_branding_managed_by = 2131755139;
		
		public static final int wg_offline_cancel = 2131755140;
		
		public static final int wg_offline_close = 2131755141;
		
		public static final int wg_offline_get_the_app = 2131755142;
		
		public static final int wg_offline_go_back = 2131755143;
		
		public static final int wg_offline_initialization_failure = 2131755144;
		
		public static final int wg_offline_learn_more = 2131755145;
		
		public static final int wg_offline_mamca_failed_message = 2131755146;
		
		public static final int wg_offline_mamca_failed_title = 2131755147;
		
		public static final int wg_offline_must_restart = 2131755148;
		
		public static final int wg_offline_ok = 2131755149;
		
		public static final int wg_offline_policy_required_message = 2131755150;
		
		public static final int wg_offline_sharing_blocked_dialog_text = 2131755151;
		
		public static final int wg_offline_sharing_blocked_dialog_title = 2131755152;
		
		public static final int wg_offline_show_diagnostics_message = 2131755153;
		
		public static final int wg_offline_ssp_install_required_message = 2131755154;
		
		public static final int wg_offline_ssp_install_required_message_ngms = 2131755155;
		
		public static final int wg_offline_ssp_removed_notify_system_wipe = 2131755156;
		
		public static final int wg_offline_ssp_removed_notify_wipe = 2131755157;
		

		private string() {}
	}
	
	public static final class style {
		
		public static final int MAMActivityBaseTheme = 2131820709;
		
		public static final int MAMAlertDialogTheme = 2131820710;
		
		public static final int MAMButton = 2131820711;
		
		public static final int MAMDialogTheme = 2131820712;
		
		public static final int MAMDialogWithTrasparentBackground = 2131820713;
		

		private style() {}
	}
	

	private R() {}
}
