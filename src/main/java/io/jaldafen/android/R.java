package io.jaldafen.android;

public final class R {
    private R() {}

    public static final class anim {
        public static final int cq_no_animation = 2130771992;
        public static final int hide_full_image_anim = 2130771998;
        public static final int show_full_image_anim = 2130772015;

        private anim() {}
    }

    public static final class array {
        public static final int com_google_android_gms_fonts_certs = 2130903077;
        public static final int com_google_android_gms_fonts_certs_dev = 2130903078;
        public static final int com_google_android_gms_fonts_certs_prod = 2130903079;
        public static final int preloaded_fonts = 2130903080;

        private array() {}
    }

    public static final class attr {
        public static final int colorAccentImpl = 2130968841;
        public static final int colorPrimaryDarkImpl = 2130968894;
        public static final int cq_auto_hide_fab = 2130968991;
        public static final int cq_icon_fab = 2130968992;
        public static final int cq_location_fab = 2130968993;
        public static final int cq_margin_fab = 2130968994;
        public static final int cq_notification_icon = 2130968995;
        public static final int cq_show_social_labels = 2130968996;
        public static final int cq_visibility_background = 2130968997;
        public static final int colorDialogBkg = 2130968852;
        public static final int colorCountryName = 2130968851;
        public static final int colorCountryCode = 2130968850;
        public static final int colorErrorTitleText = 2130968863;
        public static final int colorErrorDescriptionText = 2130968862;
        public static final int colorErrorBkg = 2130968860;
        public static final int colorDialogDescriptionText = 2130968854;
        public static final int colorDialogHintMessageText = 2130968855;
        public static final int colorDialogMessageText = 2130968856;
        public static final int colorDialogTitleText = 2130968857;
        public static final int colorDialogBottomPanelBkg = 2130968853;
        public static final int colorDialogTopPanelBkg = 2130968858;
        public static final int colorHistoryDialogsBkg = 2130968864;
        public static final int colorHistoryDialogsTitleText = 2130968865;
        public static final int colorHistoryDialogsTopPanelBkg = 2130968866;
        public static final int colorSearchCountryHint = 2130968901;
        public static final int colorSizeErrorDescriptionText = 2130968909;
        public static final int colorSizeErrorBkg = 2130968907;
        public static final int colorUnreadCountText = 2130968926;
        public static final int colorSizeErrorTitleText = 2130968910;
        public static final int colorSizeErrorButton = 2130968908;

        private attr() {}
    }

    public static final class color {
        public static final int colorAccentImpl = 2131099766;
        public static final int colorAdminNameText = 2131099767;
        public static final int colorAlertDialogMessage = 2131099768;
        public static final int colorAlertDialogTitle = 2131099769;
        public static final int colorBadgeBkg = 2131099770;
        public static final int colorBadgeText = 2131099771;
        public static final int colorBkgTouchOutside = 2131099772;
        public static final int colorBottomSheetBkg = 2131099773;
        public static final int colorCqPhonePrefix = 2131099778;
        public static final int colorDialogBkg = 2131099779;
        public static final int colorErrorLoadImageText = 2131099780;
        public static final int colorFacebookBkg = 2131099781;
        public static final int colorFbMainBkg = 2131099782;
        public static final int colorFloatButtonBkg = 2131099783;
        public static final int colorFullImageBkg = 2131099784;
        public static final int colorInputBarHintText = 2131099785;
        public static final int colorInputBarText = 2131099786;
        public static final int colorInputBorder = 2131099787;
        public static final int colorLabelBkg = 2131099788;
        public static final int colorLabelText = 2131099789;
        public static final int colorPrimaryDarkImpl = 2131099792;
        public static final int colorProgressBar = 2131099793;
        public static final int colorReconnectText = 2131099794;
        public static final int colorRedTextItemMenuBottomSheet = 2131099795;
        public static final int colorSeparator = 2131099796;
        public static final int colorSnackBarBan = 2131099797;
        public static final int colorSnackBarTextBan = 2131099798;
        public static final int colorStatusBarDark = 2131099799;
        public static final int colorStatusBarLight = 2131099800;
        public static final int colorTelegramBkg = 2131099801;
        public static final int colorTextItemMenuBottomSheet = 2131099802;
        public static final int colorTitleError = 2131099803;
        public static final int colorViberBkg = 2131099804;
        public static final int colorVkBkg = 2131099805;
        public static final int colorWhatsappBkg = 2131099806;
        public static final int color_error_load_image_text = 2131099807;
        public static final int color_full_image_bkg = 2131099808;
        public static final int colorCqNotify = 2131099777;
        public static final int colorButton = 2131099776;

