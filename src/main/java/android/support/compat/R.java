package android.support.compat;

/**
 * Resource identifier tables for the support library; each nested class groups one resource kind,
 * and values must match the app's packaged resources.
 */
public final class R {

	/**
	 * Styleable attribute arrays plus the index of each attribute within its array, used when
	 * reading a TypedArray.
	 */
	public static final class styleable {
		public static final int[] FontFamily;
		public static final int[] FontFamilyFont;
		/**
		 * Indexes into FontFamilyFont: fontStyle is 0, font is 1, fontWeight is 2, matching the
		 * array order below.
		 */
		public static final int FontFamilyFont_font = 1;//0x00000001
		public static final int FontFamilyFont_fontStyle = 0;//0x00000000
		public static final int FontFamilyFont_fontWeight = 2;//0x00000002
		/**
		 * Indexes into FontFamily, so FontFamily_fontProviderCerts (3) selects the fourth
		 * attribute id in that array.
		 */
		public static final int FontFamily_fontProviderAuthority = 0x00000000;
		public static final int FontFamily_fontProviderCerts = 0x00000003;
		public static final int FontFamily_fontProviderFetchStrategy = 0x00000004;
		public static final int FontFamily_fontProviderFetchTimeout = 0x00000005;
		public static final int FontFamily_fontProviderPackage = 0x00000001;
		public static final int FontFamily_fontProviderQuery = 0x00000002;

		static {
			// Order matters: the index constants above address these positions, so reordering
			// entries breaks every lookup by index.
			FontFamily = new int[] { 2130772303, 2130772304, 2130772305, 2130772306, 2130772307, 2130772308 };
			FontFamilyFont = new int[] { 2130772309, 2130772310, 2130772311 };
		}
	}

	public static final class string {
		/**
		 * String resource id used for the overflow text when a notification count exceeds its
		 * maximum.
		 */
		public static final int status_bar_notification_info_overflow = 2131230747;
	}

	public static final class layout {
		/**
		 * Layout resource ids for notification templates.
		 */
		public static final int notification_action = 2130903107;
		public static final int notification_action_tombstone = 2130903108;
		public static final int notification_template_custom_big = 2130903115;
		public static final int notification_template_icon_group = 2130903116;
		public static final int notification_template_part_chronometer = 2130903120;
		public static final int notification_template_part_time = 2130903121;
	}

	public static final class integer {
		/**
		 * Integer resource id holding the maximum notification count shown before overflow text.
		 */
		public static final int status_bar_notification_info_maxnum = 2131558410;
	}

	public static final class id {
		/**
		 * View ids referenced inside notification layouts.
		 */
		public static final int action_container = 2131689755;
		public static final int action_divider = 2131689762;
		public static final int action_image = 2131689756;
		public static final int action_text = 2131689757;
		public static final int actions = 2131689771;
		public static final int async = 2131689614;
		public static final int blocking = 2131689615;
		public static final int chronometer = 2131689767;
		public static final int forever = 2131689616;
		public static final int icon = 2131689648;
		public static final int icon_group = 2131689772;
		public static final int info = 2131689768;
		public static final int italic = 2131689617;
		public static final int line1 = 2131689504;
		public static final int line3 = 2131689505;
		public static final int normal = 2131689580;
		public static final int notification_background = 2131689770;
		public static final int notification_main_column = 2131689764;
		public static final int notification_main_column_container = 2131689763;
		public static final int right_icon = 2131689769;
		public static final int right_side = 2131689765;
		public static final int text = 2131689527;
		public static final int text2 = 2131689528;
		public static final int time = 2131689766;
		public static final int title = 2131689534;
	}

	public static final class drawable {
		/**
		 * Drawable resource ids for notification backgrounds and icons.
		 */
		public static final int notification_action_background = 2130837650;
		public static final int notification_bg = 2130837651;
		public static final int notification_bg_low = 2130837652;
		public static final int notification_bg_low_normal = 2130837653;
		public static final int notification_bg_low_pressed = 2130837654;
		public static final int notification_bg_normal = 2130837655;
		public static final int notification_bg_normal_pressed = 2130837656;
		public static final int notification_icon_background = 2130837657;
		public static final int notification_template_icon_bg = 2130837676;
		public static final int notification_template_icon_low_bg = 2130837677;
		public static final int notification_tile_bg = 2130837658;
		public static final int notify_panel_notification_icon_bg = 2130837659;
	}

	public static final class dimen {
		/**
		 * Dimension resource ids for compat buttons and notification layout sizes.
		 */
		public static final int compat_button_inset_horizontal_material = 2131361899;
		public static final int compat_button_inset_vertical_material = 2131361900;
		public static final int compat_button_padding_horizontal_material = 2131361901;
		public static final int compat_button_padding_vertical_material = 2131361902;
		public static final int compat_control_corner_material = 2131361903;
		public static final int notification_action_icon_size = 2131361968;
		public static final int notification_action_text_size = 2131361969;
		public static final int notification_big_circle_margin = 2131361970;
		public static final int notification_content_margin_start = 2131361820;
		public static final int notification_large_icon_height = 2131361971;
		public static final int notification_large_icon_width = 2131361972;
		public static final int notification_main_column_padding_top = 2131361821;
		public static final int notification_media_narrow_margin = 2131361822;
		public static final int notification_right_icon_size = 2131361973;
		public static final int notification_right_side_padding_top = 2131361818;
		public static final int notification_small_icon_background_padding = 2131361974;
		public static final int notification_small_icon_size_as_large = 2131361975;
		public static final int notification_subtext_size = 2131361976;
		public static final int notification_top_pad = 2131361977;
		public static final int notification_top_pad_large_text = 2131361978;
	}

	public static final class color {
		/**
		 * Color resource ids used by notification templates.
		 */
		public static final int notification_action_color_filter = 2131623936;
		public static final int notification_icon_bg_color = 2131624164;
		public static final int ripple_material_light = 2131624233;
		public static final int secondary_text_default_material_light = 2131624235;
	}
}
