package com.wellelix.android.athena;

/**
 * Menu resource identifiers.
 */
public final class MenuResources {

    /**
     * The values 2131296256 and 2131296257 differ from the same-named constants in
     * LayoutResources.
     */
    public static final int main = 2131296256;

    public static final int status = 2131296257;
}
