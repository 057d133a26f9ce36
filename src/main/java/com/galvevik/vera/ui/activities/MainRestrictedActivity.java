package com.galvevik.vera.ui.activities;

/**
 * The home screen of an account in restricted-app mode (ApplicationRestricted, only in builds
 * with RestTarget.SUPPORT_RESTRICTED_APP). Nothing in the code tells it apart from the home
 * screen: it shows the same one.
 */
public class MainRestrictedActivity extends MainActivity {
}
