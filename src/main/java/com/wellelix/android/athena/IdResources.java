package com.wellelix.android.athena;

/**
 * View identifiers. These are compile-time constants, so classes that use them compile the numbers
 * in directly. Changing a value here therefore also requires recompiling every caller. Values span
 * 2131361792 (accounts_icon) to 2131361904 (status_menu_actions).
 */
public final class IdResources {

    /**
     * Source order does not follow value order. accept_button is 2131361845 while accounts_help is
     * 2131361794, so neighbouring names say nothing about neighbouring values.
     */
    public static final int accept_button = 2131361845;
    public static final int accounts_help = 2131361794;

    /**
     * The detail groups are numbered by value rather than by name. detail_1 is 2131361800,
     * followed by detail_1_status 2131361801 and detail_1_add 2131361802, and then detail_2 at
     * 2131361803.
     */
    public static final int detail_2_percent = 2131361805;
    public static final int detail_3_delete = 2131361809;
    public static final int detail_4_delete = 2131361812;
    public static final int detail_5_delete = 2131361815;
    public static final int detail_author = 2131361798;
    public static final int detail_icon = 2131361796;
    public static final int detail_1 = 2131361800;
    public static final int detail_2 = 2131361803;
    public static final int detail_2_length = 2131361807;
    public static final int detail_3 = 2131361808;
    public static final int detail_3_download = 2131361810;
    public static final int detail_4 = 2131361811;
    public static final int detail_4_open = 2131361813;
    public static final int detail_5 = 2131361814;
    public static final int detail_5_install = 2131361816;
    public static final int detail_blurb = 2131361817;
    public static final int detail_1_status = 2131361801;
    public static final int detail_1_add = 2131361802;
    public static final int detail_2_cancel = 2131361804;
    public static final int detail_2_progress = 2131361806;
    public static final int detail_title = 2131361797;
    public static final int detail_version = 2131361799;

    public static final int enroll_prompts = 2131361823;
    public static final int enroll_scroller = 2131361818;

    public static final int footer_title = 2131361841;
    public static final int information_layout = 2131361835;
    public static final int user_info_text = 2131361834;
    public static final int titleLayout = 2131361831;
    public static final int bottomLayout = 2131361833;
    public static final int eula_text = 2131361842;
    public static final int separator = 2131361843;
    public static final int view_log_tv = 2131361840;

    public static final int installer_help = 2131361827;
    public static final int installer_item_icon = 2131361829;
    public static final int installer_item_name = 2131361830;
    public static final int installer_list = 2131361828;

    public static final int accounts_begin = 2131361795;
    public static final int accounts_icon = 2131361792;
    public static final int accounts_type = 2131361793;
    public static final int enroll_input = 2131361820;
    public static final int enroll_spacer = 2131361825;
    public static final int enroll_submit = 2131361824;
    public static final int enroll_force_ssl = 2131361821;
    public static final int enroll_label = 2131361819;
    public static final int enroll_naive_ssl = 2131361822;
    public static final int deviceIdtv = 2131361836;
    public static final int decline_button = 2131361844;
    public static final int enroll_scan = 2131361826;
    public static final int ipAddtv = 2131361837;
    public static final int mobNettv = 2131361839;
    /**
     * The passcode, policy, prompt and scan ids start at 2131361877. The values 2131361869 to
     * 2131361876 belong to the main and messenger entries further down.
     */
    public static final int passcode_input = 2131361878;
    public static final int passcode_label = 2131361877;
    public static final int passcode_submit = 2131361879;
    public static final int policy_button = 2131361890;
    public static final int policy_password_nonletter = 2131361887;
    public static final int policy_password_lowercase = 2131361889;
    public static final int policy_password_length = 2131361883;
    public static final int policy_password_requirements = 2131361881;
    public static final int policy_password_symbol = 2131361886;
    public static final int policy_password_letter = 2131361884;
    public static final int policy_password_uppercase = 2131361888;
    public static final int policy_password_number = 2131361885;
    public static final int policy_password_quality = 2131361882;
    public static final int policy_reason = 2131361880;
    public static final int prompt_input = 2131361891;
    public static final int prompt_label = 2131361892;
    public static final int scan_preview = 2131361893;
    public static final int scan_header = 2131361894;
    public static final int scan_footer = 2131361895;
    public static final int status_device_state = 2131361898;
    public static final int status_host_box = 2131361846;
    public static final int status_host_icon = 2131361847;
    public static final int status_host_text = 2131361848;
    public static final int status_push_box = 2131361849;
    public static final int status_push_icon = 2131361850;
    public static final int status_push_text = 2131361851;
    public static final int status_title = 2131361896;
    public static final int status_tunnel_box = 2131361852;
    public static final int status_tunnel_icon = 2131361853;
    public static final int status_tunnel_text = 2131361854;
    public static final int status_legal = 2131361897;
    public static final int status_about = 2131361832;
    public static final int status_log = 2131361855;
    /**
     * The three status menu entries take 2131361902 to 2131361904, right after the main menu's
     * 2131361899 to 2131361901.
     */
    public static final int status_menu_enroll = 2131361902;
    public static final int status_menu_restart = 2131361903;
    public static final int status_menu_actions = 2131361904;

    public static final int messenger_message = 2131361875;
    public static final int messenger_dismiss = 2131361876;
    /**
     * At 2131361838 this falls between ipAddtv (2131361837) and mobNettv (2131361839).
     */
    public static final int wifiStatetv = 2131361838;

    public static final int library_author = 2131361858;
    public static final int library_download = 2131361861;
    public static final int library_icon = 2131361856;
    public static final int library_length = 2131361864;
    public static final int library_percent = 2131361862;
    public static final int library_progress = 2131361863;
    public static final int library_title = 2131361857;
    public static final int library_status = 2131361860;
    public static final int library_version = 2131361859;

    public static final int log_level = 2131361866;
    public static final int log_message = 2131361867;
    public static final int log_source = 2131361865;
    public static final int log_time = 2131361868;

    public static final int main_catalog_empty = 2131361874;
    public static final int main_catalog_list = 2131361873;
    public static final int main_catalog_tab = 2131361872;
    public static final int main_library_empty = 2131361871;
    public static final int main_library_list = 2131361870;
    public static final int main_library_tab = 2131361869;

    /**
     * By value, main_menu_stop (2131361900) sits between refresh (2131361899) and status
     * (2131361901), unlike the order listed here.
     */
    public static final int main_menu_refresh = 2131361899;
    public static final int main_menu_status = 2131361901;
    public static final int main_menu_stop = 2131361900;
}
