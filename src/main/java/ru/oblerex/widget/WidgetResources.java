/*
 * Holds fixed int constants in four nested groups: ids, layouts, strings and colors. Nothing in it
 * is computed at run time. Other code reads the values by qualified name, as the four widget size
 * classes do when getLayoutId returns a LayoutResources entry. Within each group the literals rise
 * strictly in listed order while the names follow character order, and the four groups occupy
 * separate numeric bands, so no value repeats anywhere. Each field is a static final int set from
 * a literal, so Java inlines it into referencing classes, and a changed value reaches them only
 * after they are recompiled.
 */
package ru.oblerex.widget;

/**
 * Acts only as a namespace: the class declares no fields or methods of its own, so every value is
 * reached through a nested group, e.g. WidgetResources.StringResources.app_name, which is
 * 2131755780.
 */
public final class WidgetResources {
    
    /**
     * The id group spans 2131296256 to 2131297103. Its name order compares character codes, so an
     * uppercase letter or a digit sorts ahead of '_'; that is why progressBar (2131296845)
     * precedes progress_circular (2131296874) and action0 precedes action_bar.
     */
    public static final class IdResources {
        
        /**
         * Values are not consecutive: action0 is 2131296256 and action_bar is 2131296258, with
         * 2131296257 absent from this group. An id therefore cannot be derived from a neighbour by
         * adding an offset; each one must be referenced by its own name.
         */
        public static final int action0 = 2131296256;
        public static final int action_bar = 2131296258;
        public static final int action_bar_activity_content = 2131296259;
        public static final int action_bar_container = 2131296260;
        public static final int action_bar_root = 2131296261;
        public static final int action_bar_spinner = 2131296262;
        public static final int action_bar_subtitle = 2131296263;
        public static final int action_bar_title = 2131296264;
        public static final int action_container = 2131296265;
        public static final int action_context_bar = 2131296266;
        public static final int action_divider = 2131296270;
        public static final int action_image = 2131296279;
        public static final int action_menu_divider = 2131296282;
        public static final int action_menu_presenter = 2131296283;
        public static final int action_mode_bar = 2131296286;
        public static final int action_mode_bar_stub = 2131296287;
        public static final int action_mode_close_button = 2131296288;
        public static final int action_text = 2131296298;
        /**
         * actions (2131296302) follows action_text (2131296298) because '_' sorts before 's'. The
         * step of 4 between them is another gap in the numbering.
         */
        public static final int actions = 2131296302;
        public static final int activity_chooser_view_content = 2131296303;
        public static final int add = 2131296308;
        public static final int adjust_height = 2131296311;
        public static final int adjust_width = 2131296312;
        public static final int alertTitle = 2131296313;
        public static final int always = 2131296315;
        public static final int auto = 2131296320;
        public static final int beginning = 2131296329;
        public static final int bottom = 2131296330;
        /**
         * btnStart is 2131296436 and btnStop is 2131296438, two apart rather than one, and
         * btnStart sits 106 above bottom (2131296330). A stop value computed as start plus one
         * would therefore be wrong.
         */
        public static final int btnStart = 2131296436;
        public static final int btnStop = 2131296438;
        public static final int button = 2131296448;
        public static final int buttonPanel = 2131296450;
        public static final int cancel_action = 2131296452;
        public static final int center = 2131296466;
        public static final int checkbox = 2131296471;
        public static final int chronometer = 2131296472;
        public static final int collapseActionView = 2131296477;
        public static final int contentPanel = 2131296489;
        public static final int custom = 2131296497;
        public static final int customPanel = 2131296498;
        public static final int dark = 2131296499;
        public static final int decor_content_parent = 2131296502;
        public static final int default_activity_button = 2131296503;
        public static final int disableHome = 2131296509;
        public static final int edit_query = 2131296511;
        public static final int end = 2131296512;
        public static final int end_padder = 2131296513;
        public static final int expand_activities_button = 2131296517;
        public static final int expanded_menu = 2131296518;
        public static final int frameLayout = 2131296527;
        public static final int home = 2131296541;
        public static final int homeAsUp = 2131296542;
        public static final int hybrid = 2131296549;
        public static final int icon = 2131296553;
        public static final int icon_group = 2131296554;
        public static final int icon_only = 2131296555;
        public static final int ifRoom = 2131296557;
        public static final int image = 2131296558;
        public static final int info = 2131296603;
        /**
         * lbState (2131296699) sits 96 above info (2131296603), the widest step inside the early
         * part of this group, so position in the list says little about the value.
         */
        public static final int lbState = 2131296699;
        public static final int light = 2131296722;
        public static final int line1 = 2131296723;
        public static final int line3 = 2131296724;
        public static final int listMode = 2131296732;
        public static final int list_item = 2131296734;
        public static final int media_actions = 2131296778;
        public static final int middle = 2131296782;
        public static final int multiply = 2131296786;
        public static final int never = 2131296788;
        public static final int none = 2131296793;
        public static final int normal = 2131296794;
        public static final int notification_background = 2131296795;
        public static final int notification_main_column = 2131296796;
        public static final int notification_main_column_container = 2131296797;
        public static final int parentPanel = 2131296829;
        public static final int progress = 2131296843;
        public static final int progressBar = 2131296845;
        public static final int progress_circular = 2131296874;
        public static final int progress_horizontal = 2131296875;
        public static final int radio = 2131296877;
        public static final int right_icon = 2131296886;
        public static final int right_side = 2131296887;
        public static final int satellite = 2131296890;
        public static final int screen = 2131296893;
        public static final int scrollIndicatorDown = 2131296895;
        public static final int scrollIndicatorUp = 2131296896;
        public static final int scrollView = 2131296897;
        public static final int search_badge = 2131296900;
        public static final int search_bar = 2131296901;
        public static final int search_button = 2131296902;
        public static final int search_close_btn = 2131296903;
        public static final int search_edit_frame = 2131296904;
        public static final int search_go_btn = 2131296905;
        public static final int search_mag_icon = 2131296906;
        public static final int search_plate = 2131296907;
        public static final int search_src_text = 2131296908;
        public static final int search_voice_btn = 2131296909;
        public static final int select_dialog_listview = 2131296910;
        public static final int shortcut = 2131296915;
        public static final int showCustom = 2131296916;
        public static final int showHome = 2131296917;
        public static final int showTitle = 2131296918;
        /**
         * smallOffline (2131296921) and smallOnline (2131296922) are adjacent only because no
         * other name sorts between "smallOff" and "smallOn". Nothing here relies on that
         * adjacency.
         */
        public static final int smallOffline = 2131296921;
        public static final int smallOnline = 2131296922;
        public static final int spacer = 2131296927;
        public static final int split_action_bar = 2131296928;
        public static final int src_atop = 2131296931;
        public static final int src_in = 2131296932;
        public static final int src_over = 2131296933;
        public static final int standard = 2131296934;
        public static final int status_bar_latest_event_content = 2131296936;
        public static final int submenuarrow = 2131296938;
        public static final int submit_area = 2131296939;
        public static final int tabMode = 2131296951;
        /**
         * terrain (2131297023) follows tabMode (2131296951) with a jump of 72. After the jump,
         * terrain and text through textView form a short run of consecutive values, 2131297023 to
         * 2131297028.
         */
        public static final int terrain = 2131297023;
        public static final int text = 2131297024;
        public static final int text2 = 2131297025;
        public static final int textSpacerNoButtons = 2131297026;
        public static final int textSpacerNoTitle = 2131297027;
        public static final int textView = 2131297028;
        /**
         * time (2131297059) is 31 above textView (2131297028), and title through title_template
         * then run 2131297061 to 2131297063, skipping 2131297060.
         */
        public static final int time = 2131297059;
        public static final int title = 2131297061;
        public static final int titleDividerNoCustom = 2131297062;
        public static final int title_template = 2131297063;
        public static final int toolbar = 2131297065;
        public static final int top = 2131297066;
        public static final int topPanel = 2131297068;
        public static final int up = 2131297083;
        public static final int useLogo = 2131297086;
        public static final int wide = 2131297099;
        public static final int withText = 2131297101;
        /**
         * wrap_content holds the largest id, 2131297103. That is still below the smallest layout
         * value (2131427328), which keeps the id and layout bands from overlapping.
         */
        public static final int wrap_content = 2131297103;
    }
    