        private color() {}
    }

    public static final class drawable {
        public static final int cq_ic_error = 2131230950;
        public static final int ic_cq_lib_share = 2131231078;
        public static final int ic_cq_lib_save_image = 2131231077;
        public static final int ic_cq_lib_back_arrow = 2131231076;
        public static final int ic_logo_dashly = 2131231122;
        public static final int ic_launcher_lib_foreground = 2131231119;
        public static final int ic_launcher_lib_background = 2131231118;
        public static final int ic_grey_circle_placrholder = 2131231109;
        public static final int ic_cq_send_message = 2131231086;
        public static final int cq_label_bkg = 2131230953;
        public static final int cq_input_bkg = 2131230952;
        public static final int ic_cq_whatsapp = 2131231091;
        public static final int ic_cq_vk = 2131231090;
        public static final int ic_cq_viber = 2131231089;
        public static final int ic_cq_telegram = 2131231088;
        public static final int ic_cq_instagram = 2131231075;
        public static final int ic_cq_facebook = 2131231073;
        public static final int admin_icon_bkg = 2131230857;
        public static final int ic_cq_book = 2131231064;
        public static final int ic_cq_logo_carrot = 2131231079;
        public static final int ic_cq_search = 2131231085;
        public static final int ic_cq_refresh = 2131231084;
        public static final int ic_cq_photo = 2131231083;
        public static final int ic_cq_notification = 2131231082;
        public static final int ic_cq_mobile_block_popup = 2131231081;
        public static final int ic_cq_message = 2131231080;
        public static final int ic_cq_file = 2131231074;
        public static final int ic_cq_edit = 2131231072;
        public static final int ic_cq_delete_red_24dp = 2131231071;
        public static final int ic_cq_content_copy_gray_24dp = 2131231070;
        public static final int ic_cq_close_green_24dp = 2131231068;
        public static final int ic_cq_chevron_up = 2131231067;
        public static final int ic_cq_chevron_down = 2131231066;
        public static final int ic_cq_burger = 2131231065;
        public static final int ic_cq_close_white_24dp = 2131231069;
        public static final int cq_popup_bkg = 2131230954;
        public static final int cq_powered_by_popup_bkg = 2131230955;
        public static final int cq_ripple_rectangle_effect = 2131230957;
        public static final int cq_ripple_effect = 2131230956;
        public static final int ic_cq_smiles_grey_24 = 2131231087;
        public static final int cq_close_pop_up_bkg = 2131230949;
        public static final int cq_ic_link = 2131230951;
        public static final int cq_send_message_bkg = 2131230958;
        public static final int cq_badge_bkg = 2131230948;
        public static final int ic_cq_zero_conversations_list = 2131231093;
        public static final int ic_cq_attach_file = 2131231063;
        public static final int bkg_close_last_message_button = 2131230876;
        public static final int ic_cq_arrow_down = 2131231062;
        public static final int ic_cq_write = 2131231092;

        private drawable() {}
    }

    public static final class font {
        public static final int roboto = 2131296256;
        public static final int roboto_medium = 2131296257;
        public static final int roboto_thin = 2131296258;

        private font() {}
    }

