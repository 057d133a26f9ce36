/*
 * Shows a floating call-control menu over other apps while this app is in the background and the
 * active call is in one of a few states. Sticky CallState events on the main thread, and the
 * static show() called on lifecycle changes, both go through executeShow. executeShow picks the
 * active call and either shows or hides the menu. show reuses the existing menu for the same call
 * id, replaces it for a different id, and needs both the overlay setting and the overlay
 * permission. The single instance keeps the menu view in fabMenu until hide() removes it.
 */
package com.galvevik.vera.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.WindowManager;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.Permission;
import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.core.models.calls.Call;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Listen to call state and show the call floating control buttons
 */
public class CallFloatingButtonShower {

    private final static CallFloatingButtonShower instance = new CallFloatingButtonShower();
    /**
     * Set by createCallFloatingButton and cleared by hide() or a failed creation; every access
     * goes through the singleton.
     */
    private MovableFloatingActionMenu fabMenu=null;
    
    private CallFloatingButtonShower() {
       
    }

    /**
     * Because the subscriber is sticky, registering here makes EventBus deliver the last posted
     * CallState at once.
     */
    public static CallFloatingButtonShower initialize() {
        if (!EventBus.getDefault().isRegistered(instance))
            EventBus.getDefault().register(instance);
        return instance;
    }

    /**
     * Removes any menu before unregistering, so no overlay is left behind.
     */
    public static void destroy() {
        hide();
        EventBus.getDefault().unregister(instance);
    }

    private void createCallFloatingButton(Call call) {
        try {
            ContextThemeWrapper contextThemeWrapper =
                    new ContextThemeWrapper(App.getAppContext(), R.style.AppTheme);

            instance.fabMenu = new MovableFloatingActionMenu(contextThemeWrapper);
            int LAYOUT_FLAG;
            // From API 26 overlay windows must use TYPE_APPLICATION_OVERLAY; older versions use
            // TYPE_SYSTEM_ALERT.
            if (Build.VERSION.SDK_INT < 26) {
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            } else {
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }

            final WindowManager wm = (WindowManager) App.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            // Not focusable, so it takes no key input from the app underneath; it can show over
            // the lock screen and keeps the screen on.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    LAYOUT_FLAG,
                    (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD),
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.getAbsoluteGravity(Gravity.LEFT, Configuration.ORIENTATION_PORTRAIT);
            // Uses the stored position if one exists; otherwise 0,0, the top-left corner with LEFT
            // gravity.
            Point pt = Settings.getFloatingButtonPosition(App.getAppContext());
            if (pt != null) {
                params.x = pt.x;
                params.y = pt.y;
            } else {
                params.x = 0;
                params.y = 0;
            }


            // init gets the same WindowManager and params that addView uses below.
            instance.fabMenu.init(wm, params, call);
            if (wm != null) {
                wm.addView(instance.fabMenu, params);
            }


        } catch (Throwable e) {
            // Any failure is logged and the partly built menu is dropped, so a later show retries.
            Logger.e(e.getMessage());
            instance.fabMenu = null;
        }

    }




    private void show(Call call) {
        Logger.in(new StringBuilder().append("hashcode").append(hashCode()).toString());
        if (instance.fabMenu != null) {
            String currentCallId = instance.fabMenu.getCurrentCallId();

            // A different call id replaces the menu. The same id, or a null call, keeps the menu
            // and passes the call, possibly null, to setCurrentCall.
            if (call != null && !call.getCallId().equals(currentCallId)) {
                hide();
            } else {
                instance.fabMenu.setCurrentCall(call);
                Logger.d("Floating button already displayed.");
                return;
            }
        }

        // The setting is checked before the permission, so a disabled setting never reaches the
        // permission warning.
        if (!Settings.isOverlayCallButton(App.getAppContext())) {
            Logger.d("Call floating setting not enabled.");
            return;
        }

        if (Permission.isOverlayPermissionGranted()) {
            createCallFloatingButton(call);
        } else {
            Logger.w("Call floating setting enabled, but no permissions.");
        }
    }

    private void executeShow(List<Call> calls) {
        // An empty list gives null and therefore hide(); otherwise CallsUtils chooses the active
        // call's index.
        Call current = calls.size() > 0 ? calls.get(CallsUtils.getActiveCallIndex(calls)) : null;
        boolean dialTone = false;
        // Shown only for state 1 or 4, or for state 2 when the call is incoming; any other state
        // hides the menu.
        if (current != null)
            dialTone = current.getCallState() == 1 ||
                    current.getCallState() == 4 ||
                    (current.getCallState() == 2 && current.isIncoming);

        if (dialTone) {
            show(current);
        } else
            hide();
    }

    /**
     * Unlike the event handler, this does not check whether the app is in the background.
     */
    public static void show() {
        Logger.i(new StringBuilder().append("show by lifecycle ").append(instance.hashCode()).toString());
        instance.executeShow(CallState.initialize().getCalls());
    }

    /**
     * The menu is detached first and removed from the window only if still attached; fabMenu is
     * always cleared.
     */
    public static void hide() {
        Logger.in();
        if (instance.fabMenu != null) {
            instance.fabMenu.detach();
            WindowManager wm = (WindowManager) App.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                if (instance.fabMenu.isAttachedToWindow()) {
                    wm.removeView(instance.fabMenu);
                }
            }
        }
        instance.fabMenu = null;
    }

    /**
     * Delivered on the main thread, where window views may be added; events arriving while the app
     * is in the foreground are ignored.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallState callState) {
        Logger.d("Lifecycle state " + LifeCycleFactory.getCurrent().name()+" "+hashCode());
        if (!LifeCycleFactory.isAppBackground()) {
            Logger.d("Do nothing. app is not in background.");
            return;
        }
        executeShow(callState.getCalls());

    }

}
