package com.galvevik.vera.utils;

import android.content.Context;

import com.galvevik.vera.App;
import com.galvevik.vera.core.models.DeviceProperties;
import com.galvevik.vera.core.models.Domain;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Crash reporting: starts Firebase for it and tags the reports with the device, the server domain
 * and, on demand, a report id. Offline the reports wait; nothing here blocks.
 */
public class CrashlyticsUtils {

    private static final String KEY_DEVICE = "deviceId";
    private static final String KEY_DOMAIN = "domain";
    private static final String KEY_REPORT = "reportId";

    /**
     * Must run before the first log line, as Logger writes to Crashlytics.
     */
    public static void init(Context context) {
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context);
        }
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }

    public static void setDeviceKey() {
        FirebaseCrashlytics.getInstance().setCustomKey(KEY_DEVICE, String.valueOf(DeviceProperties.getDeviceID()));
    }

    /**
     * Tags the reports with the stored domain, or "none".
     */
    public static void setDomainKey() {
        String domain = App.getAppContext() == null ? null : Domain.getDomain(App.getAppContext());
        setDomainKey(domain);
    }

    public static void setDomainKey(String domain) {
        FirebaseCrashlytics.getInstance().setCustomKey(KEY_DOMAIN, domain == null ? "none" : domain);
    }

    /**
     * Tags the reports with the id a report-on-demand push gave.
     */
    public static void setReportId(String reportId) {
        FirebaseCrashlytics.getInstance().setCustomKey(KEY_REPORT, reportId == null ? "" : reportId);
    }
}
