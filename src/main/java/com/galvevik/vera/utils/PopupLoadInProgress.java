package com.galvevik.vera.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * The "please wait" popup: a spinner over the screen while a request runs. One shows at a time;
 * hide() closes it from any thread.
 */
public class PopupLoadInProgress {

    private static Dialog dialog = null;

    /**
     * A spinner that blocks the screen until hide() is called. It runs on the main thread.
     */
    public static void show(Activity activity) {
        display(activity, false, true);
    }

    /**
     * A spinner the user can dismiss with Back, over an undimmed screen. It runs on the main
     * thread.
     */
    public static void showSimple(Activity activity) {
        display(activity, true, false);
    }

    public static void hide() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(PopupLoadInProgress::hide);
            return;
        }
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Logger.w("Cannot hide the progress popup " + e.getMessage());
            }
            dialog = null;
        }
    }

    private static void display(Activity activity, boolean cancelable, boolean dimmed) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        hide();
        Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(new ProgressBar(activity));
        d.setCancelable(cancelable);
        Window window = d.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            if (!dimmed) {
                window.setDimAmount(0f);
            }
        }
        d.setOnDismissListener(di -> {
            if (dialog == di) {
                dialog = null;
            }
        });
        dialog = d;
        d.show();
    }
}
