package com.wellelix.android.athena;

/**
 * String resource identifiers.
 */
public final class StringResources {

    /**
     * Entries are listed out of value order. about_app_name is 2131099651, between app_name at
     * 2131099650 and app_legal at 2131099652. Like the other resource classes these are
     * compile-time constants, so callers must be recompiled after a change.
     */
    public static final int about_app_name = 2131099651;
    public static final int accounts_title = 2131099725;

    public static final int alert_title = 2131099657;

    public static final int app_legal = 2131099652;
    public static final int app_name = 2131099650;
    public static final int button_cancel = 2131099654;
    public static final int button_no = 2131099656;
    public static final int button_ok = 2131099653;
    public static final int button_yes = 2131099655;

    /**
     * These two hold the lowest string values, 2131099648 and 2131099649.
     */
    public static final int config_app_name = 2131099648;
    public static final int config_enroll_input = 2131099649;

    public static final int detail_confirm_cancel = 2131099678;
    public static final int detail_confirm_delete = 2131099679;
    public static final int detail_button_add = 2131099672;
    public static final int detail_button_cancel = 2131099673;
    public static final int detail_button_delete = 2131099674;
    public static final int detail_button_download = 2131099675;
    public static final int detail_button_install = 2131099677;
    public static final int detail_open_file_error = 2131099680;
    public static final int detail_button_open = 2131099676;
    public static final int detail_open_link_error = 2131099681;
    /**
     * Shares its name with IdResources.detail_title, but this one is 2131099671 and the view id is
     * 2131361797. The class qualifier decides which is meant.
     */
    public static final int detail_title = 2131099671;

    public static final int enroll_failed = 2131099690;
    public static final int enroll_force_ssl = 2131099685;
    public static final int enroll_input = 2131099684;
    public static final int enroll_label = 2131099683;
    public static final int enroll_naive_ssl = 2131099686;
    public static final int enroll_spacer = 2131099691;
    public static final int enroll_submit = 2131099687;
    public static final int enroll_busy_message = 2131099689;
    public static final int enroll_busy_title = 2131099688;
    public static final int enroll_title = 2131099682;
    public static final int enroll_scan = 2131099692;
    public static final int scan_footer = 2131099694;
    public static final int scan_header = 2131099693;
    public static final int passcode_input = 2131099696;
    public static final int passcode_label = 2131099695;
    public static final int passcode_submit = 2131099697;

    public static final int event_logs = 2131099763;
    /**
     * The four log level strings are 2131099701 to 2131099704 in error, warning, notice, debug
     * order, not the order listed here.
     */
    public static final int status_log_debug = 2131099704;
    public static final int status_log_error = 2131099701;
    public static final int status_log_notice = 2131099703;
    public static final int status_log_warning = 2131099702;
    public static final int status_device_state = 2131099708;
    public static final int status_host_active = 2131099709;
    public static final int status_host_inactive = 2131099710;
    public static final int status_push_active = 2131099711;
    public static final int status_push_inactive = 2131099712;
    public static final int status_tunnel_active = 2131099713;
    public static final int status_tunnel_inactive = 2131099714;
    public static final int status_about = 2131099699;
    public static final int status_log = 2131099700;
    public static final int updater_action_poll = 2131099756;
    public static final int status_menu_enroll = 2131099705;
    public static final int status_menu_actions = 2131099707;
    public static final int status_menu_restart = 2131099706;
    /**
     * Mobile states run disconnected 2131099719, connecting 2131099720, connected 2131099721,
     * suspended 2131099722. Wifi states run disabling 2131099715, disabled 2131099716, enabling
     * 2131099717, enabled 2131099718.
     */
    public static final int status_state_mobile_connected = 2131099721;
    public static final int status_state_mobile_connecting = 2131099720;
    public static final int status_state_mobile_disconnected = 2131099719;
    public static final int status_state_mobile_suspended = 2131099722;
    public static final int status_state_wifi_disabled = 2131099716;
    public static final int status_state_wifi_disabling = 2131099715;
    public static final int status_state_wifi_enabled = 2131099718;
    public static final int status_state_wifi_enabling = 2131099717;
    public static final int status_title = 2131099698;

    public static final int support_text = 2131099762;
    public static final int text_about = 2131099766;

    public static final int library_install_ready = 2131099661;
    /**
     * The three priority labels are consecutive, 2131099658 to 2131099660, in suffix order.
     */
    public static final int library_priority_1 = 2131099658;
    public static final int library_priority_2 = 2131099659;
    public static final int library_priority_3 = 2131099660;

    public static final int main_title = 2131099663;
    public static final int main_catalog = 2131099665;
    public static final int main_library = 2131099664;
    public static final int main_menu_refresh = 2131099666;
    public static final int main_menu_status = 2131099668;
    public static final int main_menu_stop = 2131099667;
    public static final int main_catalog_empty = 2131099670;
    public static final int main_library_empty = 2131099669;

    public static final int cleanup_status_confirmation = 2131099757;
    public static final int cleanup_progress = 2131099759;
    public static final int information = 2131099760;
    public static final int help_head = 2131099761;
    /**
     * The four head labels are 2131099767 to 2131099770 in deviceid, ip_add, wifi_state,
     * mob_net_state order.
     */
    public static final int head_ip_add = 2131099768;
    public static final int head_mob_net_state = 2131099770;
    public static final int head_wifi_state = 2131099769;
    public static final int head_deviceid = 2131099767;
    public static final int title_about = 2131099764;
    public static final int title_logs = 2131099765;

    public static final int installer_title = 2131099728;
    public static final int messenger_dismiss = 2131099730;

    public static final int library_download_pending = 2131099662;
    public static final int messenger_title = 2131099729;
    public static final int collector_action_process = 2131099726;
    public static final int accounts_help = 2131099723;
    public static final int installer_help = 2131099727;
    public static final int accounts_begin = 2131099724;
    public static final int touchdown_notification = 2131099755;
    public static final int mdm_deactivate_confirmation = 2131099758;
    public static final int policy_button = 2131099735;
    public static final int policy_reason_encryption = 2131099737;
    /**
     * policy_password_quality_0 to policy_password_quality_5 take consecutive values 2131099748 to
     * 2131099753 in suffix order, although they are listed out of order here.
     */
    public static final int policy_password_quality_3 = 2131099751;
    public static final int policy_notification = 2131099731;
    public static final int policy_password_quality_0 = 2131099748;
    public static final int policy_password_lowercase = 2131099747;
    public static final int policy_password_quality_4 = 2131099752;
    public static final int policy_password_quality_1 = 2131099749;
    public static final int policy_title_administrator = 2131099734;
    public static final int policy_warning = 2131099754;
    public static final int policy_title_password = 2131099732;
    public static final int policy_password_quality_5 = 2131099753;
    public static final int policy_title_encryption = 2131099733;
    public static final int policy_password_symbol = 2131099744;
    public static final int policy_password_nonletter = 2131099745;
    public static final int policy_reason_administrator = 2131099738;
    public static final int policy_reason_password = 2131099736;
    public static final int policy_password_quality_2 = 2131099750;
    public static final int policy_password_length = 2131099741;
    public static final int policy_password_letter = 2131099742;
    public static final int policy_password_number = 2131099743;
    /**
     * The unnumbered policy_password_quality, at 2131099740, stands apart from the numbered
     * variants that start at 2131099748.
     */
    public static final int policy_password_quality = 2131099740;
    public static final int policy_password_requirements = 2131099739;
    public static final int policy_password_uppercase = 2131099746;
}