    /**
     * The layout group spans 2131427328 to 2131427557. Of its entries, only the four
     * soft_tracker_widget values are read by the code in this package, through the getLayoutId
     * overrides of the widget size classes.
     */
    public static final class LayoutResources {

        /**
         * The first 27 entries form an unbroken run from 2131427328 to 2131427354, each one above
         * the last. The run then ends with a jump of 170 to notification_action.
         */
        public static final int abc_action_bar_title_item = 2131427328;
        public static final int abc_action_bar_up_container = 2131427329;
        public static final int abc_action_bar_view_list_nav_layout = 2131427330;
        public static final int abc_action_menu_item_layout = 2131427331;
        public static final int abc_action_menu_layout = 2131427332;
        public static final int abc_action_mode_bar = 2131427333;
        public static final int abc_action_mode_close_item_material = 2131427334;
        public static final int abc_activity_chooser_view = 2131427335;
        public static final int abc_activity_chooser_view_list_item = 2131427336;
        public static final int abc_alert_dialog_button_bar_material = 2131427337;
        public static final int abc_alert_dialog_material = 2131427338;
        public static final int abc_alert_dialog_title_material = 2131427339;
        public static final int abc_dialog_title_material = 2131427340;
        public static final int abc_expanded_menu_layout = 2131427341;
        public static final int abc_list_menu_item_checkbox = 2131427342;
        public static final int abc_list_menu_item_icon = 2131427343;
        public static final int abc_list_menu_item_layout = 2131427344;
        public static final int abc_list_menu_item_radio = 2131427345;
        public static final int abc_popup_menu_header_item_layout = 2131427346;
        public static final int abc_popup_menu_item_layout = 2131427347;
        public static final int abc_screen_content_include = 2131427348;
        public static final int abc_screen_simple = 2131427349;
        public static final int abc_screen_simple_overlay_action_mode = 2131427350;
        public static final int abc_screen_toolbar = 2131427351;
        public static final int abc_search_dropdown_item_icons_2line = 2131427352;
        public static final int abc_search_view = 2131427353;
        public static final int abc_select_dialog_material = 2131427354;
        /**
         * From notification_action (2131427524) to notification_template_part_time (2131427538)
         * the 15 values are consecutive. notification_template_custom_big sits between the
         * big_media and icon_group entries because "big" sorts before "custom".
         */
        public static final int notification_action = 2131427524;
        public static final int notification_action_tombstone = 2131427525;
        public static final int notification_media_action = 2131427526;
        public static final int notification_media_cancel_action = 2131427527;
        public static final int notification_template_big_media = 2131427528;
        public static final int notification_template_big_media_custom = 2131427529;
        public static final int notification_template_big_media_narrow = 2131427530;
        public static final int notification_template_big_media_narrow_custom = 2131427531;
        public static final int notification_template_custom_big = 2131427532;
        public static final int notification_template_icon_group = 2131427533;
        public static final int notification_template_lines_media = 2131427534;
        public static final int notification_template_media = 2131427535;
        public static final int notification_template_media_custom = 2131427536;
        public static final int notification_template_part_chronometer = 2131427537;
        public static final int notification_template_part_time = 2131427538;
        /**
         * The three select_dialog layouts take 2131427547 to 2131427549. The next value,
         * 2131427553, leaves 2131427550 to 2131427552 unassigned here.
         */
        public static final int select_dialog_item_material = 2131427547;
        public static final int select_dialog_multichoice_material = 2131427548;
        public static final int select_dialog_singlechoice_material = 2131427549;
        /**
         * The four widget layouts are consecutive and line up with the size codes: a class
         * returning size code n returns 2131427552 + n from getLayoutId. For example, size code 3
         * pairs with soft_tracker_widget_3x1 = 2131427555. Each subclass names its constant
         * directly rather than computing it from that offset.
         */
        public static final int soft_tracker_widget_1x1 = 2131427553;
        public static final int soft_tracker_widget_2x1 = 2131427554;
        public static final int soft_tracker_widget_3x1 = 2131427555;
        public static final int soft_tracker_widget_4x1 = 2131427556;
        /**
         * This entry holds 2131427557, the value right after soft_tracker_widget_4x1. Reusing it
         * for another name would give two constants the same value, and a switch listing both as
         * case labels would not compile.
         */
        public static final int support_simple_spinner_dropdown_item = 2131427557;
    }
    
