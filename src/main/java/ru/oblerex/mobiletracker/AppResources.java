/*
 * Holds integer resource identifiers as compile-time constants in two groups, drawables and
 * strings, so code can name a resource without a generated R class. Callers pass these values
 * straight to Android APIs that take a resource id, as TrackerWrapper does with Toast.makeText.
 * Nothing is computed at run time: each value is a literal that has to match the resource table
 * packaged with the app, and a mismatch shows up only when the id is looked up. Within each group
 * the values rise in listing order, and the two groups' ranges do not overlap.
 */
package ru.oblerex.mobiletracker;

/** Идентификаторы ресурсов приложения (замена файла R.java).
*/
public final class AppResources {
	/**
	 * Drawable identifiers from 2131230726 to 2131231750, in ascending order. Sorting the names by
	 * character gives the same sequence as sorting the values. The constants fall into runs of
	 * consecutive values separated by gaps, so a new entry's value cannot be worked out from its
	 * neighbour and has to be taken from the resource table.
	 */
	public static final class DrawableResources {
		/**
		 * Each field is a static final int with a literal initializer, so javac inlines the value
		 * into every class that reads it. After changing a number here, every caller must be
		 * recompiled, or it keeps the old id. This first run is consecutive from 2131230726
		 * through 2131230778.
		 */
		public static final int abc_ab_share_pack_mtrl_alpha = 2131230726;
		public static final int abc_action_bar_item_background_material = 2131230727;
		public static final int abc_btn_borderless_material = 2131230728;
		public static final int abc_btn_check_material = 2131230729;
		/**
		 * The _000 and _015 pair are separate resources with adjacent ids, 2131230730 and
		 * 2131230731. Neither value is derived from the other.
		 */
		public static final int abc_btn_check_to_on_mtrl_000 = 2131230730;
		public static final int abc_btn_check_to_on_mtrl_015 = 2131230731;
		public static final int abc_btn_colored_material = 2131230732;
		public static final int abc_btn_default_mtrl_shape = 2131230733;
		public static final int abc_btn_radio_material = 2131230734;
		public static final int abc_btn_radio_to_on_mtrl_000 = 2131230735;
		public static final int abc_btn_radio_to_on_mtrl_015 = 2131230736;
		public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230737;
		public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230738;
		public static final int abc_cab_background_internal_bg = 2131230739;
		public static final int abc_cab_background_top_material = 2131230740;
		public static final int abc_cab_background_top_mtrl_alpha = 2131230741;
		public static final int abc_control_background_material = 2131230742;
		public static final int abc_dialog_material_background = 2131230743;
		public static final int abc_edit_text_material = 2131230744;
		public static final int abc_ic_ab_back_material = 2131230745;
		public static final int abc_ic_arrow_drop_right_black_24dp = 2131230746;
		public static final int abc_ic_clear_material = 2131230747;
		public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230748;
		public static final int abc_ic_go_search_api_material = 2131230749;
		public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230750;
		public static final int abc_ic_menu_cut_mtrl_alpha = 2131230751;
		public static final int abc_ic_menu_overflow_material = 2131230752;
		public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230753;
		public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230754;
		public static final int abc_ic_menu_share_mtrl_alpha = 2131230755;
		public static final int abc_ic_search_api_material = 2131230756;
		public static final int abc_ic_star_black_16dp = 2131230757;
		public static final int abc_ic_star_black_36dp = 2131230758;
		public static final int abc_ic_star_black_48dp = 2131230759;
		public static final int abc_ic_star_half_black_16dp = 2131230760;
		public static final int abc_ic_star_half_black_36dp = 2131230761;
		public static final int abc_ic_star_half_black_48dp = 2131230762;
		public static final int abc_ic_voice_search_api_material = 2131230763;
		public static final int abc_item_background_holo_dark = 2131230764;
		public static final int abc_item_background_holo_light = 2131230765;
		public static final int abc_list_divider_mtrl_alpha = 2131230766;
		public static final int abc_list_focused_holo = 2131230767;
		public static final int abc_list_longpressed_holo = 2131230768;
		public static final int abc_list_pressed_holo_dark = 2131230769;
		public static final int abc_list_pressed_holo_light = 2131230770;
		public static final int abc_list_selector_background_transition_holo_dark = 2131230771;
		public static final int abc_list_selector_background_transition_holo_light = 2131230772;
		public static final int abc_list_selector_disabled_holo_dark = 2131230773;
		public static final int abc_list_selector_disabled_holo_light = 2131230774;
		public static final int abc_list_selector_holo_dark = 2131230775;
		public static final int abc_list_selector_holo_light = 2131230776;
		public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230777;
		public static final int abc_popup_background_mtrl_mult = 2131230778;
		/**
		 * The values restart at 2131230781, three above the previous 2131230778. No constant in
		 * this class holds 2131230779 or 2131230780.
		 */
		public static final int abc_ratingbar_indicator_material = 2131230781;
		public static final int abc_ratingbar_material = 2131230782;
		public static final int abc_ratingbar_small_material = 2131230783;
		public static final int abc_scrubber_control_off_mtrl_alpha = 2131230784;
		public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230785;
		public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230786;
		public static final int abc_scrubber_primary_mtrl_alpha = 2131230787;
		public static final int abc_scrubber_track_mtrl_alpha = 2131230788;
		public static final int abc_seekbar_thumb_material = 2131230789;
		public static final int abc_seekbar_tick_mark_material = 2131230790;
		public static final int abc_seekbar_track_material = 2131230791;
		public static final int abc_spinner_mtrl_am_alpha = 2131230792;
		public static final int abc_spinner_textfield_background_material = 2131230793;
		public static final int abc_switch_thumb_material = 2131230794;
		public static final int abc_switch_track_mtrl_alpha = 2131230795;
		public static final int abc_tab_indicator_material = 2131230796;
		public static final int abc_tab_indicator_mtrl_alpha = 2131230797;
		public static final int abc_text_cursor_material = 2131230798;
		public static final int abc_text_select_handle_left_mtrl_dark = 2131230799;
		public static final int abc_text_select_handle_left_mtrl_light = 2131230800;
		public static final int abc_text_select_handle_middle_mtrl_dark = 2131230801;
		public static final int abc_text_select_handle_middle_mtrl_light = 2131230802;
		public static final int abc_text_select_handle_right_mtrl_dark = 2131230803;
		public static final int abc_text_select_handle_right_mtrl_light = 2131230804;
		public static final int abc_textfield_activated_mtrl_alpha = 2131230805;
		public static final int abc_textfield_default_mtrl_alpha = 2131230806;
		public static final int abc_textfield_search_activated_mtrl_alpha = 2131230807;
		public static final int abc_textfield_search_default_mtrl_alpha = 2131230808;
		public static final int abc_textfield_search_material = 2131230809;
		/**
		 * Last entry of the second consecutive run, which covers 2131230781 to 2131230810: thirty
		 * values for thirty constants.
		 */
		public static final int abc_vector_test = 2131230810;
		/**
		 * A jump from 2131230810 to 2131230877 starts a run of twenty-one consecutive ids that
		 * ends at 2131230897.
		 */
		public static final int common_full_open_on_phone = 2131230877;
		public static final int common_google_signin_btn_icon_dark = 2131230878;
		public static final int common_google_signin_btn_icon_dark_disabled = 2131230879;
		public static final int common_google_signin_btn_icon_dark_focused = 2131230880;
		public static final int common_google_signin_btn_icon_dark_normal = 2131230881;
		public static final int common_google_signin_btn_icon_dark_pressed = 2131230882;
		public static final int common_google_signin_btn_icon_light = 2131230883;
		public static final int common_google_signin_btn_icon_light_disabled = 2131230884;
		public static final int common_google_signin_btn_icon_light_focused = 2131230885;
		public static final int common_google_signin_btn_icon_light_normal = 2131230886;
		public static final int common_google_signin_btn_icon_light_pressed = 2131230887;
		public static final int common_google_signin_btn_text_dark = 2131230888;
		public static final int common_google_signin_btn_text_dark_disabled = 2131230889;
		public static final int common_google_signin_btn_text_dark_focused = 2131230890;
		public static final int common_google_signin_btn_text_dark_normal = 2131230891;
		public static final int common_google_signin_btn_text_dark_pressed = 2131230892;
		public static final int common_google_signin_btn_text_light = 2131230893;
		public static final int common_google_signin_btn_text_light_disabled = 2131230894;
		public static final int common_google_signin_btn_text_light_focused = 2131230895;
		public static final int common_google_signin_btn_text_light_normal = 2131230896;
		public static final int common_google_signin_btn_text_light_pressed = 2131230897;
		/**
		 * A single id, 2131230959, that stands apart from the run ending at 2131230897 and the one
		 * starting at 2131231441.
		 */
		public static final int ic_oblerex_tracker_service = 2131230959;
		/**
		 * Four consecutive ids, 2131231441 to 2131231444.
		 */
		public static final int ic_plusone_medium_off_client = 2131231441;
		public static final int ic_plusone_small_off_client = 2131231442;
		public static final int ic_plusone_standard_off_client = 2131231443;
		public static final int ic_plusone_tall_off_client = 2131231444;
		/**
		 * Two consecutive ids, 2131231594 and 2131231595, followed by a gap of three values before
		 * the next run.
		 */
		public static final int ic_stat_notify_service = 2131231594;
		public static final int ic_stat_notify_service_offline = 2131231595;
		/**
		 * Five consecutive ids from 2131231599 to 2131231603, kept in the name order auto_blink,
		 * auto_on, blink, off, on.
		 */
		public static final int ic_tracker_auto_blink = 2131231599;
		public static final int ic_tracker_auto_on = 2131231600;
		public static final int ic_tracker_blink = 2131231601;
		public static final int ic_tracker_off = 2131231602;
		public static final int ic_tracker_on = 2131231603;
		/**
		 * Final run of twelve consecutive ids, 2131231739 to 2131231750. A drawable that sorts
		 * after notify_panel_notification_icon_bg would need a value above 2131231750 to keep the
		 * listing ascending.
		 */
		public static final int notification_action_background = 2131231739;
		public static final int notification_bg = 2131231740;
		public static final int notification_bg_low = 2131231741;
		public static final int notification_bg_low_normal = 2131231742;
		public static final int notification_bg_low_pressed = 2131231743;
		public static final int notification_bg_normal = 2131231744;
		public static final int notification_bg_normal_pressed = 2131231745;
		public static final int notification_icon_background = 2131231746;
		public static final int notification_template_icon_bg = 2131231747;
		public static final int notification_template_icon_low_bg = 2131231748;
		public static final int notification_tile_bg = 2131231749;
		public static final int notify_panel_notification_icon_bg = 2131231750;
	}

