package com.galvevik.vera.core.domain;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.galvevik.vera.App;
import com.galvevik.vera.core.models.Calendars;
import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.core.models.SettingsCalendar;
import com.galvevik.vera.utils.Logger;

import java.util.concurrent.TimeUnit;

/**
 * Periodic copy of the device calendar into the user's presence calendar (Calendars does the
 * work), while the user is logged and has the automated sync on.
 */
public class LocalCalendarSync extends Worker {

    /**
     * The same unique name links scheduling and cancelling, so only one periodic request exists at
     * a time.
     */
    private static final String UNIQUEWORKNAME = "LOCALCALENDAR_SYNCWORK";

    public LocalCalendarSync(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    /**
     * @param enableOrDisable if true the sync is scheduled every hour, else it is unscheduled.
     */
    public static void setAutomatedSync(Context context, boolean enableOrDisable) {
        WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());
        if (enableOrDisable) {
            Logger.i("Start automated sync of the local calendar");
            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(LocalCalendarSync.class, 1, TimeUnit.HOURS)
                    .setConstraints(constraints)
                    .build();
            // KEEP leaves an already scheduled request in place, so the period is not restarted.
            workManager.enqueueUniquePeriodicWork(UNIQUEWORKNAME, ExistingPeriodicWorkPolicy.KEEP, request);
        } else {
            Logger.i("Stop automated sync of the local calendar");
            workManager.cancelUniqueWork(UNIQUEWORKNAME);
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = App.getAppContext();
        if (context == null || !new Credentials().getSessionCredentials(context).isLogged()) {
            Logger.i("User not logged. No calendar sync.");
            return Result.success();
        }
        if (!SettingsCalendar.isAutomatedSyncEnabled(context)) {
            return Result.success();
        }
        // The requests are asynchronous, so success is returned before their answers arrive.
        Calendars.syncExternalCalendar(context);
        return Result.success();
    }
}
