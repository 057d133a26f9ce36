/*
 * Controls the pre-call overlay window: it decides from call-state events whether the overlay
 * should be visible, then adds, refreshes or removes the PreCallFloating view. executeShow is the
 * entry point. It shows the overlay only when the overlay permission is granted, the app is in the
 * background and the call passes the state and GSM test; otherwise it calls destroy. While the
 * overlay is shown, the private instance stays registered on the default EventBus, so
 * onMessageEvent reruns executeShow on each CallState. destroy removes the view and unregisters
 * the instance, and all state lives in static fields.
 */
package com.galvevik.vera.utils;

import android.app.Service;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.Permission;
import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.models.calls.Call;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PreCallFloatingShower {

    /**
     * The only object registered with EventBus; the static methods spare callers from holding it.
     */
    private static PreCallFloatingShower instance = new PreCallFloatingShower();

    /**
     * The currently added overlay, or null when there is none; show refreshes it instead of adding
     * a second window.
     */
    private static PreCallFloating preCallFloating = null;

    private PreCallFloatingShower() {

    }

    public static void destroy() {
        PreCallFloatingShower.hide();

        if (instance != null && EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().unregister(instance);
        }
    }

    /**
     * Builds the view, gives it the params it will be added with, then adds it to the window
     * manager. Any throwable, such as the window manager refusing the overlay, clears the field so
     * a later show starts over.
     */
    private static void createPreCallServiceLayout(Call call) {
        try {
            Context theme = new ContextThemeWrapper(App.getAppContext(), R.style.AppTheme);
            preCallFloating = new PreCallFloating(theme);

            int LAYOUT_FLAG;
            // Overlay window type by API level: TYPE_APPLICATION_OVERLAY from API 26 (Android 8.0)
            // and TYPE_TOAST below it.
            if (Build.VERSION.SDK_INT >= 26) {
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_TOAST;
            }
            WindowManager windowManager = (WindowManager) App.getAppContext().getSystemService(Service.WINDOW_SERVICE);
            // Full width and content height. The window is not focusable, so key input stays with
            // the app underneath, and the other flags keep the screen on, turn it on and show the
            // window over the lock screen.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSLUCENT
            );
            params.gravity = Gravity.getAbsoluteGravity(Gravity.LEFT, View.LAYOUT_DIRECTION_RTL);
            params.x = 0;
            params.y = 0;

            // init runs before addView, so touch handling already has the params and window
            // manager when the view attaches.
            preCallFloating.init(windowManager, params, call);

            if (windowManager != null) {
                windowManager.addView(preCallFloating, params);
            }

        } catch (Throwable t) {
            preCallFloating = null;
            Logger.e("Unexpected error precall service display!" + t);
        }
    }

    private static void show(Call call) {
        if (PreCallFloatingShower.preCallFloating != null) {
            PreCallFloatingShower.preCallFloating.setCurrentCall(call);
            return;
        }

        createPreCallServiceLayout(call);
    }

    public static void executeShow(Call call) {
        // Without overlay permission, any existing overlay and event registration are torn down
        // instead of adding a window.
        if (!Permission.isOverlayPermissionGranted()) {
            Logger.w("PreCallfloating setting enabled, but no permissions. Discard");
            destroy();
            return;
        }

        if (!LifeCycleFactory.isAppBackground()) {
            destroy();
            return;
        }

        // Only a GSM call whose state code equals 2 shows the overlay; a null call or any other
        // state destroys it.
        if (call != null && call.getCallState() == 2 && call.isGSMCall()) {
            // The guard prevents a second registration, which EventBus rejects with an exception.
            if (!EventBus.getDefault().isRegistered(instance)) {
                EventBus.getDefault().register(instance);
            }

            PreCallFloatingShower.show(call);
        } else {
            destroy();
        }
    }

    /**
     * removeView runs only for an attached view, but the field is cleared either way.
     */
    private static void hide() {
        if (PreCallFloatingShower.preCallFloating != null) {
            WindowManager windowManager = (WindowManager) App.getAppContext().getSystemService(Service.WINDOW_SERVICE);

            if (windowManager != null && PreCallFloatingShower.preCallFloating.isAttachedToWindow()) {
                windowManager.removeView(PreCallFloatingShower.preCallFloating);
            }
        }
        PreCallFloatingShower.preCallFloating = null;
    }

    /**
     * Runs on the main thread, where window changes must happen. In the foreground it only hides
     * the view and keeps the subscription, so a later event received in the background can show
     * the overlay again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallState o) {
        if (!LifeCycleFactory.isAppBackground()) {
            PreCallFloatingShower.hide();
            return;
        }

        List<Call> currentCalls = o.getCalls();
        // An empty call list yields null, which makes executeShow destroy the overlay; otherwise
        // CallsUtils picks the active call's index.
        Call call = currentCalls.size() > 0 ? currentCalls.get(CallsUtils.getActiveCallIndex(currentCalls)) : null;
        
        executeShow(call);
    }
}
