/*
 * Shows the active call as a movable overlay bubble that sits in a WindowManager window and can
 * open a panel of call actions. The host must construct the view, then call init with the window
 * manager, the window's layout params and a call; until then the touch handler and the action
 * panel have no state to work on. Dragging moves the window by changing layoutParams and pushing
 * it back through updateViewLayout. On release the bubble snaps to the nearest side edge and the
 * position is saved, and a near-still tap opens or closes the panel. setCurrentCall binds one call
 * id to the view, fills the avatar and label, and rebuilds each action button from the current
 * CallState; a null call or a different call id makes it detach instead.
 */
package com.galvevik.vera.utils;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.domain.calls.PhoneControls;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.softphone.amsip.SoftphoneConstants;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class MovableFloatingActionMenu extends LinearLayout implements View.OnTouchListener {

    /**
     * Window manager that hosts this view; set in init and used for every position update and to
     * read the display width.
     */
    private WindowManager windowManager;
    /**
     * The action panel whose visibility a tap toggles; looked up in init, so it is null before
     * init runs.
     */
    LinearLayout popup_buttons ;

    /**
     * The same params object the window was added with; onTouch changes its x and y in place and
     * then applies them.
     */
    private WindowManager.LayoutParams layoutParams;
    /**
     * False while the panel is open, so ACTION_MOVE leaves the window still and the panel buttons
     * can be tapped.
     */
    private boolean isDraggable = true;

    /**
     * Id of the call this menu is bound to; stays null until the first setCurrentCall that reaches
     * the view update, then fixes which call is accepted.
     */
    private String callID = null;

    /**
     * Each constructor inflates the layout with the app's current theme and attaches it to this
     * view, so children exist before init looks them up.
     */
    public MovableFloatingActionMenu(Context context){
        super(context);
        inflate(new ContextThemeWrapper(context , Ui.getCurrentThemeId(context)) , R.layout.call_floating_menu, this);
    }

    public MovableFloatingActionMenu(Context context, AttributeSet attrs){
        super(context, attrs);
        inflate(new ContextThemeWrapper(context , Ui.getCurrentThemeId(context)) , R.layout.call_floating_menu, this);
    }

    public MovableFloatingActionMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(new ContextThemeWrapper(context , Ui.getCurrentThemeId(context)) , R.layout.call_floating_menu, this);
    }

    /**
     * Must run once before any touch. The listener is set last, so a touch never arrives with the
     * window manager or params still null.
     */
    public void init(WindowManager wm, WindowManager.LayoutParams params, Call call){

        windowManager = wm;
        layoutParams = params;

        popup_buttons = findViewById(R.id.popup_buttons);

        setCurrentCall(call);
        setOnTouchListener(this);
    }


    /**
     * Distance in raw pixels under which a press and release count as a tap rather than a drag.
     */
    private static final float CLICK_DRAG_TOLERANCE = 10; // Often, there will be a slight, unintentional, drag when the user wants to click.
    private float initialTouchX;
    private float initialTouchY;
    private int initialX;
    private int initialY;

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // Only down, up and move are handled here; any other action, such as cancel, goes to the
        // default touch handling.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Saves the window position and finger position at press time, so each move is
                // measured from this start and does not add up small errors.
                initialX = layoutParams.x;
                initialY = layoutParams.y;
                initialTouchX = event.getRawX();
                initialTouchY = event.getRawY();
                return true;
            case MotionEvent.ACTION_UP:
                //On trie la case de destination
                Point size = new Point();
                windowManager.getDefaultDisplay().getSize(size);
                int distanceParcourue = layoutParams.x; // distance de 0 a l'arrivée.
                // Snaps to the edge nearer the current x: on a screen 1080 wide, x = 600 gives
                // 1080 (right edge) and x = 400 gives 0 (left edge).
                int target = (distanceParcourue >= (size.x / 2)) ? size.x : 0; // On trie le prochain ecart entre le bord de l'ecran et le mouvement
                layoutParams.x = target;
                windowManager.updateViewLayout(v, layoutParams);

                //Mise ne cache des coordonnées
                Settings.setFloatingButtonPosition(App.getAppContext(),new Point(layoutParams.x, layoutParams.y));

                // Compares the full distance from press to release, not the window's movement; a
                // drag that goes out and comes back counts as a tap.
                float Xdiff = event.getRawX() - initialTouchX;
                float Ydiff = event.getRawY() - initialTouchY;
                //The check for Xdiff <10 && YDiff< 10 because sometime elements moves a little while clicking.
                //So that is click event.
                if (Math.abs(Xdiff) < CLICK_DRAG_TOLERANCE && Math.abs(Ydiff) < CLICK_DRAG_TOLERANCE) {
                    setMenuVisibility(getMenuVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    // Dragging is turned off whenever the tap leaves the panel open, and turned
                    // back on when it closes it.
                    setDraggable(getMenuVisibility() != View.VISIBLE);
                    FirebaseHandler.logAnalytics(v.getContext(), "floatingButton_clicked");
                    return this.performClick();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if(!isDraggable){ return true; }
                // Offset is the finger's raw movement since the press; if initialX is 100 and the
                // finger moves from 300 to 350, the window x becomes 150.
                int x = Math.round(event.getRawX() - initialTouchX);
                int y = Math.round(event.getRawY() - initialTouchY);
                layoutParams.x = initialX + x;
                layoutParams.y = initialY + y;
                windowManager.updateViewLayout(v, layoutParams);
                return true;
        }
        return super.onTouchEvent(event);
    }

