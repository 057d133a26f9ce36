/*
 * WorkManager worker that, while a user is logged in, posts device properties to the MobileLogin
 * endpoint and saves the returned softphone credentials, server capabilities and app update
 * status. setAutomatedSync schedules or cancels one unique periodic job that runs every six hours
 * and needs a network; Authentication cancels it on logoff. doWork builds the device JSON and
 * calls fetch. fetch skips the request within ten minutes of an end-user login and raises the
 * mandatory-update flag on reason code 409. doWork returns success on every path, so no run is
 * retried.
 */
package com.galvevik.vera.core.domain;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.galvevik.vera.App;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.core.models.DeviceProperties;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.GenericException;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.services.AppUpdateService;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Strings;

import java.io.Reader;
import java.util.concurrent.TimeUnit;

/***
 * Class in charge of get the softphones information.
 */
public class CapabilitiesAndVersionSync extends Worker {


    /**
     * One unique name, so enqueue and cancel refer to the same job.
     */
    private static final String UNIQUEWORKNAME =   "WHITELOGIN_SYNCWORK";


    public CapabilitiesAndVersionSync(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        Logger.in();
    }

    /**
     * Set the periodic synchronization of softphone credentials and server capabilities
     *
     * @param context      Application context
     * @param enableOrDisable If true, then schedule the synch, else it will be unscheduled
     */
    public static void setAutomatedSync(Context context, boolean enableOrDisable) {
        if (enableOrDisable) {
            Logger.i("Start automated sync Softphone/Capabilities ");
            startAutomatedSync(context);
        } else {
            Logger.i("Stop automated sync Softphone/Capabilities " );
            stopAutomatedSync(context);
        }
    }

    /**
     * KEEP leaves an already scheduled job untouched, so repeated enable calls do not restart the
     * six-hour period.
     */
    private static void startAutomatedSync(Context context) {
        Constraints  constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();


        // Create a Work request
        PeriodicWorkRequest syncCalendarRequest =
                // Runs every 6 hours
                new PeriodicWorkRequest.Builder(CapabilitiesAndVersionSync.class, 6, TimeUnit.HOURS)
                        .setConstraints(constraints)
                        .build();

        // Schedule the task in WorkManager
        WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());
        workManager.enqueueUniquePeriodicWork(UNIQUEWORKNAME,
                ExistingPeriodicWorkPolicy.KEEP,
                syncCalendarRequest);
    }

    /**
     * Stop the synchronisation scheduler and cancel synch
     */
    private static void stopAutomatedSync(Context context) {
        WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());
        workManager.cancelUniqueWork(UNIQUEWORKNAME);
    }

    private static final String URL= ConstsRest.V2_BASE_AUTH+ "MobileLogin";


    /**
     * Sends data to URL and handles the reply in the callback; the method returns before the
     * response arrives.
     */
    private void fetch(String data) {




        long lastLoginEndUser = ((App)App.getAppContext()).getAuthentication().getLastLoginEndUserTimestamp();
        // Example: a login 5 minutes ago gives 300000 ms, which is at most 600000 (ten minutes),
        // so the request is skipped; a timestamp of -1 means no end-user login yet, so the request
        // is sent.
        boolean lowerThanTenMin = lastLoginEndUser >= 0 && (System.currentTimeMillis() - lastLoginEndUser) <= 600000L;
        if (lowerThanTenMin){
            // do nothing as the login will do the job
            return;
        }


        // CALL HERE THE REST FUNCTION TO GET THE SOFTPHONES INFORMATION
        AppUpdateService.setUpdateAppBrutalStatus(false);
        // The mandatory-update flag is cleared before each request and set again only by a 409
        // error below; the request is sent without credentials headers argument (null) and with
        // the device JSON as the body.
        RestClient.getInstance().executePost(App.getAppContext(), URL, null, data, new RestCallback(true) {

            @Override
            public void onSuccess(Reader reader) {


                String body =  Strings.getStringFromReader(reader);


                // Save softphone credentials and server capabilities
                if (body != null && ! body.isEmpty()) {
                    new Credentials().saveSoftphoneCredentials(App.getAppContext(), body);
                    new ApplicationCapabilities(App.getAppContext()).saveServerCapabilities(body);
                    AppUpdateService.setUpdateAppFriendlyStatus(body);
                }
            }

            @Override
            public void onError(Exception e) {

                Logger.d( "Error on whiteLogin "+e);

                // Only a GenericException with reason code 409 sets the mandatory-update flag;
                // other errors are only logged.
                if (e instanceof GenericException){
                    if (((GenericException)e).getReasonCode() == 409){
                        Logger.w( "App update mandatory. Version too old! Will logout at next move to background");
                        AppUpdateService.setUpdateAppBrutalStatus(true);
                    }
                }
            }
        });
    }

    @NonNull
    @Override
    public Result doWork() {
        Logger.d( "Do work on thread "+Thread.currentThread().getName());
        Credentials cred = new Credentials();


        // Nothing to sync when not logged in; returning success keeps the periodic job scheduled.
        if (!cred.getSessionCredentials(App.getAppContext()).isLogged()){
            Logger.i("User not logged. Do nothing");
            return Result.success();
        }


        String data = null;
        try {
            // If device properties cannot be built, this run ends as success without contacting
            // the server.
            data = new DeviceProperties().getAsJson(App.getAppContext());
        }catch (Exception e){
            Logger.e("Cannot check withelogin. , No firebase token available / no device.  this is unexpected.");
            return Result.success();
        }


        // fetch is asynchronous, so success is returned before the server replies.
        fetch(data);
        return Result.success();

    }
}
