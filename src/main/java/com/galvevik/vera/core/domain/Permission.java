/*
 * Static helpers that test and request the Android permissions the app relies on: phone,
 * microphone, contacts, calendar, Bluetooth, overlay drawing and exemption from battery
 * optimization. The check methods return a boolean from ContextCompat, PermissionChecker, Settings
 * or PowerManager. The request methods either open the system permission dialog with the shared
 * PERMISSIONS_REQUEST code or open a Settings screen for grants that have no dialog. Request
 * methods return at once; the outcome arrives in the Activity's permission result callback or, for
 * Settings screens, shows only when the matching check is called again. logAnalytics reports
 * denials to analytics, grouped by category.
 */
package com.galvevik.vera.core.domain;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;

/**
 * Holds no state; every member is static, so the class is used without an instance.
 */
public class Permission {
    /**
     * Request code passed to every ActivityCompat.requestPermissions call here, so a result
     * handler cannot tell which request fired from the code alone and must look at the permissions
     * array it receives.
     */
    public static final int PERMISSIONS_REQUEST = 5470;

    /**
     * True only when phone state, call and record audio are all granted; the Bluetooth grant that
     * requestBootPermissions also asks for on Android 12 and later is not part of this result and
     * is read by checkBluetoothPermission.
     */
    public static boolean checkBootPermission(final Context context) {
        return (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean checkPhonePermission(final Context context) {
        // checkCallingOrSelfPermission also accepts a grant held by a process calling in over IPC,
        // and PermissionChecker counts a permission disabled through app ops as not granted, so
        // the result can differ from the ContextCompat checks used elsewhere.
        return (PermissionChecker.checkCallingOrSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) &&
                (PermissionChecker.checkCallingOrSelfPermission(context,
                        Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean checkContactsPermission(final Context context) {
        boolean readPermission = PermissionChecker.checkCallingOrSelfPermission(context,
                Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
        Logger.d("Contacts read authorized ? "+readPermission);
        return readPermission;
    }

    public static boolean checkMicrophonePermission(final Context context) {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkBluetoothPermission(final Context context) {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isOverlayPermissionGranted() {
        // Drawing overlays is a special permission with no runtime dialog, so it is read from
        // Settings using the application context rather than a caller-supplied one.
        return Settings.canDrawOverlays(App.getAppContext());
    }

    public static boolean checkCalendarReadPermission(final Context context) {
        return PermissionChecker.checkSelfPermission(context,
                Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkCalendarWritePermission(final Context context) {
        return PermissionChecker.checkSelfPermission(context,
                Manifest.permission.WRITE_CALENDAR)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPowerBatterySaver(final Context context) {
        Logger.in();
        try {
            PowerManager pMgr = (PowerManager) context.
                    getSystemService(Context.POWER_SERVICE);
            if (pMgr != null) {
                String pckName = App.getAppContext().getPackageName();
                // The warning popup appears only when the screen is on and the app is not yet
                // exempt from battery optimization; in every other case the method does nothing.
                if (pMgr.isInteractive() && !pMgr.isIgnoringBatteryOptimizations(pckName)) {
                    ErrorManager.showPopup(App.getAppContext(), R.string.permission_batterySaver_explanation, "",
                            ErrorManager.ErrorLevel.WARNING, () -> {
                                    // The settings screen opens 200 ms after the popup callback
                                    // runs, through a Handler on the callback's thread; this
                                    // launch has its own try block because the outer one has
                                    // already returned by the time it runs.
                                    new Handler().postDelayed(() -> {
                                        try {
                                            // This action opens the general list of apps, with no
                                            // package URI attached, so the user has to find the
                                            // app in that list.
                                            context.startActivity(
                                                    new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                                            );
                                        } catch (Exception e) {
                                            Logger.w("Unexpected error starting battery optiomiziation." + e.getMessage());
                                        }
                                    }, 200);
                            });
                }
            }
        } catch (Exception e) {
            Logger.w("Unexpected error saving battery "+e.getMessage());
        }
    }

    public static boolean checkPowerBatterySaver(final Context context) {
        // Starts at true so that a missing PowerManager or any exception counts as exempt.
        // Example: screen on and not exempt gives false; screen off gives true whatever the
        // exemption. This mirrors the condition under which requestPowerBatterySaver shows its
        // popup.
        boolean ignoring = true;
        try {
            PowerManager pMgr = (PowerManager) context.
                    getSystemService(Context.POWER_SERVICE);
            if (pMgr == null) {
                Logger.d("Power manager is null. Unexpected!");
                return true;
            }
            String pckName = App.getAppContext().getPackageName();
            if (pMgr.isInteractive() && !pMgr.isIgnoringBatteryOptimizations(pckName)) {
                ignoring = false;
            }
        } catch (Exception e) {
            Logger.w("Unexpected error saving battery "+e.getMessage());
        }
        return ignoring;
    }

    public static void requestBootPermissions(final Activity activity) {
        Logger.in();
        String[] permissionsList;
        // BLUETOOTH_CONNECT became a runtime permission in Android 12 (API 31), so it is added to
        // the dialog request only from that level.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    permissionsList = new String[]{
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.BLUETOOTH_CONNECT
                    };
        } else {
            permissionsList = new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.RECORD_AUDIO
            };
        }

        // All permissions go into one call, so the system prompts for them in sequence and reports
        // them together in a single result.
        ActivityCompat.requestPermissions(activity,permissionsList,
                PERMISSIONS_REQUEST);
    }

    public static void requestPhonePermissions(final Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CALL_PHONE
                },
                PERMISSIONS_REQUEST);
    }

    public static void requestContactsPermissions(final Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{
                        Manifest.permission.READ_CONTACTS
                },
                PERMISSIONS_REQUEST);
    }

    public static void requestMicrophonePermissions(final Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.RECORD_AUDIO
        }, PERMISSIONS_REQUEST);
    }

    public static void requestOverlayPermissions(final Activity activity) {

        // The package URI opens the overlay screen for this app directly instead of the full app
        // list.
        Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getApplicationContext().getPackageName()));
        // for android 9 special rule
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK, and
            // from Android 9 the platform throws if it is missing; setFlags replaces any flags
            // already on the intent.
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // No result comes back from this screen, so the grant has to be read again with
        // isOverlayPermissionGranted, for instance when the activity resumes.
        activity.getApplicationContext().startActivity(myIntent);
    }

    public static void requestCalendarReadPermissions(final Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{
                        Manifest.permission.READ_CALENDAR
                },
                PERMISSIONS_REQUEST);
    }