	/**
	 * String identifiers from 2131755019 to 2131755909, all above the drawable range, so no value
	 * here equals a drawable value. As in the drawable class, the character order of the names
	 * matches the ascending order of the values.
	 */
	public static final class StringResources {
		/**
		 * Four consecutive ids, 2131755019 to 2131755022. The next entry jumps to 2131755034.
		 */
		public static final int abc_action_bar_home_description = 2131755019;
		public static final int abc_action_bar_home_description_format = 2131755020;
		public static final int abc_action_bar_home_subtitle_description_format = 2131755021;
		public static final int abc_action_bar_up_description = 2131755022;
		public static final int abc_action_menu_overflow_description = 2131755034;
		public static final int abc_action_mode_done = 2131755036;
		public static final int abc_activity_chooser_view_see_all = 2131755048;
		public static final int abc_activitychooserview_choose_application = 2131755049;
		/**
		 * A jump of sixty-six, from 2131755049 to 2131755115. The entry below is eleven higher
		 * again, so neighbouring names need not have neighbouring ids.
		 */
		public static final int abc_btn_cancel = 2131755115;
		public static final int abc_btn_open_settings = 2131755126;
		public static final int abc_capital_off = 2131755145;
		public static final int abc_capital_on = 2131755146;
		/**
		 * Twelve consecutive ids from 2131755249 to 2131755260, one for each font-family constant.
		 */
		public static final int abc_font_family_body_1_material = 2131755249;
		public static final int abc_font_family_body_2_material = 2131755250;
		public static final int abc_font_family_button_material = 2131755251;
		public static final int abc_font_family_caption_material = 2131755252;
		public static final int abc_font_family_display_1_material = 2131755253;
		public static final int abc_font_family_display_2_material = 2131755254;
		public static final int abc_font_family_display_3_material = 2131755255;
		public static final int abc_font_family_display_4_material = 2131755256;
		public static final int abc_font_family_headline_material = 2131755257;
		public static final int abc_font_family_menu_material = 2131755258;
		public static final int abc_font_family_subhead_material = 2131755259;
		public static final int abc_font_family_title_material = 2131755260;
		/**
		 * The values jump from 2131755260 to 2131755284, then jump again to 2131755447 on the next
		 * line.
		 */
		public static final int abc_gps_is_disabled = 2131755284;
		public static final int abc_permission_required = 2131755447;
		public static final int abc_search_hint = 2131755543;
		public static final int abc_searchview_description_clear = 2131755545;
		public static final int abc_searchview_description_query = 2131755546;
		public static final int abc_searchview_description_search = 2131755547;
		public static final int abc_searchview_description_submit = 2131755548;
		public static final int abc_searchview_description_voice = 2131755549;
		public static final int abc_shareactionprovider_share_with = 2131755565;
		public static final int abc_shareactionprovider_share_with_application = 2131755566;
		public static final int abc_toast_please_register_device = 2131755689;
		/**
		 * TrackerWrapper.addTrackerExtras passes this to Toast.makeText when
		 * Utils.getDeviceIdentifier returns null. If the value does not name a string resource,
		 * the lookup throws Resources.NotFoundException there instead of showing a message.
		 */
		public static final int abc_toast_unable_to_make_device_id = 2131755698;
		public static final int abc_toolbar_collapse_description = 2131755704;
		/**
		 * Four consecutive ids, 2131755710 to 2131755713.
		 */
		public static final int abc_tracker_connected = 2131755710;
		public static final int abc_tracker_connecting = 2131755711;
		public static final int abc_tracker_disconnected = 2131755712;
		public static final int abc_tracker_title = 2131755713;
		public static final int accept = 2131755774;
		public static final int app_name = 2131755780;
		/**
		 * The longest consecutive run in this class: twenty-four ids from 2131755804 to
		 * 2131755827. It follows a gap of twenty-three unused values after app_name at 2131755780.
		 */
		public static final int common_google_play_services_enable_button = 2131755804;
		public static final int common_google_play_services_enable_text = 2131755805;
		public static final int common_google_play_services_enable_title = 2131755806;
		public static final int common_google_play_services_install_button = 2131755807;
		public static final int common_google_play_services_install_text = 2131755808;
		public static final int common_google_play_services_install_title = 2131755809;
		public static final int common_google_play_services_notification_ticker = 2131755810;
		public static final int common_google_play_services_unknown_issue = 2131755811;
		public static final int common_google_play_services_unsupported_text = 2131755812;
		public static final int common_google_play_services_update_button = 2131755813;
		public static final int common_google_play_services_update_text = 2131755814;
		public static final int common_google_play_services_update_title = 2131755815;
		public static final int common_google_play_services_updating_text = 2131755816;
		public static final int common_google_play_services_wear_update_text = 2131755817;
		public static final int common_open_on_phone = 2131755818;
		public static final int common_signin_button_text = 2131755819;
		public static final int common_signin_button_text_long = 2131755820;
		public static final int create_calendar_message = 2131755821;
		public static final int create_calendar_title = 2131755822;
		public static final int debug_menu_ad_information = 2131755823;
		public static final int debug_menu_creative_preview = 2131755824;
		public static final int debug_menu_title = 2131755825;
		public static final int debug_menu_troubleshooting = 2131755826;
		public static final int decline = 2131755827;
		/**
		 * After a jump from 2131755827 this holds 2131755904. The last three entries follow it as
		 * 2131755907 to 2131755909.
		 */
		public static final int search_menu_title = 2131755904;
		public static final int status_bar_notification_info_overflow = 2131755907;
		public static final int store_picture_message = 2131755908;
		/**
		 * Highest id in the class. A string that sorts after store_picture_title would need a
		 * value above 2131755909 to keep the listing ascending.
		 */
		public static final int store_picture_title = 2131755909;
	}
}
