/*
 * Shows a draggable floating card with the remote party of a call over other apps.
 * PreCallFloatingShower creates it, then calls init with the WindowManager and the layout params
 * the card is added with. onTouch moves the window by rewriting those shared params and snaps it
 * to a side edge on release. A short tap counts as a click, and the click asks the shower to
 * remove the card. setCurrentCall can run again to refresh the photo, name and number without
 * recreating the view.
 */
package com.galvevik.vera.utils;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.calls.Call;

import de.hdodenhof.circleimageview.CircleImageView;

public class PreCallFloating extends LinearLayout implements View.OnTouchListener, View.OnClickListener {

    /**
     * Both are set only by init; onTouch uses both, so a touch event delivered before init would
     * fail on null.
     */
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Window position and raw finger position captured at ACTION_DOWN; each move is computed from
     * these rather than from the previous move, so rounding does not accumulate.
     */
    private int initialX, initialY;
    private float initialTouchX, initialTouchY;
    /**
     * Pixel distance on each axis below which a gesture counts as a tap rather than a drag.
     */
    private static final float CLICK_DRAG_TOLERANCE = 10;

    public PreCallFloating(Context context) {
        super(context);
        // Each constructor inflates into this view through a wrapper carrying the app's current
        // theme, so themed attributes in the layout resolve against that theme.
        Context theme = new ContextThemeWrapper(context, Ui.getCurrentThemeId(context));
        LayoutInflater.from(theme).inflate(R.layout.precall_floating, this);
    }

    public PreCallFloating(Context context, AttributeSet attrs) {
        super(context, attrs);
        Context theme = new ContextThemeWrapper(context, Ui.getCurrentThemeId(context));
        LayoutInflater.from(theme).inflate(R.layout.precall_floating, this);
    }

    public PreCallFloating(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Context theme = new ContextThemeWrapper(context, Ui.getCurrentThemeId(context));
        LayoutInflater.from(theme).inflate(R.layout.precall_floating, this);
    }
    
    /**
     * Must run before the view receives touches; it also fills the caller details and registers
     * this view as its own touch and click listener.
     */
    public void init(WindowManager windowManager, WindowManager.LayoutParams layoutParams, Call call) {
        this.windowManager = windowManager;
        this.layoutParams = layoutParams;

        setCurrentCall(call);
        
        setOnTouchListener(this);
        setOnClickListener(this);
    }
    
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true claims the gesture so the later MOVE and UP events arrive here.
                initialX = layoutParams.x;
                initialY = layoutParams.y;
                initialTouchX = event.getRawX();
                initialTouchY = event.getRawY();
                return true;
            case MotionEvent.ACTION_UP:
                // Snap to the nearest horizontal edge of the screen
                Point size = new Point();
                windowManager.getDefaultDisplay().getSize(size);
                // Example: on a 1080 px wide screen, x 600 is at or past 540 and becomes 1080,
                // while x 300 becomes 0; y stays where the drag ended.
                layoutParams.x = layoutParams.x >= size.x / 2 ? size.x : 0;

                windowManager.updateViewLayout(view, layoutParams);

                // The tap test measures distance from the down point, so a drag that ends within
                // 10 px of its start also counts as a click.
                float xDiff = event.getRawX() - initialTouchX;
                float yDiff = event.getRawY() - initialTouchY;
                if (Math.abs(xDiff) < CLICK_DRAG_TOLERANCE && Math.abs(yDiff) < CLICK_DRAG_TOLERANCE) {
                    return performClick();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Example: with window x 0 and a down event at raw x 100, a move to raw x 250.4
                // rounds to a difference of 150 and sets window x to 150.
                int xDiffRound = Math.round((event.getRawX() - initialTouchX));
                int yDiffRound = Math.round(event.getRawY() - initialTouchY);

                layoutParams.x = initialX + xDiffRound;
                layoutParams.y = initialY + yDiffRound;

                windowManager.updateViewLayout(view, layoutParams);
                return true;
        }
        // Other actions, such as cancel, fall through to the default onTouchEvent handling.
        return super.onTouchEvent(event);
    }

    public void setCurrentCall(Call call) {

        // A null call is logged and ignored, leaving the previously shown caller in place.
        if (call == null) {
            Logger.w("Call is null. Unexpected");
            return;
        }

        CircleImageView imgView = findViewById(R.id.profile_image);
        // Without a photo string, the launcher icon is shown so no stale photo remains.
        if (!TextUtils.isEmpty(call.displayedPhoto)) {
            Ui.setImageView(App.getAppContext(), imgView, call.displayedPhoto);
        } else {
            Drawable avatar = ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_launcher, imgView.getContext().getTheme());
            imgView.setImageDrawable(avatar);
        }

        String name = Ui.formatDisplayCallRemoteLabel(call, imgView.getContext());
        String number = Ui.formatDisplayCallRemoteNumber(call);

        TextView opName = findViewById(R.id.caller_name);
        // Null labels become empty strings so text from an earlier call is cleared.
        opName.setText(name == null ? "" : name);
        TextView callerNumber = findViewById(R.id.caller_number);
        callerNumber.setText(number == null ? "" : number);
    }

    @Override
    public void onClick(View v) {
        // Any click, including a tap routed through performClick in onTouch, tears down the whole
        // overlay and the shower's event subscription.
        Logger.d("On click. Hide me!!!");
        PreCallFloatingShower.destroy();
    }
}