// #####################################################################################
// ################################## Getters / Setters ###############################
// #####################################################################################

    /**
     * Set if the user is allowed to drag the current view.
     */
    private void setDraggable(boolean e){ isDraggable = e; }
    private int getMenuVisibility(){ return popup_buttons.getVisibility(); }
    private void setMenuVisibility(int visibility){ popup_buttons.setVisibility(visibility); }
    /**
     * Hides all five action buttons and shows the loading indicator, so the chosen action gives
     * feedback and the user cannot tap a second one.
     */
    private void actionLoading() {
        findViewById(R.id.button_call_control_page).setVisibility(View.GONE);
        findViewById(R.id.button_redirect).setVisibility(View.GONE);
        findViewById(R.id.button_newCall).setVisibility(View.GONE);
        findViewById(R.id.button_merge).setVisibility(View.GONE);
        findViewById(R.id.button_transfer).setVisibility(View.GONE);
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
    }
    /**
     * Removes every child view. After this, setCurrentCall returns early because getChildCount is
     * zero, so a detached menu stays empty.
     */
    public void detach() {
        Logger.in("detach  " + this.hashCode());
        detachAllViewsFromParent();
        removeAllViews();
    }
    public String getCurrentCallId() {
        return this.callID;
    }

    /**
     * Called from init and again by callers when the call changes; it rebinds the views and
     * rebuilds the buttons so they match the current call list.
     */
    public void setCurrentCall(Call call) {

        if (call == null) {
            Logger.w("Call is null. Unexpected");
            this.detach();
            return;
        }
        else {
            Logger.in("show " + this.hashCode());
        }

        // Same callID?
        if (this.callID != null && !call.getCallId().equals(this.callID)) {
            Logger.d("Not same call. Detach! callID received" + call.getCallId() + " current callID " + this.callID);
            this.detach();
            return;
        }
        // A detached menu has no child views left to update.
        if (getChildCount() == 0) {
            return;
        }
        // The id is stored only after the checks pass, so a null call or a detached menu never
        // sets or changes it.
        this.callID = call.getCallId();

        // Update the large picture and the display label

        boolean isConferenceCall = call.isConference() && call.isConferenceMaster();

        CircleImageView imageView = (CircleImageView) this.findViewById(R.id.fab_avatar_button);
        if (isConferenceCall) {
            imageView.setDisableCircularTransformation(true);
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.conference_button_style, imageView.getContext().getTheme());
            imageView.setImageDrawable(drawable);

            TextView labelText = (TextView) this.findViewById(R.id.display_label);
            labelText.setText(this.getResources().getString(R.string.callcontrol_text_conference));
        } else {

            imageView.setDisableCircularTransformation(false);
            // Uses the call's photo when it has one; otherwise it shows the launcher icon on a
            // white circle background.
            if (!TextUtils.isEmpty(call.displayedPhoto)) {
                Ui.setImageView(App.getAppContext(), imageView, call.displayedPhoto);
            } else {
                Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_launcher, imageView.getContext().getTheme());
                imageView.setImageDrawable(drawable);
                imageView.setCircleBackgroundColorResource(R.color.white);
            }

            String displayLabel = Ui.formatDisplayCallRemoteLabel(call, imageView.getContext());
            // Falls back from the formatted remote label to the formatted number, and then to an
            // empty string if both are missing.
            if (TextUtils.isEmpty(displayLabel)) {
                displayLabel = Ui.formatDisplayCallRemoteNumber(call);
            }

            TextView labelText = (TextView) this.findViewById(R.id.display_label);
            labelText.setText(displayLabel == null ? "" : displayLabel);
        }

        View closeButton = this.findViewById(R.id.floating_close);
        // The close button only detaches the menu; it does not end or change the call.
        closeButton.setOnClickListener(v -> {
            MovableFloatingActionMenu.this.detach();
        });


        View redirectButton = this.findViewById(R.id.button_redirect);
        View newCallButton = this.findViewById(R.id.button_newCall);
        View mergeButton = this.findViewById(R.id.button_merge);
        View transferButton = this.findViewById(R.id.button_transfer);
        View callControlButton = this.findViewById(R.id.button_call_control_page);

        // Each setup method clears its old listener first, so calling setCurrentCall again never
        // keeps stale handlers from an earlier call state.
        this.setupRedirectButton(redirectButton, call);
        this.setupNewCallButton(newCallButton, call);
        this.setupMergeButton(mergeButton, call);
        this.setupTransferButton(transferButton, call);
        this.setupCallControlButton(callControlButton);
    }

    /**
     * This button brings the user back to the call control screen.
     */
    public void setupCallControlButton(View button) {

        // Always reset the button
        button.setOnClickListener(null);
        // Puts the application name into the localized "back to call" text.
        String toDisplay = String.format(this.getResources().getString(R.string.call_floating_menu_back_to_call),
                this.getResources().getString(R.string.application_name));
        ((TextView) button).setText(toDisplay);
        button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.in("Floating callcontrol clicked! ");
                actionLoading();
                // Opens call control in a new task with no picker options, so it shows the plain
                // call screen.
                NavigateTo.groupCallControlActivityAsNewTask(App.getAppContext(), null);
            }
        });
    }

    /**
     * This button will allow the caller to redirect the call to another party.
     * It is only shown when a single call exists.
     */
    public void setupRedirectButton(View button, Call call) {

        // Always reset the button
        button.setOnClickListener(null);

        CallState callStates = CallState.initialize();
        List<Call> calls = callStates.getCalls();

        // Redirect is offered only when CallState holds at most one call and the call supports the
        // redirect action.
        boolean multipleCallExist = calls.size() > 1;
        // 406: redirect action
        if (multipleCallExist == false && call.isCallSupportAction(SoftphoneConstants.REDIRECT)) {

            button.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Logger.in("Floating Redirect clicked!");
                    actionLoading();
                    FirebaseHandler.logAnalytics(App.getAppContext(), "floatingButton_clicked_redirect");

                    // The pickable callback
                    String toDisplay = null;
                    // The text given to the picker is the call's displayed label, or the formatted
                    // remote number if there is no label.
                    if (call.displayedLabel != null) {
                        toDisplay = call.displayedLabel;
                    } else {
                        toDisplay = Ui.formatDisplayCallRemoteNumber(call);
                    }

                    // These options tell call control to open a contact picker for the redirect of
                    // this call id.
                    Bundle contactPickerOptions = new Bundle();
                    contactPickerOptions.putBoolean("PICKABLE_CONTACT", true);
                    contactPickerOptions.putString("PICKABLE_ACTION", "redirect");
                    contactPickerOptions.putString("PICKABLE_DATA", toDisplay);
                    contactPickerOptions.putString("PICKABLE_CALLID", call.getCallId());

                    NavigateTo.groupCallControlActivityAsNewTask(App.getAppContext(), contactPickerOptions);

                }
            });

            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * This button will allow the user to establish a call with a new party.
     */
    public void setupNewCallButton(View button, Call call) {

        // Always reset the button
        button.setOnClickListener(null);

        CallState callStates = CallState.initialize();
        List<Call> calls = callStates.getCalls();
        // More than one call in CallState hides the new-call button, as does a secured call or a
        // call whose state is 2.
        boolean isConference = calls.size() > 1;

        boolean canDoNewCall = !isConference && call.isSecuredCall() == false;
        canDoNewCall = canDoNewCall && call.getCallState() != 2;

        if (canDoNewCall) {

            button.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Logger.in("Floating New Call clicked! ");
                    actionLoading();

                    FirebaseHandler.logAnalytics(App.getAppContext(), "floatingButton_clicked_newCall");

                    // Same picker options as redirect, but with the new_call action and a
                    // localized title as the display text.
                    String toDisplay = getResources().getString(R.string.contact_title_selectionfor_new_call);
                    Bundle contactPickerOptions = new Bundle();
                    contactPickerOptions.putBoolean("PICKABLE_CONTACT", true);
                    contactPickerOptions.putString("PICKABLE_ACTION", "new_call");
                    contactPickerOptions.putString("PICKABLE_DATA", toDisplay);
                    contactPickerOptions.putString("PICKABLE_CALLID", call.getCallId());

                    NavigateTo.groupCallControlActivityAsNewTask(App.getAppContext(), contactPickerOptions);

                }
            });

            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Merge calls from the CallControl.
     * Merges the given call with the other one among the first two calls within the CallState.
     */
    public void setupMergeButton(View button, Call call) {

        Logger.in();

        CallState callStates = CallState.initialize();
        List<Call> calls = callStates.getCalls();
        // Merge and transfer are the opposite of redirect: both need at least two calls in
        // CallState as well as support for the action.
        boolean isConference = calls.size() > 1;

        // Reset the button
        button.setOnClickListener(null);

        // 409: merge action
        if (isConference && call.isCallSupportAction(409)) {
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    Logger.in("Floating Merge clicked ");
                    actionLoading();

                    FirebaseHandler.logAnalytics(App.getAppContext(), "floatingButton_clicked_merge");

                    // The call list is read again at click time, because calls may have ended
                    // since the button was set up.
                    CallState callStates = CallState.initialize();
                    List<Call> calls = callStates.getCalls();

                    if (calls.size() > 1) {
                        // Picks the partner among the first two calls: with calls [A, B], current
                        // A merges with B and current B with A; with [A, B, C] and current C, the
                        // partner is A.
                        Call call2merge = calls.get(0);
                        if (call.getCallId().equals(call2merge.getCallId())) {
                            call2merge = calls.get(1);
                        }

                        // Retreive the Phone CONTROLS
                        PhoneControls phoneControls = PhoneControls.getInstance();
                        // If no PhoneControls instance is available, the click ends here after
                        // showing the loading state and logging.
                        if (phoneControls == null) {
                            Logger.w("PhoneControls is null. this should never happen.");
                            return;
                        }

                        // Asks the phone controls to merge the bound call with the partner chosen
                        // above.
                        phoneControls.merge(call, call2merge);

                    } else {
                        Logger.w("A single call is available. cannot execute merge!");
                    }

                }
            });

            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Transfer call from the current call to the other one among the first two calls within the CallState.
     */
    public void setupTransferButton(View button, Call call) {

        // The call count is read when the button is set up to decide whether to show it; the click
        // handler reads the list again.
        CallState callStates = CallState.initialize();
        List<Call> calls = callStates.getCalls();
        boolean isConference = calls.size() > 1;

        // Reset the button
        button.setOnClickListener(null);

        // 408: transfer action
        if (isConference && call.isCallSupportAction(SoftphoneConstants.TRANSFER)) {
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.in("Floating Merge clicked ");

                    actionLoading();

                    FirebaseHandler.logAnalytics(App.getAppContext(), "floatingButton_clicked_transfer");

                    CallState callStates = CallState.initialize();
                    List<Call> calls = callStates.getCalls();

                    if (calls.size() > 1) {
                        // Uses the same partner choice as merge: the first call in the list, or
                        // the second when the first is the bound call itself.
                        Call call2merge = calls.get(0);
                        if (call.getCallId().equals(call2merge.getCallId())) {
                            call2merge = calls.get(1);
                        }

                        // Retreive the Phone CONTROLS
                        PhoneControls phoneControls = PhoneControls.getInstance();
                        if (phoneControls == null) {
                            Logger.w("PhoneControls is null. this should never happen.");
                            return;
                        }

                        // Transfers the bound call to the chosen partner call.
                        phoneControls.transfer(call, call2merge);

                    } else {
                        Logger.w("A single call is available. cannot execute merge!");
                    }

                }
            });

            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
    }
}
