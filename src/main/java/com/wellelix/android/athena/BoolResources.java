package com.wellelix.android.athena;

/**
 * Boolean resource identifiers.
 */
public final class BoolResources {

    /**
     * The four flags take consecutive values, 2131230720 through 2131230723, in alphabetical name
     * order.
     */
    public static final int config_enroll_force_ssl = 2131230720;
    public static final int config_enroll_naive_ssl = 2131230721;
    public static final int config_enroll_scan_enabled = 2131230722;
    public static final int config_enroll_silently = 2131230723;
}
