package com.galvevik.vera.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Domain;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.mtrxwrapper.models.MtrxRoom;

/**
 * Small screen helpers shared by the activities: theme, toolbar, images, keyboard.
 */
public class Ui {

    private static final String LOGIN_ACTIVITY = "com.galvevik.vera.ui.activities.LoginActivity";
    private static final int DEFAULT_BLOCK_INPUT_MS = 500;

    /**
     * @return the style resource of the theme the user chose (Settings: 1 default, 2 black).
     */
    public static int getCurrentThemeId(Context context) {
        return Settings.getPreferedTheme(context) == 2 ? R.style.AppTheme_Black : R.style.AppTheme;
    }

    /**
     * @return the colour the current theme gives to the attribute.
     */
    public static int getThemeAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    public static void setColorFilter(Drawable drawable, int color) {
        if (drawable != null) {
            drawable.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
    }

    /*
     * Toolbar. The layouts hold a Toolbar with a TextView toolbar_title in it.
     */

    public static void setupToolBar(AppCompatActivity activity, int toolbarId) {
        Toolbar toolbar = activity.findViewById(toolbarId);
        if (toolbar == null) {
            Logger.w("No toolbar " + toolbarId + " in " + activity.getLocalClassName());
            return;
        }
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public static void setupToolBarBackArrowVisible(Activity activity, boolean visible) {
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(visible);
            }
        }
    }

    public static void setToolbarTitle(Activity activity, int resId) {
        TextView title = activity.findViewById(R.id.toolbar_title);
        if (title != null) {
            title.setText(resId);
        } else {
            activity.setTitle(resId);
        }
    }

    /**
     * Title of a screen opened to pick a contact for a call (the pick bundle: PICKABLE_ACTION,
     * PICKABLE_DATA): what the pick is for, or defaultTitle for an unknown action. Up is shown.
     */
    public static void setToolbarTitleAction(Activity activity, Bundle pickableBundle, String defaultTitle) {
        String data = pickableBundle.getString("PICKABLE_DATA");
        String title;
        switch (pickableBundle.getString("PICKABLE_ACTION", "")) {
            case "addParty":
                title = activity.getString(R.string.contact_title_selectionfor_addParty, data == null ? "" : data);
                break;
            case "redirect":
                title = activity.getString(R.string.contact_title_selectionfor_redirect, data == null ? "" : data);
                break;
            case "new_call":
                // PICKABLE_DATA is the title itself.
                title = TextUtils.isEmpty(data) ? defaultTitle : data;
                break;
            default:
                title = defaultTitle;
                break;
        }
        setToolbarTitleAction(activity, title, true);
    }

    public static void setToolbarTitleAction(Activity activity, String title, boolean backArrowVisible) {
        TextView titleView = activity.findViewById(R.id.toolbar_title);
        if (titleView != null) {
            titleView.setText(title);
        } else {
            activity.setTitle(title);
        }
        setupToolBarBackArrowVisible(activity, backArrowVisible);
    }

    /*
     * Images.
     */

    /**
     * Loads the picture at the url (absolute, or relative to the server domain) into the view; a
     * missing url shows the placeholder.
     */
    public static void setImageView(Context context, ImageView imageView, String url) {
        if (imageView == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            imageView.setImageResource(R.drawable.profile_placeholder);
            return;
        }
        Glide.with(imageView)
                .load(absoluteUrl(context, url))
                .placeholder(R.drawable.profile_placeholder)
                .error(R.drawable.profile_placeholder)
                .into(imageView);
    }

    /**
     * Loads the picture blurred, as a background: it is read at a tiny size then stretched.
     */
    public static void setBlurImageView(Context context, ImageView imageView, String url) {
        if (imageView == null || TextUtils.isEmpty(url)) {
            return;
        }
        Glide.with(imageView)
                .load(absoluteUrl(context, url))
                .override(24, 24)
                .centerCrop()
                .into(imageView);
    }

    /**
     * A chat avatar: the picture at the url when it is a web address (absolute or relative to the
     * server domain); a chat content address (mxc://) or none shows the placeholder.
     */
    public static void setMtrxAvatar(Context context, ImageView imageView, String url, String name) {
        setImageView(context, imageView, url == null || url.startsWith("mxc://") ? null : url);
    }

    /**
     * The avatar of a chat room.
     */
    public static void setRoomAvatar(Context context, ImageView imageView, MtrxRoom room) {
        setMtrxAvatar(context, imageView, room == null ? null : room.getUrlAvatar(), room == null ? null : room.name);
    }

