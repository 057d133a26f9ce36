/*
 * Decides whether to promote setting up the pre-call service and shows that prompt. Work passed to
 * enqueueWork reaches onHandleWork as a background job, which runs compute to set the static
 * needToDisplay flag. display reads that flag later and, when no call is busy or ringing, shows
 * the dialog and records the display date, which clears the flag. The dialog is held statically so
 * dismissUpdate can close it.
 */
package com.galvevik.vera.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.SafeJobIntentService;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Domain;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;

public class PopupPromotingPrecallService extends SafeJobIntentService {

    /**
     * Identifies this class's work to the job queue; every enqueueWork for this class has to use
     * the same ID.
     */
    private static final int JOB_ID = 1012;
    private static final long DAY_MILLS = 86_400_000;

    // Minimum delay between two displays: 180 days
    private static final long DELAY_NEXT_DISPLAY = 15_552_000_000L;
    private static AlertDialog alertDialog;
    /**
     * Written by the background job and read by display on the caller's thread; changed only
     * through setNeedToDisplay.
     */
    private static boolean needToDisplay = false;

    public static void dismissUpdate() {
        if (alertDialog != null) alertDialog.dismiss();
        alertDialog = null;
    }

    private static void setNeedToDisplay(boolean need) {
        needToDisplay = need;
        Logger.d("Need to display popup setup precall service " + need);
    }

    public static void enqueueWork(Context context, Intent work) {
        Logger.in();
        enqueueWork(context, PopupPromotingPrecallService.class, JOB_ID, work);
    }

    public static boolean display(Activity activity) {
        // Nothing is shown until compute has set the flag; a true return means the dialog step was
        // reached.
        if (!needToDisplay) return false;

        UserProfile userProfile = UserProfile.getCurrent();
        if (userProfile == null || userProfile.extension == null) {
            Logger.d("UserProfile not retrieved. discard.");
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
                            .setMessage(String.format(App.getAppContext().getResources().getString(R.string.main_popup_setup_precallservice_text), App.getAppContext().getResources().getString(R.string.application_name)))
                            .setIcon(R.drawable.popup_icon_info)
                            .setTitle(R.string.error_level_info);

            builder.setPositiveButton(R.string.main_popup_setup_precallservice_positive_button, (dialog, which) -> {
                dismissUpdate();
                FirebaseHandler.logAnalytics(App.getAppContext(), "gsm_precall_service_promoting_positive");
                NavigateTo.settingsFeatureActivity(activity);
            });

            builder.setNegativeButton(R.string.main_popup_setup_precallservice_negative_button, (dialog, which) -> {
                FirebaseHandler.logAnalytics(App.getAppContext(), "gsm_precall_service_promoting_negative");
                dismissUpdate();
            });

            // A finishing activity cannot host the dialog, so nothing is shown and the flag stays
            // set for a later attempt.
            if (activity != null && !activity.isFinishing()) {
                AlertDialog shown = builder.create();
                alertDialog = shown;
                // Clears the field only while it still refers to this dialog, so dismissing an
                // older dialog does not drop a newer one.
                shown.setOnDismissListener(d -> {
                    if (alertDialog == shown) alertDialog = null;
                });
                alertDialog.setCancelable(true);
                alertDialog.show();
                // Saving the date right after show starts the 180-day delay from this display,
                // whichever button is pressed later.
                setDisplayDate();
            }
        } catch (Exception e) {
            Logger.w("Unexpected error " + e.getMessage());
            dismissUpdate();
        }
        return true;
    }

    private static void setDisplayDate() {
        Settings.setPromotingPrecallServiceLastDisplay(App.getAppContext());
        setNeedToDisplay(false);
    }

    private static void compute(Context context) {
        if (Settings.isPreCallServiceHasBeenSet(App.getAppContext())) {
            setNeedToDisplay(false);
            return;
        }
        UserProfile userProfile = UserProfile.getCurrent();
        // A profile that disallows GSM also switches the pre-call setting off; a null profile
        // skips this check.
        if (userProfile != null && !userProfile.isGSMAllowed) {
            Settings.setPreCallService(App.getAppContext(), false);
            setNeedToDisplay(false);
            return;
        }

        long firstLoginTimestamp = Domain.getFirstLoginTimestamp(App.getAppContext());
        // Stays 0 when no first-login time is stored, which keeps the prompt off.
        int daysInstalled = 0;
        if (firstLoginTimestamp > 0) {
            // Whole days by integer division: a first login 3.5 days ago gives 302,400,000 /
            // 86,400,000 = 3.
            daysInstalled = (int) ((System.currentTimeMillis() - firstLoginTimestamp) / DAY_MILLS);
        }

        long lastDisplay = Settings.getPromotingPreCallServiceLastDisplay(context);
        Logger.d("Need to display popup installed in days " + daysInstalled +
                " current time " + System.currentTimeMillis() + " last display " + lastDisplay +
                " delay" + DELAY_NEXT_DISPLAY);

        // Needs at least three whole days since first login and 180 days since the last display; a
        // lastDisplay of 0 always passes the second test.
        setNeedToDisplay(daysInstalled > 2 && System.currentTimeMillis() > (lastDisplay + DELAY_NEXT_DISPLAY));
    }


    @Override
    protected void onHandleWork(Intent intent) {
        // Work without extras is ignored, so callers must put at least one extra in the intent.
        if (intent == null || intent.getExtras() == null) return;
        Logger.in();
        compute(this);
    }
}
