/*
 * Shows a call-forwarding summary tile and restyles it from each UserProfile event. With at least
 * one permanent forwarding rule, the tile turns red with white text and shows the first rule's
 * caller and destination. Otherwise it uses theme colours, hides the caller line and shows how
 * many rules are active out of the total. Events that arrive before the view exists are ignored.
 */
package com.galvevik.vera.ui.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.utils.ForwardingRuleConverter;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallForwardingFragment extends EventBusSubscriberFragment  {

    /**
     * Root tile whose background flips between the red and normal styles.
     */
    ConstraintLayout layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_call_forwarding, container, false);
        layout = rootView.findViewById(R.id.call_forwarding_fragment);
        return rootView;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserProfile profile) {
        if (getView() == null) {
            // View not yet ready - Nothing to do
            return;
        }

        UserProfile.Forwarding[] activeForwardings = profile.getPermanentForwardingRules();
        // A null or empty rule array both count as no active forwarding.
        boolean isForwardingActive = (activeForwardings != null && activeForwardings.length > 0);
        Logger.d("isForwardingActive ? " + isForwardingActive);
        layout.setBackgroundResource(isForwardingActive ? R.drawable.layout_background_red_style : R.drawable.layout_background_style);

        ImageView iconArrow = getView().findViewById(R.id.next);
        TextView label = getView().findViewById(R.id.label_active_callForwadingFragment);
        TextView labelOption = getView().findViewById(R.id.source);
        TextView forwardingTo = getView().findViewById(R.id.destination);

        Drawable drawable = iconArrow.getBackground();
        Context context = getView().getContext();
        // White on red when active; theme tint and text colours otherwise.
        Ui.setColorFilter(drawable, isForwardingActive ? ContextCompat.getColor(context, R.color.white) : Ui.getThemeAttrColor(context, R.attr.themeIconTint));
        label.setTextColor(isForwardingActive ? ContextCompat.getColor(getView().getContext(), R.color.white) : Ui.getThemeAttrColor(getView().getContext(), R.attr.themeTextColor));
        labelOption.setTextColor(isForwardingActive ? ContextCompat.getColor(getView().getContext(), R.color.white) : Ui.getThemeAttrColor(getView().getContext(), R.attr.themeTextColor));
        forwardingTo.setTextColor(isForwardingActive ? ContextCompat.getColor(getView().getContext(), R.color.white) : Ui.getThemeAttrColor(getView().getContext(), R.attr.themeTextColor));

        if( isForwardingActive ) {
            // Only the first rule is shown. A null entry leaves the labels as they were.
            UserProfile.Forwarding rule = activeForwardings[0];
            if(rule != null) {
                labelOption.setVisibility(View.VISIBLE);
                labelOption.setText(ForwardingRuleConverter.getForwardingSourceLabel(getContext(), rule.specificCaller));
                forwardingTo.setText(ForwardingRuleConverter.getForwardingDestinationLabel(getContext(), rule.destination));
            }
        } else {
            // Example: 2 active rules out of 5 are formatted into the rules string as "2" and "5",
            // and the caller line is hidden.
            UserProfile.ForwardingsSummary forwarding = profile.getForwardingSummary();
            Logger.d("ForwardingsSummary " + forwarding.amoutActiveRules + "/" + forwarding.amountTotalRules);
            labelOption.setVisibility(View.GONE);
            forwardingTo.setText(getString(R.string.main_forwarding_rules_active, forwarding.amoutActiveRules, forwarding.amountTotalRules));
        }
    }
}
