/*
 * Reacts to process-wide foreground and background changes through ProcessLifecycleOwner. It
 * starts and stops app-level helpers and decides which screen opens when the app returns to the
 * foreground during a call. A single static Bundle carries a pending redirect set by
 * resumeOnCallRedirect. onStart consumes that Bundle and every other callback clears it, so it
 * lives only until the next lifecycle event. Each initialize call adds another observer, so it is
 * meant to run once.
 */
package com.galvevik.vera.utils;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.galvevik.vera.App;
import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.domain.calls.PhoneControls;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.mtrxwrapper.MtrxControl;
import com.galvevik.vera.services.AppUpdateService;
import com.galvevik.vera.services.PopupPromotingPrecallService;

public class LifeCycleFactory{
    /**
     * Non-null only between resumeOnCallRedirect and the next lifecycle callback;
     * resumeOnCallControl also clears it.
     */
    private static Bundle actionToExecute;


    public static void initialize() {

        ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {

            @Override
            public void onCreate(@NonNull LifecycleOwner owner) {
                Logger.in();
                 Logcat.init();
                CallFloatingButtonShower.initialize();
            }

            @Override
            public void onStart(@NonNull LifecycleOwner owner) {

                Logger.in("state ? " + getCurrent());
                // The same sync call is made with 1 on start and with 2 on stop.
                MtrxControl.synch(new MtrxControl.MtrxSyncAction(1));


                // Navigation happens only while the overlay call button setting is off. With it
                // on, onStart just clears the pending action at the end.
                if (!Settings.isOverlayCallButton(App.getAppContext())) {
                    // With no calls, a pending redirect is dropped without navigating.
                    if (CallState.initialize().getCalls().size() == 0) {
                        actionToExecute = null;
                        return;

                    } else if (CallState.initialize().getCalls().size() > 0) {
                        Logger.i("LifeCyle callstate size " + CallState.initialize().getCalls().size() + "actionToExecute ?" + (actionToExecute == null ? false : true));

                        // A pending Bundle sends the user to contacts for the redirect. Otherwise
                        // the group call control screen opens as a new task, passed the null
                        // Bundle.
                        if (actionToExecute != null) {
                            Logger.d("Navigate to contact for redirect");
                            NavigateTo.contactsActivity(App.getAppContext(), actionToExecute);
                            actionToExecute = null;
                            return;

                        } else {
                            Logger.d("Navigate to callcontrol");
                            NavigateTo.groupCallControlActivityAsNewTask(App.getAppContext(), actionToExecute);
                        }

                    }
                }

                actionToExecute = null;
            }


            @Override
            public void onResume(@NonNull LifecycleOwner owner) {
                Logger.in();

                Logger.i("LifeCyle callstate size " + CallState.initialize().getCalls().size());

                // The floating call button is hidden while the app is in the foreground and shown
                // again in onPause.
                CallFloatingButtonShower.hide();
                Intent pushIntent = new Intent(App.getAppContext(), PopupPromotingPrecallService.class);
                pushIntent.putExtra("check", true);

                // Queues the popup service with "check" set to true each time the app resumes.
                PopupPromotingPrecallService.enqueueWork(App.getAppContext(), pushIntent);
                actionToExecute = null;
            }

            @Override
            public void onPause(@NonNull LifecycleOwner owner) {
                Logger.in();

                actionToExecute = null;


                CallFloatingButtonShower.show();

            }

            @Override
            public void onStop(@NonNull LifecycleOwner owner) {


                // When the update status demands it, the user is logged out. In that case the
                // ringer is not stopped and the stop-time sync is not sent.
                boolean mustLogout = AppUpdateService.getUpdateAppBrutalStatus();
                Logger.in("mustLogout upgrade required ? " + mustLogout);

                if (mustLogout) {
                    App app = (App) App.getAppContext();
                    app.getAuthentication().logout();

                } else {

                    // getInstance() can be null, so it is checked before stopping the ringer.
                    if (PhoneControls.getInstance() != null)
                        PhoneControls.getInstance().stopRinger();
                    MtrxControl.synch(
                            new MtrxControl.MtrxSyncAction(2));
                }
            }

            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                Logger.in();
                CallFloatingButtonShower.destroy();
                CallControlUIHelper.destroy();

            }
        });
    }



    public static Lifecycle.State getCurrent() {
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState();
    }

    /**
     * Any state below RESUMED counts as background, so a process that is STARTED but not resumed
     * returns true.
     */
    public static boolean isAppBackground(){

        Lifecycle.State state = getCurrent();
        return !state.isAtLeast(Lifecycle.State.RESUMED);
    }



    /**
     * Stores the Bundle for the next onStart, which opens contacts with it if calls are active and
     * the overlay setting is off.
     */
    public static void resumeOnCallRedirect(Bundle action) {
        Logger.d("Add actionToExecute");
        actionToExecute = action;
    }

    public static void resumeOnCallControl() {
        actionToExecute = null;
    }


}
