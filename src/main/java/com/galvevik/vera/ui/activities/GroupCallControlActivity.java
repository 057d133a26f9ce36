/*
 * Drives the in-call screen for up to two calls at once, one shown in the main area (the current
 * call) and one in a top strip (the inactive call). Each sticky CallState event picks which call
 * goes in which slot, then redraws that slot's name, number, avatar, state text and buttons from
 * the call's GSM flag, state and direction. Each slot has its own main-looper Handler and a
 * self-reposting Runnable that refreshes a duration label once per second while the call is
 * connected. Button handlers act on the current call through the PhoneControls singleton. The
 * options and conference-members fragments are placed over the controls by tag.
 */
package com.galvevik.vera.ui.activities;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.device.NativeGSMCallListener;
import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.domain.calls.PhoneControls;
import com.galvevik.vera.core.domain.calls.SoftphoneStateEvent;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.ui.fragments.CallOptionsFragment;
import com.galvevik.vera.ui.fragments.ConferenceMembersFragment;
import com.galvevik.vera.utils.CallControlUIHelper.EventCallControlUI;
import com.galvevik.vera.utils.CallStateToColorConverter;
import com.galvevik.vera.utils.CallsUtils;
import com.galvevik.vera.utils.Date;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Receives CallState and SoftphoneStateEvent through EventBus subscriber methods. The CallState
 * subscription is sticky, so the last posted state is delivered as soon as the activity is
 * registered, not only on the next change.
 */
public class GroupCallControlActivity extends BaseActivity {

    /**
     * Static, so it is shared by every instance. It holds whatever the most recent focus change of
     * any instance set, and isIsCallControlInForeground reads it.
     */
    private static boolean isCallControlInForeground = false;
    private static final String TAG_FRAGMENT_CONFERENCE_MEMBERS = "ConferenceMembersFragment";
    private static final String TAG_FRAGMENT_CALL_OPTIONS = "CallOptionsFragment";

    /**
     * Stays false until a CallState event with calls arrives. When an empty state comes first and
     * this activity is the task root, it makes the empty-state branch open the main activity
     * before finishing.
     */
    boolean hasGottenFirstCallState = false;
    private EditText dialValue;
    /**
     * Tracks whether the dial input is open, so onDialClicked knows whether to show it or hide it.
     */
    private boolean showSoftKeyboard = false;
    /**
     * Set from each CallState event. setCallState sets it back to null when this exact object
     * reaches state 3.
     */
    private Call currentCall = null;
    private Call inactiveCall = null;

    /**
     * Each handler is paired with the runnable below it. setCallState stops a pair before each
     * redraw and starts it again only for a connected call.
     */
    private Handler handlerCurrentCall;
    private Runnable timerTickCurrentCall;

    private Handler handlerInactiveCall;
    private Runnable timerTickInactiveCall;

    /**
     * Holds -1 until askForUnlockAPI26 stores the time of its keyguard dismiss request in
     * milliseconds.
     */
    private long KEYGUARD_REQUIRED = -1;

    /**
     * On a decline action from the notification, the activity finishes before any layout is set,
     * so none of the view lookups below run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (manageFromNotificationAndClose()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_group_call_control);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        ActionBar ab = getSupportActionBar();  // tool bar
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
        }

        hasGottenFirstCallState = false;

        // Both handlers use the main looper, so the tick runnables run on the UI thread and can
        // touch views directly.
        handlerCurrentCall = new Handler(Looper.getMainLooper());
        handlerInactiveCall = new Handler(Looper.getMainLooper());

        // The runnables have to exist before the first CallState event reaches setCallState, which
        // posts them and removes them.
        initTimerTickCurrentCall(handlerCurrentCall);
        initTimerTickInactiveCall(handlerInactiveCall);

        initDialPanel();

        // Hidden from the start. setCurrentCall shows it only for an incoming softphone call that
        // is ringing.
        showAnswerButton(false);
    }

    /**
     * Returns true only for a "declineCall" action, so onCreate finishes. An "answerCall" action
     * answers the call and returns false, so the screen stays open. A missing call id or an
     * unknown id does nothing. For example, a decline for an id CallState does not know still
     * returns true without disconnecting anything. Any exception is logged, and the value set so
     * far is returned from the finally block.
     */
    private boolean manageFromNotificationAndClose() {
        boolean hasManagedCallsAndNeedFinish = false;
        try {
            // Handle answer/decline actions coming from the call notification
            String action = getIntent().getStringExtra("callAction");
            if ("answerCall".equals(action)) {
                String callId = getIntent().getStringExtra("callId");
                Call call = null;
                if(callId != null){
                    // CallState.initialize() is used here as the way to reach the call table and
                    // look the call up by id.
                    call = CallState.initialize().getCall(callId);
                }
                if(call != null){
                    PhoneControls.getInstance().answerCall(call);
                }
            } else if ("declineCall".equals(action)) {
                hasManagedCallsAndNeedFinish = true;
                String callId = getIntent().getStringExtra("callId");
                Call call = null;
                if(callId != null){
                    call = CallState.initialize().getCall(callId);
                }
                if(call != null){
                    PhoneControls.getInstance().disconnect(call);
                }
            }
        } catch (Exception e) {
            Logger.i("Answer/decline call from notification, unexpected error!");
        } finally {
            return hasManagedCallsAndNeedFinish;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        CallState.initialize();
    }

    @Override
    protected void onStop() {
        Logger.in();
        super.onStop();
        Logger.in("this hashcode " + hashCode());
        // Pending ticks are cancelled while the screen is not visible. They resume only when a
        // later setCallState sees state 1 for that slot.
        if (handlerCurrentCall != null) {
            handlerCurrentCall.removeCallbacks(timerTickCurrentCall);
        }
        if (handlerInactiveCall != null) {
            handlerInactiveCall.removeCallbacks(timerTickInactiveCall);
        }
    }

    @Override
    protected void onDestroy() {
        Logger.in();
        super.onDestroy();
        // The timer callbacks were already removed in onStop, so these call references can be
        // dropped.
        this.inactiveCall = null;
        this.currentCall = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.in();

        // Runs on every resume, so an incoming call can wake the device and show over the lock
        // screen.
        displayUnlockScreen();

        EventBus.getDefault().post(new EventCallControlUI("ccnni10", false));

        // The extras are read once and then replaced with an empty bundle. A later resume of the
        // same intent therefore does not open the contacts picker again.
        Bundle extras = getIntent().getExtras();
        this.setIntent(this.getIntent().replaceExtras(new Bundle()));

        // A true PICKABLE_CONTACT extra sends the user to contact selection, asking for unlock
        // first when the keyguard is locked. Otherwise any open overlay fragment is closed, so the
        // resumed screen shows the call controls.
        if ((extras != null) && extras.getBoolean("PICKABLE_CONTACT", false)) {
            Logger.d("Navigate To concat for call action");
            if (isDeviceLocked()) {
                askForUnlockAPI26(extras);
            } else {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NavigateTo.contactsActivityAsNewTask(App.getAppContext(), extras);
                }else{
                    NavigateTo.contactsActivityAsNewTask(App.getAppContext(), extras);
                }
            }
        } else {
            removeConferenceMembersFragment();
            removeOptionsFragment();
        }
    }
    /**
     * Wakes the screen if it is off, lets the window show over the lock screen, and keeps the
     * screen on while this window is visible. Below API 27 the window flag is used; from 27 the
     * activity methods are used, and turn-screen-on is requested there.
     */
    private void displayUnlockScreen(){
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        Logger.d("Is device is interative "+pm.isInteractive());
        if(!pm.isInteractive()){
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "vera:GroupCC");
            // The timed acquire releases itself after 20000 ms (20 s). ON_AFTER_RELEASE keeps the
            // screen lit for a short while after that.
            wl.acquire(20000L);
        }

