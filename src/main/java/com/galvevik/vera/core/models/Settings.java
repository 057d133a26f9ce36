package com.galvevik.vera.core.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;

/**
 * The app's preferences. All of them share one private preferences file; each getter returns its
 * default when the key is absent.
 */
public class Settings {

    private static final String SETTINGS_FILE_NAME = "settings-storage";

    private static final String KEY_THEME = "theme";
    private static final String KEY_SOFTPHONE_HOME_NETWORK = "softphoneOverHomeNetwork";
    private static final String KEY_SOFTPHONE_ROAMING = "softphoneOverRoaming";
    private static final String KEY_GSM_CALLBACK = "gsmCallBack";
    private static final String KEY_SOFTPHONE_4G = "softphoneOn4G";
    private static final String KEY_SOFTPHONE_WIFI = "softphoneOnWifi";
    private static final String KEY_SECURE_CALLS_4G = "secureCallsOn4G";
    private static final String KEY_SECURE_CALLS_WIFI = "secureCallsOnWifi";
    /**
     * Per-number keys are this prefix plus the number, e.g. "secureCall_+4790001002".
     */
    private static final String KEY_CONTACT_SECURE_CALL = "secureCall_";
    private static final String KEY_OVERLAY_CALL_BUTTON = "overlayCallButton";
    private static final String KEY_PRECALL_SERVICE = "preCallService";
    private static final String KEY_PRECALL_PROMOTING_LAST_DISPLAY = "preCallServicePromotingLastDisplay";
    private static final String KEY_REPORT_ON_DEMAND = "reportOnDemand";
    private static final String KEY_REPORT_ON_DEMAND_ID = "reportOnDemandId";
    private static final String KEY_FLOATING_BUTTON_X = "floatingButtonX";
    private static final String KEY_FLOATING_BUTTON_Y = "floatingButtonY";
    private static final String KEY_ANALYTICS = "analyticsAllowed";
    private static final String KEY_BIOMETRIC = "biometricAuthentication";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @param theme 1 for the default theme, 2 for the black one.
     */
    public static void setPreferedTheme(Context context, int theme) {
        prefs(context).edit().putInt(KEY_THEME, theme).apply();
    }

    /**
     * @return 1 for the default theme, 2 for the black one.
     */
    public static int getPreferedTheme(Context context) {
        return prefs(context).getInt(KEY_THEME, 1);
    }

    /*
     * Softphone use, chosen by the user.
     */

    public static boolean isSoftphoneOverHomeNetwork(Context context) {
        return prefs(context).getBoolean(KEY_SOFTPHONE_HOME_NETWORK, true);
    }

    public static boolean isSoftphoneOverRoaming(Context context) {
        return prefs(context).getBoolean(KEY_SOFTPHONE_ROAMING, false);
    }

    public static boolean isGSMCallBackActivated(Context context) {
        return prefs(context).getBoolean(KEY_GSM_CALLBACK, false);
    }

    public static boolean isPreferedSoftphoneOn4G(Context context) {
        return prefs(context).getBoolean(KEY_SOFTPHONE_4G, false);
    }

    public static boolean isPreferedSoftphoneOnWifi(Context context) {
        return prefs(context).getBoolean(KEY_SOFTPHONE_WIFI, true);
    }

    /*
     * Secure (end-to-end encrypted) calls. Both preferences are seeded from the profile the first
     * time, hence the existence checks.
     */

    public static boolean doesSecureCall4gExist(Context context) {
        return prefs(context).contains(KEY_SECURE_CALLS_4G);
    }

    public static boolean doesSecureCallWifiExist(Context context) {
        return prefs(context).contains(KEY_SECURE_CALLS_WIFI);
    }

    public static boolean isPreferredSecureCallsOn4G(Context context) {
        return prefs(context).getBoolean(KEY_SECURE_CALLS_4G, false);
    }

    public static void setPreferredSecureCallsOn4G(Context context, boolean enable) {
        prefs(context).edit().putBoolean(KEY_SECURE_CALLS_4G, enable).apply();
    }

    public static boolean isPreferredSecureCallsOnWifi(Context context) {
        return prefs(context).getBoolean(KEY_SECURE_CALLS_WIFI, false);
    }

    public static void setPreferredSecureCallsOnWifi(Context context, boolean enable) {
        prefs(context).edit().putBoolean(KEY_SECURE_CALLS_WIFI, enable).apply();
    }