    /**
     * The string group spans 2131755019 to 2131755909, the highest of the four bands. The names
     * run in character order from the abc_ entries through store_picture_title.
     */
    public static final class StringResources {

        /**
         * The four action_bar descriptions take 2131755019 to 2131755022.
         * abc_action_menu_overflow_description then jumps to 2131755034.
         */
        public static final int abc_action_bar_home_description = 2131755019;
        public static final int abc_action_bar_home_description_format = 2131755020;
        public static final int abc_action_bar_home_subtitle_description_format = 2131755021;
        public static final int abc_action_bar_up_description = 2131755022;
        public static final int abc_action_menu_overflow_description = 2131755034;
        public static final int abc_action_mode_done = 2131755036;
        public static final int abc_activity_chooser_view_see_all = 2131755048;
        public static final int abc_activitychooserview_choose_application = 2131755049;
        public static final int abc_btn_cancel = 2131755115;
        public static final int abc_btn_open_settings = 2131755126;
        public static final int abc_capital_off = 2131755145;
        public static final int abc_capital_on = 2131755146;
        /**
         * The twelve font_family entries are consecutive, from 2131755249 to 2131755260.
         * abc_gps_is_disabled then jumps 24 to 2131755284, and abc_permission_required jumps
         * further to 2131755447.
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
        /**
         * abc_state_connected (2131755602) and abc_state_disabled (2131755603) are adjacent.
         */
        public static final int abc_state_connected = 2131755602;
        public static final int abc_state_disabled = 2131755603;
        public static final int abc_toast_gps_accuracy_lowered_in_settings = 2131755670;
        public static final int abc_toast_please_enable_gps = 2131755688;
        public static final int abc_toast_please_register_device = 2131755689;
        public static final int abc_toast_unable_to_make_device_id = 2131755698;
        public static final int abc_toolbar_collapse_description = 2131755704;
        /**
         * The four tracker strings run 2131755710 to 2131755713 in character order: "connected"
         * precedes "connecting" because 'e' sorts before 'i' at the first differing character, and
         * "disconnected" and "title" follow.
         */
        public static final int abc_tracker_connected = 2131755710;
        public static final int abc_tracker_connecting = 2131755711;
        public static final int abc_tracker_disconnected = 2131755712;
        public static final int abc_tracker_title = 2131755713;
        /**
         * The widget names take 2131755749 to 2131755752, so name n is 2131755748 + n, in parallel
         * with the layouts: size code 2 lines up with layout 2131427554 and name 2131755750. The
         * widget classes here return only the layout; the names are not referenced in this
         * package.
         */
        public static final int abc_widget_name_1x1 = 2131755749;
        public static final int abc_widget_name_2x1 = 2131755750;
        public static final int abc_widget_name_3x1 = 2131755751;
        public static final int abc_widget_name_4x1 = 2131755752;
        /**
         * abc_widget_title (2131755753) and abc_widget_title_short (2131755754) continue directly
         * after the four widget names. The shorter name sorts first because it is a prefix of the
         * longer one.
         */
        public static final int abc_widget_title = 2131755753;
        public static final int abc_widget_title_short = 2131755754;
        public static final int accept = 2131755774;
        public static final int app_name = 2131755780;
        /**
         * From this entry through decline, 24 values run unbroken from 2131755804 to 2131755827.
         * The run crosses several name prefixes, which shows that values follow sorted position
         * rather than any grouping by prefix.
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
         * The last four strings are 2131755904, 2131755907, 2131755908 and 2131755909. The last of
         * them is the largest value in the whole class.
         */
        public static final int search_menu_title = 2131755904;
        public static final int status_bar_notification_info_overflow = 2131755907;
        public static final int store_picture_message = 2131755908;
        public static final int store_picture_title = 2131755909;
    }
    