    public static void requestCalendarWritePermissions(final Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{
                        Manifest.permission.WRITE_CALENDAR
                },
                PERMISSIONS_REQUEST);
    }

    public static boolean shouldShowRequestContactsPermissionRationale(final Activity activity) {
        // True after an earlier denial that did not block further prompts; false both before the
        // first request and after the user chose not to be asked again.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.READ_CONTACTS);
    }

    public static boolean shouldShowRequestStoragePermissionRationale(final Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void requestBluetoothPermissions(final Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{
                        Manifest.permission.BLUETOOTH_CONNECT
                },
                PERMISSIONS_REQUEST);
    }

    public static boolean shouldShowRequestBluetoothPermissionRationale(final Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.BLUETOOTH_CONNECT);
    }

    public static void logAnalytics(final Activity activity, String permission) {
        Logger.w("Permission has been denied "+permission);

        // Phone, call and microphone denials share one event name. A permission with no case here,
        // such as calendar or Bluetooth, is only written to the local log.
        switch (permission) {
            case Manifest.permission.READ_PHONE_STATE:
            case Manifest.permission.CALL_PHONE:
            case Manifest.permission.RECORD_AUDIO:
                FirebaseHandler.logAnalytics(activity, "permission_denied_phone");
                break;
            case Manifest.permission.READ_CONTACTS:
                FirebaseHandler.logAnalytics(activity, "permission_denied_contact");
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                FirebaseHandler.logAnalytics(activity, "permission_denied_storage");
                break;
        }
    }
}
