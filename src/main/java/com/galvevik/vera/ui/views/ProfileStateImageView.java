package com.galvevik.vera.ui.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.galvevik.vera.utils.PresenceStateToColorConverter;
import com.galvevik.vera.utils.Strings;

/**
 * The presence dot over a contact's picture: a disc in the colour of the presence state.
 */
public class ProfileStateImageView extends AppCompatImageView {

    public ProfileStateImageView(Context context) {
        super(context);
    }

    public ProfileStateImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileStateImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setState(Strings.PresenceState state) {
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(PresenceStateToColorConverter.getColorResource(getContext(), state));
        setImageDrawable(dot);
        setVisibility(VISIBLE);
    }

    /**
     * No presence to show (a contact without public info).
     */
    public void setIsNone() {
        setImageDrawable(null);
        setVisibility(INVISIBLE);
    }
}