    /**
     * The color group spans 2131099650 to 2131100128. Although it is listed last, its band is
     * numerically the lowest: colors sit below ids, which sit below layouts, which sit below
     * strings.
     */
    public static final class ColorResources {

        /**
         * The first four colors run 2131099650 to 2131099653. abc_color_dark_text then takes
         * 2131099655, leaving 2131099654 out of this group.
         */
        public static final int abc_background_cache_hint_selector_material_dark = 2131099650;
        public static final int abc_background_cache_hint_selector_material_light = 2131099651;
        public static final int abc_btn_colored_borderless_text_material = 2131099652;
        public static final int abc_btn_colored_text_material = 2131099653;
        public static final int abc_color_dark_text = 2131099655;
        public static final int abc_color_highlight_material = 2131099656;
        public static final int abc_color_hl_text = 2131099657;
        /**
         * In each dark/light pair listed here, the _dark entry is one below its _light partner.
         * For example, abc_hint_foreground_material_dark is 2131099660 and
         * abc_hint_foreground_material_light is 2131099661.
         */
        public static final int abc_hint_foreground_material_dark = 2131099660;
        public static final int abc_hint_foreground_material_light = 2131099661;
        public static final int abc_input_method_navigation_guard = 2131099664;
        public static final int abc_primary_text_disable_only_material_dark = 2131099673;
        public static final int abc_primary_text_disable_only_material_light = 2131099674;
        public static final int abc_primary_text_material_dark = 2131099675;
        public static final int abc_primary_text_material_light = 2131099676;
        public static final int abc_search_url_text = 2131099677;
        public static final int abc_search_url_text_normal = 2131099678;
        public static final int abc_search_url_text_pressed = 2131099679;
        public static final int abc_search_url_text_selected = 2131099680;
        public static final int abc_secondary_text_material_dark = 2131099681;
        public static final int abc_secondary_text_material_light = 2131099682;
        public static final int abc_tint_btn_checkable = 2131099688;
        public static final int abc_tint_default = 2131099689;
        public static final int abc_tint_edittext = 2131099690;
        public static final int abc_tint_seek_thumb = 2131099691;
        public static final int abc_tint_spinner = 2131099692;
        public static final int abc_tint_switch_thumb = 2131099693;
        public static final int abc_tint_switch_track = 2131099694;
        /**
         * From accent_material_dark (2131099702) through bright_foreground_material_light
         * (2131099713), the twelve values are consecutive pairs. button_material_dark then resumes
         * at 2131099717.
         */
        public static final int accent_material_dark = 2131099702;
        public static final int accent_material_light = 2131099703;
        public static final int background_floating_material_dark = 2131099704;
        public static final int background_floating_material_light = 2131099705;
        public static final int background_material_dark = 2131099706;
        public static final int background_material_light = 2131099707;
        public static final int bright_foreground_disabled_material_dark = 2131099708;
        public static final int bright_foreground_disabled_material_light = 2131099709;
        public static final int bright_foreground_inverse_material_dark = 2131099710;
        public static final int bright_foreground_inverse_material_light = 2131099711;
        public static final int bright_foreground_material_dark = 2131099712;
        public static final int bright_foreground_material_light = 2131099713;
        public static final int button_material_dark = 2131099717;
        public static final int button_material_light = 2131099718;
        /**
         * The ten sign-in text colors run 2131099744 to 2131099753. All five _dark names come
         * before all five _light names, because the text after the shared prefix decides the
         * order.
         */
        public static final int common_google_signin_btn_text_dark = 2131099744;
        public static final int common_google_signin_btn_text_dark_default = 2131099745;
        public static final int common_google_signin_btn_text_dark_disabled = 2131099746;
        public static final int common_google_signin_btn_text_dark_focused = 2131099747;
        public static final int common_google_signin_btn_text_dark_pressed = 2131099748;
        public static final int common_google_signin_btn_text_light = 2131099749;
        public static final int common_google_signin_btn_text_light_default = 2131099750;
        public static final int common_google_signin_btn_text_light_disabled = 2131099751;
        public static final int common_google_signin_btn_text_light_focused = 2131099752;
        public static final int common_google_signin_btn_text_light_pressed = 2131099753;
        public static final int dim_foreground_disabled_material_dark = 2131099776;
        public static final int dim_foreground_disabled_material_light = 2131099777;
        public static final int dim_foreground_material_dark = 2131099778;
        public static final int dim_foreground_material_light = 2131099779;
        public static final int foreground_material_dark = 2131099780;
        public static final int foreground_material_light = 2131099781;
        public static final int highlighted_text_material_dark = 2131099782;
        public static final int highlighted_text_material_light = 2131099783;
        /**
         * Shade numbers are compared as text, not as numbers, so material_grey_50 (2131099817)
         * comes after material_grey_300 (2131099816): '5' sorts after '3'. The values 2131099815
         * to 2131099821 follow that text order, not the numeric order of the shades.
         */
        public static final int material_blue_grey_800 = 2131099786;
        public static final int material_blue_grey_900 = 2131099787;
        public static final int material_blue_grey_950 = 2131099788;
        public static final int material_deep_teal_200 = 2131099789;
        public static final int material_deep_teal_500 = 2131099790;
        public static final int material_grey_100 = 2131099815;
        public static final int material_grey_300 = 2131099816;
        public static final int material_grey_50 = 2131099817;
        public static final int material_grey_600 = 2131099818;
        public static final int material_grey_800 = 2131099819;
        public static final int material_grey_850 = 2131099820;
        public static final int material_grey_900 = 2131099821;
        /**
         * notification_action_color_filter (2131100103) is 282 above material_grey_900
         * (2131099821), the widest step in the color group.
         */
        public static final int notification_action_color_filter = 2131100103;
        public static final int notification_icon_bg_color = 2131100104;
        public static final int notification_material_background_media_default_color = 2131100105;
        /**
         * The primary_dark pair takes 2131100108 and 2131100109. primary_material_dark then takes
         * 2131100111, skipping 2131100110; from there the values run unbroken to 2131100128.
         */
        public static final int primary_dark_material_dark = 2131100108;
        public static final int primary_dark_material_light = 2131100109;
        public static final int primary_material_dark = 2131100111;
        public static final int primary_material_light = 2131100112;
        public static final int primary_text_default_material_dark = 2131100113;
        public static final int primary_text_default_material_light = 2131100114;
        public static final int primary_text_disabled_material_dark = 2131100115;
        public static final int primary_text_disabled_material_light = 2131100116;
        public static final int ripple_material_dark = 2131100117;
        public static final int ripple_material_light = 2131100118;
        public static final int secondary_text_default_material_dark = 2131100119;
        public static final int secondary_text_default_material_light = 2131100120;
        public static final int secondary_text_disabled_material_dark = 2131100121;
        public static final int secondary_text_disabled_material_light = 2131100122;
        public static final int switch_thumb_disabled_material_dark = 2131100123;
        public static final int switch_thumb_disabled_material_light = 2131100124;
        public static final int switch_thumb_material_dark = 2131100125;
        public static final int switch_thumb_material_light = 2131100126;
        public static final int switch_thumb_normal_material_dark = 2131100127;
        /**
         * 2131100128 is the largest color, still below the smallest id (2131296256), so the color
         * and id bands do not overlap.
         */
        public static final int switch_thumb_normal_material_light = 2131100128;
    }
}