    public static final class id {
        public static final int bottom_bar = 2131361944;
        public static final int smiles_image_button = 2131363397;
        public static final int xxxx = 2131363915;
        public static final int error_container = 2131362238;
        public static final int close_last_message_button = 2131362082;
        public static final int send_message_image_button = 2131363382;
        public static final int vk_text_view = 2131363895;
        public static final int vk_card_view = 2131363894;
        public static final int vk_button = 2131363893;
        public static final int telegram_text_view = 2131363519;
        public static final int telegram_card_view = 2131363518;
        public static final int telegram_button = 2131363517;
        public static final int whatsapp_text_view = 2131363902;
        public static final int whatsapp_card_view = 2131363901;
        public static final int whatsapp_button = 2131363900;
        public static final int instagram_text_view = 2131362545;
        public static final int instagram_card_view = 2131362544;
        public static final int instagram_button = 2131362543;
        public static final int fb_text_view = 2131362431;
        public static final int fb_card_view = 2131362430;
        public static final int fb_button = 2131362429;
        public static final int viber_text_view = 2131363879;
        public static final int viber_card_view = 2131363878;
        public static final int viber_button = 2131363877;
        public static final int close_calendly_button = 2131362080;
        public static final int dialog_fragment_root = 2131362185;
        public static final int dialog_container = 2131362184;
        public static final int icon_admin_card = 2131362524;
        public static final int icon_admin_image_view = 2131362525;
        public static final int separator_view = 2131363383;
        public static final int popup_web_view = 2131363251;
        public static final int popup_web_view_container = 2131363252;
        public static final int main_container = 2131363049;
        public static final int main_popup_scroll = 2131363050;
        public static final int powered_by_main_cl = 2131363255;
        public static final int powered_by_popup_tv = 2131363256;
        public static final int main_bkg_view = 2131363048;
        public static final int load_progress_bar_container = 2131363042;
        public static final int load_progress_bar = 2131363041;
        public static final int reload_button_text_view = 2131363322;
        public static final int close_error_dialog_button = 2131362081;
        public static final int message_error_text_view = 2131363109;
        public static final int title_error_text_view = 2131363563;
        public static final int phone_prefix_first_symbol = 2131363247;
        public static final int phone_prefix_arrow = 2131363246;
        public static final int phone_prefix_flag = 2131363248;
        public static final int calendly_web_view = 2131362058;
        public static final int title_text_view = 2131363566;
        public static final int title_calendly_LL = 2131363562;
        public static final int phone_prefix = 2131363245;
        public static final int message_text_view = 2131363110;
        public static final int input_message_edit_text = 2131362541;
        public static final int web_view_container = 2131363898;
        public static final int web_view = 2131363897;
        public static final int fab_main = 2131362425;
        public static final int fab_main_card_view = 2131362426;
        public static final int fab_main_text_view = 2131362427;
        public static final int TOP_LEFT = 2131361813;
        public static final int TOP_RIGHT = 2131361814;
        public static final int BOTTOM_LEFT = 2131361795;
        public static final int BOTTOM_RIGHT = 2131361796;
        public static final int attach_file_image_button = 2131361921;
        public static final int label_text_view = 2131362634;
        public static final int label_card = 2131362633;
        public static final int bubble_unread_conversations_count_text_view = 2131362053;
        public static final int close_popup_btn = 2131362083;
        private id() {}
    }

    public static final class layout {
        public static final int carrot_web_view_layout = 2131558564;
        public static final int error_size_alert_dialog_sdk = 2131558692;
        public static final int activity_calendly = 2131558484;
        public static final int cq_sdk_fragment_dialog = 2131558567;
        public static final int popup_layout = 2131559084;
        public static final int fab_layout = 2131558832;
        public static final int popup_layout_temp = 2131559085;
        public static final int activity_push_tap = 2131558485;

        private layout() {}
    }

