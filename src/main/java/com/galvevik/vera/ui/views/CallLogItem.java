/*
 * Compound view for a call-log entry that inflates item_call_log into itself and drives an icon
 * and a small count badge. The constructors taking an AttributeSet also apply the icon and count
 * declared in XML through initAttrs, which reuses the same setIcon and setCount that callers use
 * at run time. The one-argument constructor skips that step, leaving the layout's defaults in
 * place.
 */
package com.galvevik.vera.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.galvevik.vera.App;
import com.galvevik.vera.R;

public class CallLogItem extends LinearLayout {

    public CallLogItem(Context context) {
        super(context);
        inflate(context, R.layout.item_call_log, this);
    }

    public CallLogItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.item_call_log, this);
        initAttrs(context, attrs);
    }

    public CallLogItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.item_call_log, this);
        initAttrs(context, attrs);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CallLogItem);

        // Index 1: icon attribute
        Drawable icon = a.getDrawable(1);
        // A missing icon attribute leaves the layout's own drawable in place rather than clearing
        // it.
        if(icon != null){
            setIcon(icon);
        }

        // Index 0: count attribute
        setCount(a.getInteger(0, 0));
        // The TypedArray is released only after both attributes have been read; a count attribute
        // left unset defaults to 0, which hides the badge.
        a.recycle();
    }

    public void setIcon(@DrawableRes int res) {
        // The drawable is resolved with the application context's theme, not the theme of this
        // view's own context.
        setIcon(ResourcesCompat.getDrawable(getResources(), res, App.getAppContext().getTheme()));
    }

    public void setIcon(Drawable d) {
        ((ImageView)findViewById(R.id.message_type_icon)).setImageDrawable(d);
    }

    /**
     * Shows or hides the badge without a number: the count text is cleared either way, and the
     * count view's own visibility is left unchanged.
     */
    public void setBadgeVisible(boolean visible) {
        ((TextView)findViewById(R.id.count)).setText("");
        if(visible) {
            findViewById(R.id.calls_notification).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.calls_notification).setVisibility(View.GONE);
        }
    }

    public void setCount(int i) {
        // Zero hides the badge entirely; otherwise values above 9 are capped, so 5 shows "5" and
        // 12 shows "9+".
        if(i == 0) {
            ((TextView) findViewById(R.id.count)).setText("");
            findViewById(R.id.calls_notification).setVisibility(View.GONE);
            return;
        }

        String text = String.valueOf(i);
        if(i > 9) {
            text = "9+";
        }

        ((TextView)findViewById(R.id.count)).setText(text);
        // Both the number and the badge container are switched on explicitly, since an earlier
        // zero count or setBadgeVisible(false) may have hidden the container.
        findViewById(R.id.count).setVisibility(View.VISIBLE);
        findViewById(R.id.calls_notification).setVisibility(View.VISIBLE);
    }
}
