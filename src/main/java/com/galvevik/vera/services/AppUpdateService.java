/*
 * Decides whether to show an update reminder dialog and records the user's answer.
 * setUpdateAppFriendlyStatus reads a login response and stores or clears a notify flag in the
 * "AppUpdateStorage" preferences. displayUpdate later reads that flag and the last-answer
 * timestamp, and shows a dialog when at least a week has passed and no call is busy or ringing;
 * its buttons record the time and close the dialog. The open dialog is held statically so
 * dismissUpdate can close it, and a separate in-memory flag is kept through the brutal-status
 * accessors.
 */
package com.galvevik.vera.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

public class AppUpdateService {

    private static final String APP_UPDATE_STORAGE = "AppUpdateStorage";
    private static final String APP_UPDATE_KEY = "appUpdate";
    private static final String APP_UPDATE_LAST_DISPLAY = "appTm";
    private static final long DELAY_NEXT_DISPLAY = 604_800_000; // 1 week
    /**
     * Set by displayUpdate and reset to null by dismissUpdate, so another caller can close a
     * dialog shown from an earlier activity.
     */
    private static AlertDialog alertDialog;
    /**
     * Kept only in memory, so it starts false in every new process.
     */
    private static boolean APP_UPDATE_FORCE = false;

    public static void dismissUpdate() {
        if (alertDialog != null) alertDialog.dismiss();
        alertDialog = null;
    }

    /**
     * Returns false when the flag, the delay, a missing profile or extension, or a busy or ringing
     * line blocks the dialog, and true once the dialog step is reached.
     */
    public static boolean displayUpdate(Activity activity) {
        SharedPreferences sharedPreferences =
                activity.getApplicationContext().getSharedPreferences(APP_UPDATE_STORAGE, 0);

        Boolean notifyForUpdate = sharedPreferences.getBoolean(APP_UPDATE_KEY, false);
        long lastDisplay = sharedPreferences.getLong(APP_UPDATE_LAST_DISPLAY, 0);

        // Example: with lastDisplay 1,000,000,000,000 the dialog is allowed only once now exceeds
        // 1,000,604,800,000; a lastDisplay of 0 passes at once if the flag is set.
        boolean shouldDisplay = (notifyForUpdate &&
                System.currentTimeMillis() > (lastDisplay + DELAY_NEXT_DISPLAY));

        Logger.d("Should display ? notifyForUpdate " + notifyForUpdate +
                " timestamp last execution " + lastDisplay +
                " result " + shouldDisplay);
        if (!shouldDisplay) return false;

        UserProfile userProfile = UserProfile.getCurrent();
        if (userProfile == null || userProfile.extension == null) {
            Logger.d("UserProfile not existing or calls ongoing . discard.");
            return false;
        }

        if ("busy".equalsIgnoreCase(userProfile.extension.telephonicState) ||
                "ringing".equalsIgnoreCase(userProfile.extension.telephonicState)) {
            Logger.d("Call ongoing. discard");
            return false;
        }

        try {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)
                            .setMessage(R.string.app_update_notification_text)
                            .setIcon(R.drawable.popup_icon_error)
                            .setTitle(R.string.error_level_info);

            builder.setPositiveButton(R.string.app_update_notification_button_update,
                    (dialog, which) -> {
                        Logger.i("Popup please update app has been clicked OK. timestamp last display update.");
                        // Recording before launching the store starts the one-week delay even if
                        // the store cannot be opened.
                        sharedPreferences.edit().putLong(APP_UPDATE_LAST_DISPLAY, System.currentTimeMillis()).apply();
                        try {
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                            // An activity started from the application context rather than an
                            // activity needs FLAG_ACTIVITY_NEW_TASK, or Android refuses to start
                            // it.
                            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            marketIntent.setData(Uri.parse("market://details?id=com.example.workphone"));
                            activity.getApplicationContext().startActivity(marketIntent);
                        } catch (Exception e) {
                            Logger.e("Error trying to display update app - market. " + e.getMessage());
                            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "",
                                    ErrorManager.ErrorLevel.WARNING);
                        }
                        dismissUpdate();
                    });

            builder.setNegativeButton(R.string.app_update_notification_button_cancel,
                    (dialog, which) -> {
                        Logger.i("Popup please update app has been clicked Cancel. timestamp last display update.");
                        sharedPreferences.edit().putLong(APP_UPDATE_LAST_DISPLAY, System.currentTimeMillis()).apply();
                        dismissUpdate();
                    });

            alertDialog = builder.create();
            // Cancelling with back or an outside touch runs neither button listener, so
            // lastDisplay stays unchanged and the reminder may show again on the next check.
            alertDialog.setCancelable(true);
            alertDialog.show();
        } catch (Throwable e) {
            Logger.w("Unexpected error " + e.getMessage());
            dismissUpdate();
        }
        return true;
    }

    public static boolean getUpdateAppBrutalStatus() {
        return APP_UPDATE_FORCE;
    }

    public static void setUpdateAppBrutalStatus(boolean updateAppBrutal) {
        APP_UPDATE_FORCE = updateAppBrutal;
    }

    public static void setUpdateAppFriendlyStatus(String loginResponse) {
        Logger.in();
        // An empty or null response leaves stored state untouched; a parse failure or null result
        // is logged and ignored.
        if (TextUtils.isEmpty(loginResponse)) return;
        LoginResponse response;
        try {
            response = new Gson().fromJson(loginResponse, LoginResponse.class);
            if (response == null) {
                Logger.w("Unexpected. login response parsing return null ! Discard.");
                return;
            }
        } catch (Exception e) {
            Logger.w("Unexpected error parsing login response." + e.getMessage());
            return;
        }

        // If the JSON omits mobilePreferences, Gson keeps the instance from the field initializer,
        // so notifyForUpdate is false and the else branch runs.
        if (response.mobilePreferences.notifyForUpdate) {
            App.getAppContext().getSharedPreferences(APP_UPDATE_STORAGE, 0).edit()
                    .putBoolean(APP_UPDATE_KEY, true).apply();
        } else {
            // clear() drops both the flag and the last-answer timestamp, so when the flag is set
            // again lastDisplay reads 0 and the dialog is allowed at once.
            App.getAppContext().getSharedPreferences(APP_UPDATE_STORAGE, 0).edit()
                    .clear().apply();
        }

    }

    static class LoginResponse {
        MobilePreferences mobilePreferences = new MobilePreferences();

        @Override
        public String toString() {
            return super.toString().concat(" mobilePrefernces.notifyForUpdate? " + mobilePreferences.notifyForUpdate);
        }
    }

    static class MobilePreferences {
        public boolean notifyForUpdate = false;
    }
}