    public static final class string {
        public static final int cq_lib_save_success = 2131951909;
        public static final int copy_text_error_message = 2131951905;
        public static final int list_message_bot_calendly = 2131952973;
        public static final int incorrect_file_type_title = 2131952293;
        public static final int contact_hint_text = 2131951903;
        public static final int whatsapp_base_url_str = 2131953709;
        public static final int vk_base_url_str = 2131953705;
        public static final int viber_base_url_str = 2131953704;
        public static final int list_write_button = 2131952981;
        public static final int telegram_base_url_str = 2131953442;
        public static final int open_chat = 2131953287;
        public static final int instagram_base_url_str = 2131952304;
        public static final int contact_hint_phone = 2131951902;
        public static final int contact_hint_name = 2131951901;
        public static final int list_history_section = 2131952970;
        public static final int facebook_base_url_str = 2131952165;
        public static final int chat_unsupported_message = 2131951877;
        public static final int list_message_bot_answer_field = 2131952971;
        public static final int bot_answer_hint = 2131951721;
        public static final int contact_input_thanks = 2131951904;
        public static final int cq_your_data_is_saved = 2131951913;
        public static final int button_load_error_str = 2131951854;
        public static final int bot_answer_phone_hint = 2131951723;
        public static final int list_message_bot_buttons = 2131952972;
        public static final int bot_answer_name_hint = 2131951722;
        public static final int delete_message_error_message = 2131951941;
        public static final int copy_text_message = 2131951906;
        public static final int incorrect_file_type_message = 2131952292;
        public static final int delete_message = 2131951940;
        public static final int message_air_mode_error_str = 2131953118;
        public static final int error_file_size_title = 2131952145;
        public static final int vote_comment_thanks = 2131953707;
        public static final int list_time_just_now = 2131952979;
        public static final int plese_vote_operator = 2131953311;
        public static final int list_message_vote = 2131952976;
        public static final int list_time_minutes_ago = 2131952980;
        public static final int list_message_deleted = 2131952974;
        public static final int bot_answer_email_hint = 2131951720;
        public static final int input_message_hint_text = 2131952303;
        public static final int list_message_popup = 2131952975;
        public static final int chat_date_yesterday = 2131951867;
        public static final int chat_error_no_internet_message = 2131951872;
        public static final int title_load_other_error_str = 2131953561;
        public static final int image_str = 2131952269;
        public static final int list_collapse_group = 2131952968;
        public static final int file_size_kb = 2131952171;
        public static final int list_status_offline = 2131952977;
        public static final int repeat = 2131953360;
        public static final int file_str = 2131952173;
        public static final int chat_retry = 2131951875;
        public static final int cq_choose_time_calendly_title = 2131951908;
        public static final int error_image_size_title = 2131952149;
        public static final int title_air_mode_error_str = 2131953507;
        public static final int cq_lib_share_intent_title = 2131951910;
        public static final int error_image_size_message = 2131952148;
        public static final int message_load_other_error_str = 2131953120;
        public static final int chat_error_no_internet_title = 2131951873;
        public static final int vote_comment_hint = 2131953706;
        public static final int empty_conversation_list_message = 2131952100;
        public static final int empty_conversation_list_title = 2131952101;
        public static final int cq_search_hint = 2131951912;
        public static final int file_size_mb = 2131952172;
        public static final int error_file_size_message = 2131952144;
        public static final int list_status_online = 2131952978;
        public static final int chat_scroll_to_bottom = 2131951876;
        public static final int error_cancel_button = 2131952140;
        public static final int images_str = 2131952270;
        public static final int chat_error_airplane_message = 2131951868;
        public static final int popup_powered_by_start_text = 2131953312;
        public static final int write_to_fb = 2131953713;
        public static final int title_load_error_str = 2131953560;
        public static final int message_load_error_str = 2131953119;
        public static final int chat_date_today = 2131951866;
        public static final int chat_error_airplane_title = 2131951869;
        public static final int file_size_b = 2131952170;
        public static final int chat_open_article = 2131951874;
        public static final int cq_lib_something_wrong = 2131951911;
        public static final int files_str = 2131952174;
        public static final int write_to_whatsapp = 2131953718;
        public static final int write_to_vk = 2131953717;
        public static final int write_to_tg = 2131953715;
        public static final int write_to_viber = 2131953716;
        public static final int chat_error_generic_title = 2131951871;
        public static final int write_to_instagram = 2131953714;
        public static final int chat_error_generic_message = 2131951870;
        public static final int contact_hint_email = 2131951900;

        private string() {}
    }

    public static final class style {
        public static final int closePopUpImageButtonStyle = 2132018469;
        public static final int LightCqSdkBottomSheetTheme = 2132017496;
        public static final int FullScreenDialog = 2132017493;
        public static final int DarkCqSdkBottomSheetTheme = 2132017483;
        public static final int DialogAnimationFade = 2132017486;
        public static final int NoDialogAnimation = 2132017525;
        public static final int DialogAlert = 2132017485;
        public static final int popUpStyle = 2132018478;
        public static final int CarrotProgressBar = 2132017479;
        public static final int DarkCqSdkTheme = 2132017484;
        public static final int Translucent = 2132018055;
        public static final int CarrotInputMessageEditTextStyle = 2132017478;
        public static final int LightCqSdkTheme = 2132017497;

        private style() {}
    }

    public static final class styleable {
        public static final int[] FloatingButton = new int[] {2130968991, 2130968992, 2130968993, 2130968994, 2130968995, 2130968996, 2130968997};
        public static final int FloatingButton_cq_icon_fab = 1;
        public static final int FloatingButton_cq_auto_hide_fab = 0;
        public static final int FloatingButton_cq_margin_fab = 3;
        public static final int FloatingButton_cq_location_fab = 2;
        public static final int FloatingButton_cq_notification_icon = 4;
        public static final int FloatingButton_cq_visibility_background = 6;
        public static final int FloatingButton_cq_show_social_labels = 5;

        private styleable() {}
    }

    public static final class xml {
        public static final int provider_paths = 2132148230;

        private xml() {}
    }
}
