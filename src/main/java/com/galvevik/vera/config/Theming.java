package com.galvevik.vera.config;

import com.galvevik.vera.BuildConfig;

/**
 * Theming configuration for the application.
 */
public class Theming {

    /*
     * Define whether user can select himself between default theme mode and dark mode.
     */
    public static final boolean ALLOW_SWITCH_THEME = BuildConfig.DEBUG;

    /*
     * Align the main page contents at the top instead of center view.
     */
    public static final boolean MAIN_PAGE_VERTICAL_ALIGN_TOP = true;

}