    /**
     * Remembers whether the last call to this number was a secure one.
     */
    public static void setContactSecureCallPreferred(Context context, String number, boolean secure) {
        if (number == null) {
            return;
        }
        prefs(context).edit().putBoolean(KEY_CONTACT_SECURE_CALL + number, secure).apply();
    }

    public static boolean getContactSecureCallPreferred(Context context, String number) {
        return number != null && prefs(context).getBoolean(KEY_CONTACT_SECURE_CALL + number, false);
    }

    /*
     * Floating call button and pre-call service.
     */

    public static boolean isOverlayCallButton(Context context) {
        return prefs(context).getBoolean(KEY_OVERLAY_CALL_BUTTON, false);
    }

    public static void setOverlayCallButton(Context context, boolean enable) {
        prefs(context).edit().putBoolean(KEY_OVERLAY_CALL_BUTTON, enable).apply();
    }

    public static boolean isPreCallService(Context context) {
        return prefs(context).getBoolean(KEY_PRECALL_SERVICE, false);
    }

    /**
     * @return true once the user has chosen, either way.
     */
    public static boolean isPreCallServiceHasBeenSet(Context context) {
        return prefs(context).contains(KEY_PRECALL_SERVICE);
    }

    public static void setPreCallService(Context context, boolean enable) {
        prefs(context).edit().putBoolean(KEY_PRECALL_SERVICE, enable).apply();
    }

    /**
     * @return when the pre-call service was last promoted (ms since the epoch), 0 if never.
     */
    public static long getPromotingPreCallServiceLastDisplay(Context context) {
        return prefs(context).getLong(KEY_PRECALL_PROMOTING_LAST_DISPLAY, 0);
    }

    public static void setPromotingPrecallServiceLastDisplay(Context context) {
        prefs(context).edit().putLong(KEY_PRECALL_PROMOTING_LAST_DISPLAY, System.currentTimeMillis()).apply();
    }

    /**
     * @return the last position the user moved the floating button to, or null if never moved.
     */
    public static Point getFloatingButtonPosition(Context context) {
        SharedPreferences sp = prefs(context);
        if (!sp.contains(KEY_FLOATING_BUTTON_X) || !sp.contains(KEY_FLOATING_BUTTON_Y)) {
            return null;
        }
        return new Point(sp.getInt(KEY_FLOATING_BUTTON_X, 0), sp.getInt(KEY_FLOATING_BUTTON_Y, 0));
    }

    public static void setFloatingButtonPosition(Context context, Point position) {
        prefs(context).edit().putInt(KEY_FLOATING_BUTTON_X, position.x).putInt(KEY_FLOATING_BUTTON_Y, position.y).apply();
    }

    /*
     * Report on demand: a push asks the app to send a crash report tagged with an id.
     */

    public static boolean isReportOnDemand(Context context) {
        return prefs(context).getBoolean(KEY_REPORT_ON_DEMAND, false);
    }

    public static String getReportOnDemandId(Context context) {
        return prefs(context).getString(KEY_REPORT_ON_DEMAND_ID, null);
    }

    /**
     * @return false when the preference could not be written.
     */
    public static boolean enableReportOnDemand(Context context, boolean enable, String reportId) {
        SharedPreferences.Editor editor = prefs(context).edit().putBoolean(KEY_REPORT_ON_DEMAND, enable);
        if (enable) {
            editor.putString(KEY_REPORT_ON_DEMAND_ID, reportId);
        } else {
            editor.remove(KEY_REPORT_ON_DEMAND_ID);
        }
        return editor.commit();
    }

    /*
     * Privacy and login.
     */

    public static boolean isAnalyticsAllowed(Context context) {
        return prefs(context).getBoolean(KEY_ANALYTICS, true);
    }

    public static void setAnalyticsAllowed(Context context, boolean allowed) {
        prefs(context).edit().putBoolean(KEY_ANALYTICS, allowed).apply();
    }

    public static boolean isBiometricAuthenticationAllowed(Context context) {
        return prefs(context).getBoolean(KEY_BIOMETRIC, false);
    }

    public static void setBiometricAuthenticationAllowed(Context context, boolean allowed) {
        prefs(context).edit().putBoolean(KEY_BIOMETRIC, allowed).apply();
    }
}
