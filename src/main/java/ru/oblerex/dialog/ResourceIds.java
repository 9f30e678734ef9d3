/*
 * Holds integer string resource ids under the names callers use. Utils.showLocationSettingsDialog,
 * for example, passes them to AlertDialog.Builder methods that take a resource id. The values are
 * fixed literals rather than references to the generated R class. Each one must therefore match
 * the id the build assigns to the same string, or the dialogs show the wrong text or fail to find
 * the resource.
 */
package ru.oblerex.dialog;

public final class ResourceIds {
    public static final class StringIds {
        public static final int abc_action_bar_home_description = 2131755019;
        public static final int abc_action_bar_home_description_format = 2131755020;
        public static final int abc_action_bar_home_subtitle_description_format = 2131755021;
        public static final int abc_action_bar_up_description = 2131755022;
        public static final int abc_action_menu_overflow_description = 2131755034;
        public static final int abc_action_mode_done = 2131755036;
        public static final int abc_activity_chooser_view_see_all = 2131755048;
        public static final int abc_activitychooserview_choose_application = 2131755049;
        public static final int abc_btn_cancel;
        public static final int abc_btn_open_settings;
        public static final int abc_capital_off = 2131755145;
        public static final int abc_capital_on = 2131755146;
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
        public static final int abc_gps_is_disabled;
        public static final int abc_permission_required = 2131755447;
        public static final int abc_search_hint = 2131755543;
        public static final int abc_searchview_description_clear = 2131755545;
        public static final int abc_searchview_description_query = 2131755546;
        public static final int abc_searchview_description_search = 2131755547;
        public static final int abc_searchview_description_submit = 2131755548;
        public static final int abc_searchview_description_voice = 2131755549;
        public static final int abc_shareactionprovider_share_with = 2131755565;
        public static final int abc_shareactionprovider_share_with_application = 2131755566;
        public static final int abc_toolbar_collapse_description = 2131755704;
        public static final int app_name = 2131755780;
        public static final int search_menu_title = 2131755904;
        public static final int status_bar_notification_info_overflow = 2131755907;

        static {
            abc_btn_cancel = 2131755115;
            abc_btn_open_settings = 2131755126;
            abc_gps_is_disabled = 2131755284;
        }
    }
}
