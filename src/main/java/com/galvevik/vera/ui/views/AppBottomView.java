package com.galvevik.vera.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.models.Log;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.utils.CallsUtils;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppBottomView extends ConstraintLayout {

    private static final int INDEX_MAIN = 0;
    private static final int INDEX_CONTACTS = 1;
    private static final int INDEX_CALLS = 2;
    private static final int INDEX_CHAT = 3;
    private static final int INDEX_KEYPAD = 4;

    private Bundle pickableBundle = null;

    public AppBottomView(Context context) {
        super(context);
        inflate(context, R.layout.view_app_bottom, this);
    }

    public AppBottomView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_app_bottom, this);
        initView(context, attrs);
    }

    public AppBottomView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_app_bottom, this);
        initView(context, attrs);
    }

    private void initView(Context context, @Nullable AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.AppBottomView);
        setIndex(a.getInteger(0, INDEX_MAIN));
        a.recycle();
    }

    public void setPickableBundle(Bundle bundle) {
        this.pickableBundle = bundle;
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);

        if (focus) {
            setButtonState();
            setOnClickListener();

            if(!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } else {
            EventBus.getDefault().unregister(this);
        }
    }

    private void setButtonState() {

        switch (getIndex()) {
            case INDEX_MAIN:
                ((ImageView) findViewById(R.id.icon_home)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_app_bottom_view_home_pressed, findViewById(R.id.icon_home).getContext().getTheme()));

                ((TextView) findViewById(R.id.label_home)).setTextColor(Ui.getThemeAttrColor(getContext(), R.attr.themeAppBottomIconTintPressed));

                findViewById(R.id.separator).setVisibility(View.INVISIBLE);

                return;
            case INDEX_CONTACTS:
                ((ImageView) findViewById(R.id.icon_contact)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_app_bottom_view_contacts_pressed, findViewById(R.id.icon_contact).getContext().getTheme()));
                ((TextView) findViewById(R.id.label_contact)).setTextColor(Ui.getThemeAttrColor(getContext(), R.attr.themeAppBottomIconTintPressed));

                findViewById(R.id.separator).setVisibility(View.VISIBLE);

                return;
            case INDEX_CALLS:
                ((ImageView) findViewById(R.id.icon_calls)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_app_bottom_view_calls_pressed, findViewById(R.id.icon_calls).getContext().getTheme()));
                ((TextView) findViewById(R.id.label_calls)).setTextColor(Ui.getThemeAttrColor(getContext(), R.attr.themeAppBottomIconTintPressed));

                findViewById(R.id.separator).setVisibility(View.VISIBLE);

                break;
            case INDEX_CHAT:
                ((ImageView) findViewById(R.id.icon_chat)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_app_bottom_view_chat_pressed, findViewById(R.id.icon_chat).getContext().getTheme()));
                ((TextView) findViewById(R.id.label_chat)).setTextColor(Ui.getThemeAttrColor(getContext(), R.attr.themeAppBottomIconTintPressed));

                findViewById(R.id.separator).setVisibility(View.VISIBLE);

                return;
            case INDEX_KEYPAD:

                ((ImageView) findViewById(R.id.icon_keypad)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_app_bottom_view_keypad_pressed, findViewById(R.id.icon_keypad).getContext().getTheme()));
                ((TextView) findViewById(R.id.label_keypad)).setTextColor(Ui.getThemeAttrColor(getContext(), R.attr.themeAppBottomIconTintPressed));

                findViewById(R.id.separator).setVisibility(View.VISIBLE);

                return;

        }
    }

    private void setOnClickListener() {
        findViewById(R.id.layout_home).setOnClickListener((v) -> {
            if (getIndex() == INDEX_MAIN) {
                return;
            }

            NavigateTo.mainActivity(v.getContext());
        });

        findViewById(R.id.layout_contact).setOnClickListener((v) -> {
            if (getIndex() == INDEX_CONTACTS) {
                return;
            }

            if (pickableBundle != null) {
                NavigateTo.contactsActivity(v.getContext(), pickableBundle);
            } else {
                NavigateTo.contactsActivity(v.getContext());
            }
        });

        findViewById(R.id.layout_calls).setOnClickListener((v) -> {
            if (getIndex() == INDEX_CALLS) {
                return;
            }

            NavigateTo.historyActivity(v.getContext());
        });

        findViewById(R.id.layout_chat).setOnClickListener((v) -> {
            if (getIndex() == INDEX_CHAT) {
                return;
            }

            onChatClicked(v);
        });

        findViewById(R.id.layout_keypad).setOnClickListener((v) -> {
            if (getIndex() == INDEX_KEYPAD) {
                return;
            }

            NavigateTo.dialActivity(v.getContext(), pickableBundle);
        });

        findViewById(R.id.onOngoingCallStatus).setOnClickListener((v) -> NavigateTo.groupCallControlActivity(v.getContext()));
    }

    private int getIndex() {
        return index;
    }

    private void setIndex(int index) {
        this.index = index;
    }

    private int index;

    @SuppressWarnings("unused")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Log log) {
        findViewById(R.id.calls_notification).setVisibility((log.unreadMissedCalls > 0 || log.unreadVoiceMails > 0) ?
                VISIBLE : GONE);

        UserProfile profile = UserProfile.getCurrent();
        if(profile == null){
            findViewById(R.id.chat_notification).setVisibility(GONE);
        } else {
            boolean hasNewNotifications = (profile.isMatrixSupported ?
                    (Log.getMtrxNewInvites() > 0 || Log.getMtrxUnreadMessages() > 0) :
                    log.unreadTextMessages > 0);

            findViewById(R.id.chat_notification).setVisibility(hasNewNotifications ? VISIBLE : View.GONE);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallState callState) {

        List<Call> list = callState.getCalls();
        int index = CallsUtils.getActiveCallIndex(list);

        if (index < 0) {
            findViewById(R.id.onOngoingCallStatus).setVisibility(View.GONE);
            return;
        }

        Call call = list.get(index);

        if (call == null) {
            findViewById(R.id.onOngoingCallStatus).setVisibility(View.GONE);
            return;
        }

        boolean isConference = call.isConference() && call.isConferenceMaster();
        if (isConference) {
            ((ImageView) findViewById(R.id.call_in_progress_icon)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.conference_button_style, findViewById(R.id.call_in_progress_icon).getContext().getTheme()));
            ((TextView)findViewById(R.id.call_in_progress_text)).setText(getResources().getString(R.string.callcontrol_text_conference));
        } else {
            if (!TextUtils.isEmpty(call.displayedPhoto)) {
                ImageView contactIcon = findViewById(R.id.call_in_progress_icon);
                Ui.setImageView(getContext(), contactIcon, call.displayedPhoto);
            }

            String remoteName = Ui.formatDisplayCallRemoteLabel(call, getContext());

            if (TextUtils.isEmpty(remoteName)) {
                remoteName = Ui.formatDisplayCallRemoteNumber(call);
            }
            ((TextView)findViewById(R.id.call_in_progress_text)).setText(TextUtils.isEmpty(remoteName)? "" : remoteName);
        }

        int resource = -1;
        switch (call.getCallState()) {
            case 1:
                resource = R.string.main_activity_on_going_call;
                break;
            case 2:
                resource = R.string.callcontrol_text_ringing;
                break;
            case 4:
                resource = R.string.label_on_hold;
                break;
            case 5:
                resource = R.string.callcontrol_text_dialing;
                break;
            default:
                Logger.d("State not managed" + call.getCallState());
        }
        if (resource != -1) {
            ((TextView)findViewById(R.id.call_state_text)).setText(resource);
            findViewById(R.id.call_state_text).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.onOngoingCallStatus).setVisibility(View.VISIBLE);
    }

    private void onChatClicked(View v) {

        UserProfile profile = UserProfile.getCurrent();

        Logger.in();

        if (profile == null) {
            ErrorManager.showPopup(v.getContext(), R.string.istra_or_mtrx_chat_error_notready, "", ErrorManager.ErrorLevel.INFO);
            Logger.w("Profile not ready yet! Unexpected. Cannot navigate to messages. ");
            return;
        }

        if (profile.isMatrixSupported) {
            NavigateTo.mtrxMainActivity(v.getContext());
        } else {
            NavigateTo.istraChatActivity(v.getContext());
        }
    }
}
