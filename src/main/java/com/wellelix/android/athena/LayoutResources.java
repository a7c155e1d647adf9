package com.wellelix.android.athena;

/**
 * Layout identifiers, consecutive from 2130903040 (accounts) to 2130903061 (status) in
 * alphabetical name order: 22 entries with no gaps.
 */
public final class LayoutResources {

    public static final int accounts = 2130903040;

    public static final int detail = 2130903041;

    public static final int enroll = 2130903042;

    public static final int installer = 2130903043;

    public static final int installer_item = 2130903044;

    public static final int layout_about = 2130903045;

    public static final int layout_admin_enable_popup = 2130903046;

    public static final int layout_log = 2130903047;

    public static final int library = 2130903048;

    public static final int list_item_log = 2130903049;

    public static final int log = 2130903050;

    /**
     * Shares its name with MenuResources.main but not its value, so the class qualifier decides
     * which resource is meant.
     */
    public static final int main = 2130903051;

    public static final int messenger = 2130903052;

    public static final int passcode = 2130903053;

    public static final int policy = 2130903054;

    public static final int prompt_checkbox = 2130903055;

    public static final int prompt_choice = 2130903056;

    public static final int prompt_password = 2130903057;

    public static final int prompt_static = 2130903058;

    public static final int prompt_text = 2130903059;

    public static final int scan = 2130903060;

    public static final int status = 2130903061;
}