    private static String absoluteUrl(Context context, String url) {
        if (url.startsWith("/")) {
            String domain = Domain.getDomain(context.getApplicationContext());
            return domain == null ? url : domain + url;
        }
        return url;
    }

    /*
     * Input and keyboard.
     */

    /**
     * Disables the view for a moment, so a double tap does not run its action twice.
     */
    public static void blockButtonInputTemporarily(View view) {
        blockButtonInputTemporarily(view, DEFAULT_BLOCK_INPUT_MS);
    }

    public static void blockButtonInputTemporarily(View view, int milliseconds) {
        if (view == null) {
            return;
        }
        view.setEnabled(false);
        view.postDelayed(() -> view.setEnabled(true), milliseconds);
    }

    public static void hideSoftKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) {
            imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
        } else {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    public static void setFocusAndShowKeyboard(View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * A touch outside the text field being edited closes the keyboard. The activities call it from
     * dispatchTouchEvent.
     */
    public static void hideKeyboardDispatchTouchEvent(Activity activity, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return;
        }
        View focus = activity.getCurrentFocus();
        if (focus instanceof EditText) {
            Rect bounds = new Rect();
            focus.getGlobalVisibleRect(bounds);
            if (!bounds.contains((int) event.getRawX(), (int) event.getRawY())) {
                focus.clearFocus();
                hideSoftKeyboard(focus);
            }
        }
    }

    /*
     * Calls. A dialed number may hold, after a pause ',' or a wait ';', the digits sent once the
     * call is answered (an extension): the number is shown without them, and they apart.
     */

    /**
     * @return the name of the other party of the call; "anonymous" when neither name nor number
     * is known; null when only the number is known.
     */
    public static String formatDisplayCallRemoteLabel(Call call, Context context) {
        if (call == null) {
            return null;
        }
        if (!TextUtils.isEmpty(call.displayedLabel)) {
            return call.displayedLabel;
        }
        if (TextUtils.isEmpty(call.displayedNumber)) {
            return context.getString(R.string.anonymous);
        }
        return null;
    }

    /**
     * @return the number of the other party, without its extension; "" when not known
     */
    public static String formatDisplayCallRemoteNumber(Call call) {
        if (call == null || TextUtils.isEmpty(call.displayedNumber)) {
            return "";
        }
        int separator = extensionSeparator(call.displayedNumber);
        return separator < 0 ? call.displayedNumber : call.displayedNumber.substring(0, separator);
    }

    /**
     * @return the extension dialed after the number, "" when none
     */
    public static String formatDisplayExtensionCallRemoteNumber(Call call) {
        if (call == null || TextUtils.isEmpty(call.displayedNumber)) {
            return "";
        }
        int separator = extensionSeparator(call.displayedNumber);
        return separator < 0 ? "" : call.displayedNumber.substring(separator + 1).replaceAll("[,;]", "");
    }

    /**
     * @return what the directory adds to the name of the other party (the department of the
     * contact), "" when nothing
     */
    public static String formatDisplayCallExtraName(Call call, Context context) {
        if (call == null || call.getContact() == null || call.getContact().publicInfo == null) {
            return "";
        }
        String department = call.getContact().publicInfo.department;
        return TextUtils.isEmpty(department) ? "" : department;
    }

    private static int extensionSeparator(String number) {
        int pause = number.indexOf(',');
        int wait = number.indexOf(';');
        return pause < 0 ? wait : wait < 0 ? pause : Math.min(pause, wait);
    }

    /*
     * Other helpers.
     */

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * @return true when an app can open web pages.
     */
    public static boolean hasBrowser(Context context) {
        if (context == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Runs the task on the main thread: now when already on it, else as soon as possible.
     */
    public static void runOnUiThread(Context context, Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    /**
     * Widens the dialog to 90% of the screen width. The dialog fragments call it once shown.
     */
    public static void scaleDialog(DialogFragment dialogFragment) {
        if (dialogFragment.getDialog() == null || dialogFragment.getDialog().getWindow() == null) {
            return;
        }
        Window window = dialogFragment.getDialog().getWindow();
        int width = (int) (dialogFragment.getResources().getDisplayMetrics().widthPixels * 0.9);
        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Shows the fragment in the container; Back brings the previous one again.
     */
    public static void replaceFragment(FragmentManager fragmentManager, Fragment fragment, int containerId, String tag) {
        fragmentManager.beginTransaction()
                .replace(containerId, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * Opens the login screen as the only screen of the task.
     */
    public static void showLoginActivity(Activity activity) {
        Intent intent = new Intent();
        intent.setClassName(activity.getApplicationContext(), LOGIN_ACTIVITY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }
}