        if(Build.VERSION.SDK_INT < 27) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }else{
            setTurnScreenOn(true);
            setShowWhenLocked(true);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.in();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.in();
        if (item.getItemId() == android.R.id.home) {
            // The toolbar home button closes the conference-members fragment first, else the
            // options fragment. Because of short-circuit evaluation, only one is closed per tap,
            // and the main activity opens only when neither was open.
            if(!removeConferenceMembersFragment() && !removeOptionsFragment())  {
                NavigateTo.mainActivity(this);
            }// When touching back on action bar
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies window focus into the static flag and posts the "esb" event with the same boolean.
     * Gaining focus sends true and losing it sends false.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Logger.in("hasFocus " + hasFocus);
        EventCallControlUI eventCallControlUI = null;
        if(hasFocus){
            isCallControlInForeground = true;
            eventCallControlUI = new EventCallControlUI("esb", true);
            Logger.d("focus true / isCallControlInForeground true, set sensor-proximity true");
        }else {
            isCallControlInForeground = false;
            eventCallControlUI = new EventCallControlUI("esb", false);
            Logger.d("GCC focus false / isCallControlInForeground false, set sensor-proximity false");
        }

        EventBus.getDefault().post(eventCallControlUI);
    }

    /**
     * Posts the same "esb" false event that losing focus would post, then finishes, so nothing is
     * left set to true after an abnormal exit.
     */
    private void sanitize() {
        EventBus.getDefault().post(new EventCallControlUI("esb", false));
        finish();
    }

    /**
     * Mirrors the softphone mute flag into the microphone checkbox, so the button follows mute
     * changes made elsewhere.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SoftphoneStateEvent event) {
        Logger.i("RCV sofpthoneStateEvent - isMusted" + event.isMuted);
        boolean isMuted = event.isMuted;
        CheckBox micBtn = findViewById(R.id.microphone_button);
        micBtn.setChecked(isMuted);
    }

    /**
     * A null state or an empty call list posts the "ccsanitize" event and finishes. One call
     * clears the inactive slot and makes that call current. Two calls let CallsUtils pick the
     * active index, and the other call becomes inactive. For example, with [A on hold, B
     * connected], an index of 1 makes B current and A inactive. With three or more calls neither
     * branch runs, so the previous views stay, but the first-state flag is still set.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallState eventCallState) {
        Logger.i("RCV callState " + (eventCallState == null ? "null " : eventCallState.toString()));
        if (eventCallState == null || eventCallState.getCalls().size() == 0) {
            EventCallControlUI eventCallControlUI = new EventCallControlUI("ccsanitize", false);
            EventBus.getDefault().post(eventCallControlUI);
            // isTaskRoot is true when this activity is the root of its task. In that case the main
            // activity is opened before finishing on the first empty state.
            if (!hasGottenFirstCallState && isTaskRoot()) {
                hasGottenFirstCallState = true;
                NavigateTo.mainActivity(this);
                this.finish();
            } else {
                this.finish();
            }
        } else {
            List<Call> calls = eventCallState.getCalls();

            // Set intial call
            if (eventCallState.getCalls().size() == 1) {
                // The inactive slot is cleared first, which hides the top strip before the single
                // call is drawn in the main area.
                setInactiveCall(null);
                Call call = calls.get(0);
                setCurrentCall(call);
            }
            // Set inactive call at top of the display
            else if (eventCallState.getCalls().size() == 2) {
                // The strip is made visible here. setInactiveCall then fills it, or hides it again
                // if it receives null.
                showInactiveCallLayout(true);
                int activeCallIndex = CallsUtils.getActiveCallIndex(calls);

                setCurrentCall(calls.get(activeCallIndex));
                setInactiveCall(activeCallIndex == 0 ? calls.get(1) : calls.get(0));
            }

            hasGottenFirstCallState = true;
        }
    }

    /***************************************************************************
     * Dial Panel
     **************************************************************************/
    private void initDialPanel() {
        // Each text change sends only the characters just inserted as DTMF. Typing "5" after "12"
        // gives start 2 and count 1, so "5" is sent. Deleting text, or clear() in show/hide, gives
        // count 0, an empty subsequence that sendDTMFToSoftPhone ignores.
        dialValue = findViewById(R.id.toolbar_dial_value);
        dialValue.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                sendDTMFToSoftPhone(s.subSequence(start, start + count));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        dialValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done closes the panel. Returning false lets the default IME handling still run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideDialPanel();
                }

                return false;
            }
        });
    }

    public void onDialClicked(View view) {
        if (!showSoftKeyboard) {
            showDialPanel();
        } else {
            hideDialPanel();
        }
    }

    private void showDialPanel() {
        showSoftKeyboard = true;
        // Cleared before showing. The clear gives a zero-count change, so no tone is sent.
        dialValue.getText().clear();
        dialValue.setVisibility(View.VISIBLE);

        // The keyboard opens only if the field actually takes focus.
        if (dialValue.requestFocus()) {
            Ui.showSoftKeyboard(this);
        }
    }

    private void hideDialPanel() {
        showSoftKeyboard = false;
        dialValue.getText().clear();
        dialValue.setVisibility(View.GONE);
        Ui.hideSoftKeyboard(dialValue);
    }

    /**
     * Hiding the dial button also closes the panel and keyboard. A panel opened during a connected
     * call therefore does not stay open when the call leaves that state.
     */
    private void showDialButton(boolean show) {
        findViewById(R.id.dial_layout).setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) {
            hideDialPanel();
        }
    }

    /**
     * Returns without sending when the text is null or empty, PhoneControls is missing, or there
     * is no current call.
     */
    private void sendDTMFToSoftPhone(CharSequence s) {
        if (s == null) {
            return;
        }
        String character = s.toString();
        if (character.isEmpty()) {
            return;
        }
        PhoneControls phoneControls = PhoneControls.getInstance();
        if (phoneControls == null) {
            Logger.w("PhoneControls is null. this should never happen.");
            return;
        }
        Call call = getCurrentCall();
        if (call == null) {
            return;
        }

        phoneControls.sendDTMF(call, character);
    }

    /**
     * Answers only when the current call is in state 2 (ringing). The button is blocked for 1000
     * ms in either case, so repeated taps in that time are ignored. Exceptions are logged and
     * shown in an error popup with their message.
     */
    public void onAnswerClicked(View view) {
        PhoneControls phoneControls = PhoneControls.getInstance();
        if (phoneControls == null) {
            Logger.w("PhoneControls is null. this should never happen.");
            return;
        }
        try {
            Call call = getCurrentCall();
            if (call == null) {
                Logger.w("Call is null. This is unexpected.");
                return;
            }
            // 2: ringing
            if (call.getCallState() == 2) {
                phoneControls.answerCall(call);
            }

            Ui.blockButtonInputTemporarily(view, 1000);
        } catch (Exception e) {
            Logger.e("Unexpected exception", e);
            ErrorManager.showPopup(this, R.string.error_phonecontrol_genericError, e.getMessage(), ErrorManager.ErrorLevel.ERROR);
        }
    }

    /**
     * Hides the call controls, then puts the options fragment in layout_fragment under its tag and
     * on the back stack. removeOptionsFragment finds it by that tag.
     */
    public void onOptionsClicked(View view) {
        showCallControlView(false);
        CallOptionsFragment callOptionsFragment = new CallOptionsFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.layout_fragment, callOptionsFragment, TAG_FRAGMENT_CALL_OPTIONS);
        ft.addToBackStack(null);
        ft.commit();
    }


    /**
     * moveTaskToBack(true) sends the whole task to the background whether or not this activity is
     * its root. It happens only while there is a current call.
     */
    public void onExitClicked(View view) {
        if (getCurrentCall() != null) {
            moveTaskToBack(true);
        }
    }

    /**
     * If PhoneControls is missing, sanitize finishes the activity and the disconnect below is
     * skipped by its null check.
     */
    public void onHangUpClicked(View view) {
        PhoneControls phoneControls = PhoneControls.getInstance();
        if (phoneControls == null) {
            Logger.w("PhoneControls is null. this should never happen.");
            sanitize();
        }

        Call call = getCurrentCall();
        if (call != null) {
            if (phoneControls != null) {
                phoneControls.disconnect(call);
            }
        }
    }

    /**
     * Toggles the speaker. The checkbox is synced with the speaker state only when
     * showAudioOutputLayout runs on the next setCurrentCall.
     */
    public void onSpeakerClicked(View view) {
        PhoneControls phoneControls = PhoneControls.getInstance();
        if (phoneControls == null) {
            Logger.w("PhoneControls is null. this should never happen.");
            return;
        }
        phoneControls.switchLoudspeaker();

    }

    /**
     * Besides visibility, this resyncs the speaker checkbox with PhoneControls on each redraw. A
     * missing PhoneControls shows it unchecked.
     */
    private void showAudioOutputLayout(boolean show) {
        findViewById(R.id.audioOutput_layout).setVisibility(show ? View.VISIBLE : View.GONE);

        PhoneControls phoneControls = PhoneControls.getInstance();
        CheckBox spkBtn = findViewById(R.id.audioOutput_button);
        boolean spkEnabled = phoneControls != null && phoneControls.isSpeakerEnabled();
        spkBtn.setChecked(spkEnabled);
    }

    private void showOptionLayout(boolean show) {
        findViewById(R.id.options_layout).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * When shown, the button is enabled again, set to the current mute state and made fully
     * opaque, undoing any disabled look.
     */
    private void showMicrophoneLayout(boolean show) {
        if (show) {
            findViewById(R.id.microphone_layout).setVisibility(View.VISIBLE);
            CheckBox btnMicrophone = (CheckBox) findViewById(R.id.microphone_button);
            btnMicrophone.setEnabled(true);
            btnMicrophone.setChecked(PhoneControls.getInstance().isMuted());
            btnMicrophone.setAlpha(1);
        } else {
            findViewById(R.id.microphone_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Reads the checkbox after the tap has already toggled it. Checked means mute. When unmuting
     * while a native GSM call is active, a warning popup is shown, but the unmute still goes
     * ahead.
     */
    public void onMicrophoneClicked(View view) {
        PhoneControls phoneControls = PhoneControls.getInstance();
        if (phoneControls == null) {
            Logger.w("PhoneControls is null. this should never happen.");
            return;
        }

        CheckBox micBtn = (CheckBox) findViewById(R.id.microphone_button);
        Logger.in("isChecked" + micBtn.isChecked());
        if (micBtn.isChecked()) {
            phoneControls.mute();
        } else {
            if (NativeGSMCallListener.hasCallOngoing()) {
                ErrorManager.showPopup(this, R.string.phonecontrol_info_unMteSoftphoneCall, "", ErrorManager.ErrorLevel.WARNING);
            }
            phoneControls.unMute();
        }
    }

    /**
     * When the two calls differ in being GSM, the slots are just swapped without holding anything.
     * For two calls of the same kind, a connected inactive call is put on hold and an on-hold
     * inactive call is resumed. Any other state swaps the slots. For example, a connected
     * softphone current call with a ringing GSM inactive call is a plain swap.
     */
    public void onSwitchCallClicked(View view) {
        Call callToShow = getInactiveCall();
        if (callToShow != null) {

            PhoneControls phoneControls = PhoneControls.getInstance();
            if (phoneControls == null) {
                Logger.w("PhoneControls is null. this should never happen.");
                return;
            }
            // This local variable shadows the field of the same name inside this method.
            Call currentCall = getCurrentCall();

            if (currentCall.isGSMCall() != callToShow.isGSMCall()) {
                setInactiveCall(getCurrentCall());
                setCurrentCall(callToShow);
            } else {
                switch (callToShow.getCallState()) {
                    case 1: // connected
                        phoneControls.holdCall(callToShow);
                        break;
                    case 4: // on hold
                        phoneControls.unholdCall(callToShow);
                        break;
                    default:
                        setInactiveCall(getCurrentCall());
                        setCurrentCall(callToShow);
                        break;
                }
            }


        }
    }

    /***************************************************************************
     * CallState listeners
     **************************************************************************/
    private void setCallState(Call call, TextView textviewCallState, Handler handler, Runnable timerTick) {
        // Sets the colour from the converter first, then stops this slot's ticker, so at most one
        // tick is pending per handler. State 1 restarts the ticker, which then owns the text.
        // States 5, 2 and 4 set fixed text. An incoming GSM call that is ringing uses its own text
        // and the plain text colour, overriding the converter. Unknown states leave the previous
        // text.
        Logger.in();

        int callState = call.getCallState();
        boolean isIncoming = call.isIncoming;

        textviewCallState.setTextColor(CallStateToColorConverter.getColorResource(this, callState, isIncoming));
        stopCallDuration(handler, timerTick);
        switch (callState) {
            //STATE_DIALING
            case 5: {
                textviewCallState.setText(R.string.callcontrol_text_dialing);
                break;
            }
            //STATE_RINGING
            case 2:

                textviewCallState.setText("");

                if (isIncoming && call.isGSMCall()) {
                    textviewCallState.setText(R.string.callcontrol_text_ringing_GSM);
                    textviewCallState.setTextColor(ContextCompat.getColor(this, R.color.text));
                } else {
                    textviewCallState.setText(R.string.callcontrol_text_ringing);
                }

                break;
            //STATE_ACTIVE
            case 1:
                Logger.d("Call established");
                startCallDuration(handler, timerTick);
                break;
            //STATE_HOLDING
            case 4:
                textviewCallState.setText(R.string.label_on_hold);
                break;
            //STATE_DISCONNECTED
            case 3:
                // A reference comparison, so only the same object clears the current slot. The
                // inactive slot is not touched here.
                if (call == currentCall) {
                    currentCall = null;
                }
                stopCallDuration(handler, timerTick);
                break;
            default:
                break;
        }
    }

    /**
     * Elapsed time is now minus the talking time. A call that began talking 65 s ago gives 65000
     * ms, which Date.getCallDuration formats. The label passes through getDurationLabel and is
     * pushed to whichever tagged fragment is visible. It reposts every 1000 ms while there is a
     * current call, so a null call ends the loop.
     */
    private void initTimerTickCurrentCall(final Handler handler) {
        timerTickCurrentCall = new Runnable() {
            @Override
            public void run() {
                Call call = getCurrentCall();
                if (call != null) {
                    long duration = System.currentTimeMillis() - call.getTalkingTime();
                    String callStatusLabel = Date.getCallDuration(duration);

                    setCallStatusText(getDurationLabel(getCurrentCall(), callStatusLabel), R.id.caller_status);

                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_CONFERENCE_MEMBERS);
                    if (fragment != null) {
                        if (fragment.isVisible()) {
                            ((ConferenceMembersFragment) fragment).setCallStatusText(getDurationLabel(getCurrentCall(), callStatusLabel));
                        }
                    }
                    fragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_CALL_OPTIONS);
                    if (fragment != null) {
                        if (fragment.isVisible()) {
                            ((CallOptionsFragment) fragment).setCallStatusText(getCurrentCall().getCallId(), getDurationLabel(getCurrentCall(), callStatusLabel));

                        }
                    }

                    handler.postDelayed(this, 1000);
                }
            }
        };
    }

    /**
     * The same loop for the top strip. It stops by itself once setInactiveCall(null) leaves no
     * inactive call, because it does not repost.
     */
    private void initTimerTickInactiveCall(final Handler handler) {
        timerTickInactiveCall = new Runnable() {

            @Override
            public void run() {
                Call call = getInactiveCall();
                if (call != null) {
                    long duration = System.currentTimeMillis() - call.getTalkingTime();
                    String callStatusLabel = Date.getCallDuration(duration);
                    setCallStatusText(getDurationLabel(getInactiveCall(), callStatusLabel), R.id.inactive_caller_status);
                    handler.postDelayed(this, 1000);
                }
            }
        };
    }

    /**
     * The first tick fires 100 ms after the start. After that the runnable reposts itself every
     * 1000 ms.
     */
    private void startCallDuration(Handler handler, Runnable runnable) {
        handler.postDelayed(runnable, 100);
    }

    /**
     * Removes every pending post of this runnable from the handler. A null handler is ignored.
     */
    private void stopCallDuration(Handler handler, Runnable runnable) {
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Returns the hold label for state 4, the given duration for state 1, and an empty string for
     * any other state or a null call. The ticker therefore shows no running time for a call that
     * is not connected.
     */
    private String getDurationLabel(Call call, String callStatusLabel) {
        if (call == null) {
            return "";
        }

        // 4: on hold, 1: connected
        if (call.getCallState() == 4) {
            callStatusLabel = getString(R.string.label_on_hold);
        } else if (call.getCallState() != 1) {
            callStatusLabel = "";
        }

        return callStatusLabel;
    }

    /**
     * INVISIBLE rather than GONE keeps the strip's space, so the main caller area does not shift
     * when it hides.
     */
    private void showInactiveCallLayout(boolean show) {
        findViewById(R.id.layout_inactive_caller).setVisibility(show ? View.VISIBLE : View.INVISIBLE);

    }

    private void showAnswerButton(boolean show) {
        findViewById(R.id.answer_layout).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showRecordText(boolean show) {
        findViewById(R.id.caller_record_notification).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The hang-up and exit buttons are mutually exclusive, so exactly one of them is visible.
     */
    private void showHangupButton(boolean show) {
        findViewById(R.id.hang_up_layout).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.exit_layout).setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void setCallStatusText(final String callStatus, int viewId) {
        TextView txtCallStatus = findViewById(viewId);
        txtCallStatus.setText(callStatus);
    }

    /**
     * False hides the caller areas and controls and shows the label beneath an overlay fragment.
     * True restores them with conditions: the top strip only with an inactive call, the controls
     * only with a current call, and the dial button only for a connected softphone call.
     */
    public void showCallControlView(boolean show) {
        findViewById(R.id.layout_caller).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_inactive_caller).setVisibility(show && this.getInactiveCall() != null ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.call_control_layout).setVisibility(show && this.getCurrentCall() != null ? View.VISIBLE : View.GONE);
        findViewById(R.id.precall_control_layout).setVisibility(
                show ? View.VISIBLE : View.GONE);
        findViewById(R.id.dial_layout).setVisibility((show && this.getCurrentCall() != null && this.getCurrentCall().getCallState() == 1
                && !this.getCurrentCall().isGSMCall()) ? View.VISIBLE : View.GONE);
        findViewById(R.id.label).setVisibility(show ? View.GONE : View.VISIBLE);
    }

    // Current call
    public Call getCurrentCall() {
        return currentCall;
    }

    /**
     * The call is stored even when null, but a null call returns before any view changes, so the
     * old display stays. The show* lines work out each button from GSM flag, state (1 connected, 2
     * ringing, 4 on hold) and direction. For an incoming GSM call that is ringing, hang-up, answer
     * and options are hidden and exit is shown.
     */
    private void setCurrentCall(Call currentCall) {
        this.currentCall = currentCall;

        if (currentCall == null) {
            Logger.w("Call is null this is unexpected");
            return;
        }

        boolean isConferenceMaster = currentCall.isConference() && currentCall.isConferenceMaster();

        TextView txtCallNumber = findViewById(R.id.caller_number);
        TextView txtCallExtensionNumber = findViewById(R.id.caller_extension_number);
        TextView txtCallName = findViewById(R.id.caller_name);
        TextView txtCallExtraName = findViewById(R.id.caller_extra_name);

        ImageView imgCallAvatar = findViewById(R.id.profile_image);
        CircleImageView circleImageView = (CircleImageView) imgCallAvatar;
        circleImageView.setDisableCircularTransformation(isConferenceMaster);

        TextView txtCallStatus = findViewById(R.id.caller_status);

        // Call states: 1 connected, 2 ringing, 4 on hold
        showHangupButton(!currentCall.isGSMCall() || 2 != currentCall.getCallState());
        showAnswerButton(currentCall.getCallState() == 2 && !currentCall.isGSMCall() && currentCall.isIncoming);
        showDialButton(currentCall.getCallState() == 1 && !currentCall.isGSMCall());
        showRecordText(currentCall.isRecording);
        showOptionLayout(!currentCall.isGSMCall() || !currentCall.isIncoming || currentCall.getCallState() != 2);
        // && binds before ||, so the microphone shows for a connected softphone call or for any
        // call on hold, GSM included.
        showMicrophoneLayout(!currentCall.isGSMCall() && currentCall.getCallState() == 1 || currentCall.getCallState() == 4);
        // Shown for every softphone call, and for GSM calls only when they are connected or on
        // hold.
        showAudioOutputLayout(!currentCall.isGSMCall() || currentCall.getCallState() == 1 || currentCall.getCallState() == 4);

        // The text is written only when non-empty, but visibility is set every time, so an empty
        // name hides the old one.
        String extraName = Ui.formatDisplayCallExtraName(currentCall, this);
        if (!TextUtils.isEmpty(extraName)) {
            txtCallExtraName.setText(extraName);
        }
        txtCallExtraName.setVisibility(!TextUtils.isEmpty(extraName) ? View.VISIBLE : View.GONE);

        // As conference master, the main area shows the conference title, a member count (only
        // when parties is non-empty; otherwise the previous number text stays), a square
        // conference avatar and refreshed members in whichever fragment is visible. The avatar
        // click opens the members fragment.
        if (isConferenceMaster) {
            Logger.i("This is a conference. I'm the conference master");

            txtCallExtensionNumber.setVisibility(View.GONE);
            Call.Party[] parties = currentCall.getConferencesParties();
            txtCallName.setText(getResources().getString(R.string.callcontrol_text_conference));

            if (parties != null && parties.length > 0) {
                txtCallNumber.setText(getResources().getString(R.string.callcontrol_text_conference_number_members, parties.length));
            }
            imgCallAvatar.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.conference_button_style, getTheme()));

            Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_CONFERENCE_MEMBERS);
            if (fragment != null) {
                if (fragment.isVisible()) {
                    ((ConferenceMembersFragment) fragment).updateMembers();
                }
            }

            fragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_CALL_OPTIONS);
            if (fragment != null) {
                if (fragment.isVisible()) {
                    ((CallOptionsFragment) fragment).updateMembers();
                }
            }


            imgCallAvatar.setOnClickListener(view -> {
                showCallControlView(false);
                ConferenceMembersFragment conferenceMembersFragment = new ConferenceMembersFragment();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.layout_fragment, conferenceMembersFragment, TAG_FRAGMENT_CONFERENCE_MEMBERS);
                ft.addToBackStack(null);
                ft.commit();
            });
        } else {
            // For a non-conference call, any open members or options fragment is closed. This
            // happens on every redraw of such a call, so an options fragment opened over a normal
            // call is closed by the next state update.
            removeConferenceMembersFragment();
            removeOptionsFragment();

            String callExtension = Ui.formatDisplayExtensionCallRemoteNumber(currentCall);
            txtCallExtensionNumber.setVisibility(TextUtils.isEmpty(callExtension) ? View.GONE : View.VISIBLE);
            txtCallExtensionNumber.setText(callExtension);
            txtCallNumber.setText(Ui.formatDisplayCallRemoteNumber(currentCall));
            txtCallName.setText(currentCall.displayedLabel != null ? currentCall.displayedLabel : "");

            if (currentCall.displayedPhoto != null) {
                Ui.setImageView(this, imgCallAvatar, currentCall.displayedPhoto);
            } else {
                imgCallAvatar.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.profile_placeholder, getTheme()));
            }

            // Clears a listener left by an earlier conference, so this avatar no longer opens the
            // members fragment.
            imgCallAvatar.setOnClickListener(null);

            findViewById(R.id.secure_call_shield).setVisibility(!currentCall.isSecuredCall() ? View.GONE : View.VISIBLE);
        }

        // Runs last, so the state text and ticker start after the rest of the view is filled in.
        setCallState(currentCall, txtCallStatus, handlerCurrentCall, timerTickCurrentCall);
    }

    // Inactive call
    public Call getInactiveCall() {
        return inactiveCall;
    }

    /**
     * A null call hides the strip and returns. Its ticker is not removed here, but it ends on its
     * next run because getInactiveCall is then null.
     */
    private void setInactiveCall(Call inactiveCall) {
        this.inactiveCall = inactiveCall;

        if (inactiveCall == null) {
            showInactiveCallLayout(false);
            return;
        }

        boolean isConferenceMaster = inactiveCall.isConference() && inactiveCall.isConferenceMaster();

        TextView txtCallNumber = findViewById(R.id.inactive_caller_number);
        TextView txtCallName = findViewById(R.id.inactive_caller_name);
        ImageView imgCallAvatar = findViewById(R.id.inactive_profile_image);
        CircleImageView circleImageView = (CircleImageView) imgCallAvatar;
        circleImageView.setDisableCircularTransformation(isConferenceMaster);
        TextView txtCallStatus = findViewById(R.id.inactive_caller_status);

        if (isConferenceMaster) {
            Call.Party[] parties = inactiveCall.getConferencesParties();
            txtCallName.setText(getResources().getString(R.string.callcontrol_text_conference));

            if (parties != null && parties.length > 0) {
                txtCallNumber.setText(getResources().getString(R.string.callcontrol_text_conference_number_members, parties.length));
            }
            imgCallAvatar.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.conference_button_style, getTheme()));
        } else {
            txtCallNumber.setText(Ui.formatDisplayCallRemoteNumber(inactiveCall));
            txtCallName.setText(inactiveCall.displayedLabel != null ? inactiveCall.displayedLabel : "");

            if (inactiveCall.displayedPhoto != null) {
                Ui.setImageView(this, imgCallAvatar, inactiveCall.displayedPhoto);
            } else {
                imgCallAvatar.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.profile_placeholder, getTheme()));
            }
        }

        // Uses the inactive handler and runnable, so the two slots' timers start and stop
        // independently.
        setCallState(inactiveCall, txtCallStatus, handlerInactiveCall, timerTickInactiveCall);
    }

    /***************************************************************************
     * Click listeners. Call controls
     **************************************************************************/
    public void onHoldClicked(View view) {
        // Like the other option handlers below, this closes the options fragment, logs an
        // analytics event and then acts on the current call if there is one.
        Logger.in();
        removeOptionsFragment();
        FirebaseHandler.logAnalytics(this, "hold_unhold");
        PhoneControls phoneControls = PhoneControls.getInstance();
        if (phoneControls == null) {
            Logger.w("PhoneControls is null. this should never happen.");
            return;
        }
        if (getCurrentCall() != null) {
            phoneControls.holdCall(getCurrentCall());
        }
    }

    public void onUnHoldClicked(View view) {
        Logger.in();
        removeOptionsFragment();
        FirebaseHandler.logAnalytics(this, "hold_unhold");
        PhoneControls phoneControls = PhoneControls.getInstance();
        if (phoneControls == null) {
            Logger.w("PhoneControls is null. this should never happen.");
            return;
        }
        if (getCurrentCall() != null) {
            // Resuming a softphone call while a native GSM call is active asks for confirmation
            // first, and cancelling leaves it on hold. The OK handler reads getCurrentCall when
            // tapped, which may by then be a different call.
            if (NativeGSMCallListener.hasCallOngoing() && !getCurrentCall().isGSMCall()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
                builder.setMessage(getString(R.string.phonecontrol_info_unholdSoftphoneCall))
                        .setTitle("")
                        .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                        })
                        .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                            phoneControls.unholdCall(getCurrentCall());
                            dialogInterface.dismiss();
                        }).create().show();


            } else {
                phoneControls.unholdCall(getCurrentCall());
            }
        }
    }

    public void onMergeClicked(View view) {
        Logger.in();
        removeOptionsFragment();
        FirebaseHandler.logAnalytics(getApplicationContext(), "merges");
        PhoneControls phoneControls = PhoneControls.getInstance();
        if (phoneControls == null) {
            Logger.w("PhoneControls is null. this should never happen.");
            return;
        }

        if (getCurrentCall() != null) {
            // The inactive call is passed as it is and may be null when only one call exists.
            phoneControls.merge(getCurrentCall(), getInactiveCall());
        }
    }

    public void onTransferClicked(View view) {
        Logger.in();
        removeOptionsFragment();
        FirebaseHandler.logAnalytics(this, "transfers");
        PhoneControls phoneControls = PhoneControls.getInstance();
        if (phoneControls == null) {
            Logger.w("PhoneControls is null. this should never happen.");
            return;
        }

        if (getCurrentCall() != null) {
            phoneControls.transfer(getCurrentCall(), getInactiveCall());
        }
    }

    public void onRecordStartClicked(View view) {
        Logger.in();
        removeOptionsFragment();
        FirebaseHandler.logAnalytics(getApplicationContext(), "records");
        PhoneControls phoneControls = PhoneControls.getInstance();
        if (phoneControls == null) {
            Logger.w("PhoneControls is null. this should never happen.");
            return;
        }

        if (getCurrentCall() != null) {
            phoneControls.startRecording(getCurrentCall());
        }
    }

    public void onRecordStopClicked(View view) {
        Logger.in();
        removeOptionsFragment();
        FirebaseHandler.logAnalytics(getApplicationContext(), "records");
        PhoneControls phoneControls = PhoneControls.getInstance();
        if (phoneControls == null) {
            Logger.w("PhoneControls is null. this should never happen.");
            return;
        }

        if (getCurrentCall() != null) {
            phoneControls.stopRecording(getCurrentCall());
        }
    }

    /**
     * Builds the PICKABLE_* extras with action "new_call", the title string and the current call
     * id, then opens contacts directly, with no keyguard check.
     */
    public void onNewCallClicked(View view) {
        Logger.in();
        removeOptionsFragment();
        String callData = getResources().getString(R.string.contact_title_selectionfor_new_call);

        Bundle extras = new Bundle();
        extras.putBoolean("PICKABLE_CONTACT", true);
        extras.putString("PICKABLE_ACTION", "new_call");
        extras.putString("PICKABLE_DATA", callData);
        extras.putString("PICKABLE_CALLID", getCurrentCall().getCallId());

        NavigateTo.contactsActivity(this, extras);
    }

    /**
     * Toggles the terminal of the call held in the field, after checking it through the getter.
     */
    public void onSwitchVoipClicked(View view) {
        if (getCurrentCall() != null) {
            PhoneControls.getInstance().toggleTermninal(currentCall);
        }
        removeOptionsFragment();
    }

    public void onSendToSubstituteClicked(View view) {
        Logger.in();
        removeOptionsFragment();
    }

    public void onSendToSwitchboardClicked(View view) {
        Logger.in();
        removeOptionsFragment();
    }

    public void onSendToVoicemailClicked(View view) {
        Logger.in();
        removeOptionsFragment();
    }

    public void onSendMessageClicked(View view) {
        Logger.in();
        removeOptionsFragment();
    }

    /**
     * Reports the keyguard lock state. When the keyguard service is unavailable it returns false,
     * so callers open contacts directly.
     */
    private boolean isDeviceLocked() {
        KeyguardManager myKM = (KeyguardManager) App.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
        if (myKM != null) {
            boolean isLocked = myKM.isKeyguardLocked();
            Logger.d("Is phoe Locked ? " + isLocked);
            return isLocked;
        } else
            return false;
    }

    /**
     * On API 26 and above, it stores the request time and asks the system to dismiss the keyguard,
     * and the callbacks only log. Contacts open as a new task straight away in both branches,
     * without waiting for the dismiss result.
     */
    private void askForUnlockAPI26(Bundle extras) {
        // Ask for unlock if needed
        final KeyguardManager keyguardManager = (KeyguardManager) App.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null && Build.VERSION.SDK_INT > 25) {
            Logger.d("Rquest for dismiss keygrard");
            KEYGUARD_REQUIRED = System.currentTimeMillis();
            keyguardManager.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                @Override
                public void onDismissError() {
                    Logger.w("On error !!");
                    super.onDismissError();
                }

                @Override
                public void onDismissSucceeded() {
                    Logger.d("On success !!");
                    super.onDismissSucceeded();
                    keyguardManager.isKeyguardLocked();
                }

                @Override
                public void onDismissCancelled() {
                    Logger.d("On dismiss. Cancelled");
                    super.onDismissCancelled();
                    keyguardManager.isKeyguardLocked();
                }
            });

            NavigateTo.contactsActivityAsNewTask(GroupCallControlActivity.this, extras);
        } else {
            NavigateTo.contactsActivityAsNewTask(GroupCallControlActivity.this, extras);
        }
    }

    /**
     * PICKABLE_DATA carries the caller's display label, or the formatted remote number when there
     * is no label, together with action "redirect" and the call id.
     */
    public void onRedirectClicked(View view) {
        Logger.in();
        removeOptionsFragment();

        String remotePartyName = getCurrentCall().displayedLabel != null ? getCurrentCall().displayedLabel : Ui.formatDisplayCallRemoteNumber(getCurrentCall());
        Bundle extras = new Bundle();
        extras.putBoolean("PICKABLE_CONTACT", true);
        extras.putString("PICKABLE_ACTION", "redirect");
        extras.putString("PICKABLE_DATA", remotePartyName);
        extras.putString("PICKABLE_CALLID", getCurrentCall().getCallId());

        if (isDeviceLocked()) {
            askForUnlockAPI26(extras);
        } else {
            NavigateTo.contactsActivity(this, extras);
        }
    }

    /**
     * Closes the options fragment first, then disconnects the current call. A missing
     * PhoneControls finishes through sanitize instead.
     */
    public void onDropClicked(View view) {
        Logger.in();
        removeOptionsFragment();
        PhoneControls phoneControls = PhoneControls.getInstance();
        if (phoneControls == null) {
            Logger.w("PhoneControls is null. this should never happen.");
            sanitize();
        }

        Call call = getCurrentCall();
        if (call != null) {
            if (phoneControls != null) {
                phoneControls.disconnect(call);
            }
        }
    }

    /**
     * Works like redirect but with action "addParty". The locked-device path goes through
     * askForUnlockAPI26 before contacts open.
     */
    public void onAddPartyClicked(View view) {
        Logger.in();
        removeOptionsFragment();

        String remotePartyNumber = getCurrentCall().displayedLabel != null ? getCurrentCall().displayedLabel : Ui.formatDisplayCallRemoteNumber(getCurrentCall());
        Bundle extras = new Bundle();
        extras.putBoolean("PICKABLE_CONTACT", true);
        extras.putString("PICKABLE_ACTION", "addParty");
        extras.putString("PICKABLE_DATA", remotePartyNumber);
        extras.putString("PICKABLE_CALLID", getCurrentCall().getCallId());

        if (isDeviceLocked()) {
            askForUnlockAPI26(extras);
        } else { // Not necessary to dismiss keyguard
            NavigateTo.contactsActivity(this, extras);
        }
    }

    /**
     * Returns true only when it removed the tagged fragment itself. It returns false when the
     * fragment is absent or already being removed. commitNow applies the removal at once, so a
     * lookup by the same tag right after no longer finds it.
     */
    private boolean removeOptionsFragment(){
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_CALL_OPTIONS);
        if (fragment != null) {
            if (fragment.isRemoving()) {
                return false;
            }

            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(fragment)
                    .commitNow();
            return true;
        }
        return false;
    }

    /**
     * Same contract as removeOptionsFragment for the conference-members tag. The up-button handler
     * relies on the boolean to decide whether to open the main activity.
     */
    private boolean removeConferenceMembersFragment(){
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_CONFERENCE_MEMBERS);
        if (fragment != null){
            if (fragment.isRemoving()){
                return false;
            }

            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(fragment)
                    .commitNow();
            return true;
        }
        return false;
    }

    /**
     * Reports the static focus flag, which follows the last focus change of any instance of this
     * activity.
     */
    public static boolean isIsCallControlInForeground() {
        return isCallControlInForeground;
    }
}
