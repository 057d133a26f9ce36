/*
 * Starts the process-wide services in a fixed order when the process is created and keeps the
 * shared state they depend on. onCreate first records a static application context and a start
 * timestamp, then runs a root check. It wipes stored credentials when the domain reset reports a
 * change and eagerly creates the call, notification and messaging singletons. Authentication is
 * then either synchronized or logged out, depending on the root result. The Authentication and
 * RealtimeListeners instances are held here and rebuilt lazily if missing. The class also supplies
 * WorkManager's configuration.
 */
package com.galvevik.vera;

import android.app.Application;
import android.content.Context;

import androidx.work.Configuration;

import com.galvevik.vera.core.device.LocalContactsFinderWorker;
import com.galvevik.vera.core.domain.Authentication;
import com.galvevik.vera.core.domain.RealtimeListeners;
import com.galvevik.vera.core.domain.calls.CallMaker;
import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.domain.calls.PhoneControls;
import com.galvevik.vera.core.domain.calls.SoftphoneWrapper;
import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.core.models.Domain;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.mtrxwrapper.MtrxControl;
import com.galvevik.vera.utils.CallControlUIHelper;
import com.galvevik.vera.utils.CrashlyticsUtils;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.FlipperUtils;
import com.galvevik.vera.utils.LifeCycleFactory;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.GarralinHandler;
import com.galvevik.vera.utils.RootDetection;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.utils.mtrx.MtrxErrorManagerImpl;
import com.galvevik.vera.utils.mtrx.MtrxNotificationsImpl;
import com.galvevik.vera.utils.notifications.NotificationShower;
import com.galvevik.vera.utils.notifications.NotificationsDispatcher;

import java.util.concurrent.Executors;

public class App extends Application implements Configuration.Provider {

    /**
     * Set at the start of onCreate, so getAppContext returns null if it is called before the
     * Application has been created.
     */
    private static Context appContext;

    /**
     * Computed once in onCreate, and it decides whether Authentication synchronizes data or logs
     * out.
     */
    public boolean isRooted = false;

    private RealtimeListeners realtimeListeners;
    private Authentication authentication;

    /**
     * Wall-clock milliseconds taken when onCreate ran.
     */
    public static long STARTED;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This is assigned before anything else, because later steps such as
        // Settings.setPreferedTheme and MtrxControl.initialize read it through getAppContext.
        appContext = getApplicationContext();
        STARTED = System.currentTimeMillis();

        LifeCycleFactory.initialize();

        // The root check must finish before Authentication is used, because its result chooses
        // between synchronizeData and logout further down.
        isRooted = RootDetection.isRooted(this);

        CrashlyticsUtils.init(this);

        Logger.in();

        FlipperUtils.init(this);

        CrashlyticsUtils.setDeviceKey();

        // When Domain.reset returns true, the stored credentials are cleared too, so credentials
        // never remain paired with a domain that was reset.
        if (Domain.reset(getApplicationContext())) {
            new Credentials().resetCredentials(getApplicationContext());
            Logger.w("Domain and credentials has been reseted. New version and platform arget detected.");
        }

        SoftphoneWrapper.initStack();

        Settings.setPreferedTheme(getAppContext(), 1);

        LocalContactsFinderWorker.create(this);
        CallControlUIHelper.initialize();

        // The getInstance results are discarded; these calls only force the singletons to be built
        // at startup rather than on first use.
        PhoneControls.getInstance();
        CallState.initialize();
        CallMaker.getInstance();

        NotificationsDispatcher.initialize();
        MtrxControl.initialize(getAppContext(), BuildConfig.APPLICATION_ID, new MtrxNotificationsImpl(), new MtrxErrorManagerImpl());

        // initialize realtime listeners.
        realtimeListeners = new RealtimeListeners(this);
        authentication = new Authentication(this);
        // On a rooted device no data is synchronized and the session is ended instead.
        if (!isRooted) {
            authentication.synchronizeData();
        } else {
            Logger.i("Device rooted. Logout.");
            authentication.logout();
        }

        FirebaseHandler.init(this);
        GarralinHandler.init(this);

        // Runs after FirebaseHandler.init because it logs its event through FirebaseHandler.
        setAnaylitcs();

        NotificationShower.createDefaultAdminChannel();
    }

    /**
     * Normally returns the instance built in onCreate; a new one is built from the application
     * context only when the field is null.
     */
    public Authentication getAuthentication() {
        if (authentication == null)
            authentication = new Authentication(getApplicationContext());
        return authentication;
    }

    /**
     * Same lazy pattern as getAuthentication, with a debug log whenever a fresh instance has to be
     * built.
     */
    public RealtimeListeners getRealtimeListeners() {
        if (realtimeListeners == null) {
            Logger.d("Realtime not exists. create it.");
            realtimeListeners = new RealtimeListeners(getApplicationContext());
        }

        return realtimeListeners;
    }

    private void setAnaylitcs() {
        // Theme id 2 logs "theme_black_applied_at_start"; any other id logs
        // "theme_default_applied_at_start".
        String theme = Ui.getCurrentThemeId(this) == 2 ? "theme_black_applied_at_start" : "theme_default_applied_at_start";
        FirebaseHandler.logAnalytics(getAppContext(), theme);
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        // WorkManager uses this instead of its default setup: it logs at INFO and above, runs work
        // on a cached thread pool, and uses the application id as the default process name.
        return new Configuration.Builder()
                .setMinimumLoggingLevel(android.util.Log.INFO)
                .setExecutor(Executors.newCachedThreadPool())
                .setDefaultProcessName(BuildConfig.APPLICATION_ID)
                .build();
    }
}
