package com.wellelix.android.athena;

/**
 * Drawable resource identifiers.
 */
public final class DrawableResources {

    /**
     * Values run consecutively from 2130837504 to 2130837533, one per drawable in alphabetical
     * name order, with no gaps or repeats.
     */
    public static final int alert_button_bg_selector = 2130837504;
    public static final int border = 2130837505;

    public static final int icon = 2130837506;
    public static final int icon_actions = 2130837507;
    public static final int icon_catalog = 2130837508;
    public static final int icon_droid = 2130837509;
    public static final int icon_enroll = 2130837510;
    public static final int icon_error = 2130837511;
    public static final int icon_hide = 2130837512;
    public static final int icon_library = 2130837513;
    public static final int icon_log = 2130837514;
    public static final int icon_notify = 2130837515;
    public static final int icon_ok = 2130837516;
    public static final int icon_refresh = 2130837517;
    public static final int icon_show = 2130837518;
    public static final int icon_status = 2130837519;
    public static final int icon_stop = 2130837520;
    public static final int icon_warning = 2130837521;

    /**
     * Each tab has a base entry plus selected and unselected variants. The base value is always
     * one below its selected variant, for example 2130837522 and 2130837523.
     */
    public static final int tab_about = 2130837522;
    public static final int tab_about_selected = 2130837523;
    public static final int tab_about_unselected = 2130837524;
    public static final int tab_catalog = 2130837525;
    public static final int tab_catalog_selected = 2130837526;
    public static final int tab_catalog_unselected = 2130837527;
    public static final int tab_library = 2130837528;
    public static final int tab_library_selected = 2130837529;
    public static final int tab_library_unselected = 2130837530;
    public static final int tab_log = 2130837531;
    public static final int tab_log_selected = 2130837532;
    public static final int tab_log_unselected = 2130837533;
}
