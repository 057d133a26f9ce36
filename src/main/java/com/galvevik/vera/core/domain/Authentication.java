/*
 * Tracks login state by listening for Credentials.State events on the EventBus, rereading the
 * stored session credentials and turning them into a State that is posted sticky, so late
 * subscribers still get the latest one. A logged-in session starts phone controls, user resync and
 * calendar sync. A two-step session picks an SMS, USSD or input-field mode, and the USSD mode
 * triggers an async call that logs in again. A logged-off session tears down listeners, phone
 * control, logs, calendar and capability syncs and the user profile. loginByUser and logout only
 * start REST calls; their results come back later as credentials events handled here.
 */
package com.galvevik.vera.core.domain;

import android.content.Context;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.device.USSDSender;
import com.galvevik.vera.core.device.broadcastreceivers.ConnectivityReceiver;
import com.galvevik.vera.core.domain.calls.PhoneControls;
import com.galvevik.vera.core.models.ApplicationRestricted;
import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.core.models.DeviceProperties;
import com.galvevik.vera.core.models.Log;
import com.galvevik.vera.core.models.SettingsCalendar;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.mtrxwrapper.MtrxControl;
import com.galvevik.vera.utils.CallControlUIHelper;
import com.galvevik.vera.utils.Logger;

import java.io.Reader;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Class to manage login / logout with the Rest exposition.
 */
public class Authentication {

    /**
     * String event posted by checkUSSD; the String subscriber below receives it on an async thread
     * and places the USSD call.
     */
    private final String goUSSD = "GO";
    /**
     * User name from the latest loginByUser call, reused by the USSD path to log in again with the
     * USSD token.
     */
    private String userName = "";


    /**
     * Snapshot of authentication status posted sticky on the EventBus; the state value is fixed at
     * construction, while the mode, error and extra fields are filled in by Authentication before
     * posting.
     */
    public class State {

        public static final int STATE_LOGGED_IN = 10;
        public static final int STATE_LOGGED_OFF = 11;
        public static final int STATE_2STEPS = 12;

        // Generic state when waiting for an action of the user
        // that is NOT linked to the authentication process but can blocks some
        // behavior.
        public static final int STATE_IDLE = 13;

        // State that we are currently fetching
        // the Credentials / login the user.
        public static final int STATE_LOADING = 14;

        /**
         * Two-step mode values; NO_MODE stays in place unless a two-step mechanism is assigned.
         */
        public static final int NO_MODE = 1002;
        public static final int TWO_STEP_MODE_SMS = 1201;
        public static final int TWO_STEP_MODE_USSD = 1202;
        public static final int TWO_STEP_MODE_INPUT_FIELD = 1203; // Generic way to display 2 Step Status
        /**
         * Local error codes for codeError; the logged-in state and some USSD failure states
         * instead put a string resource id in codeError through the two-argument constructor.
         */
        public static final int CODE_ERROR_LOGINBYUSER_REFUSED = 30;
        public static final int CODE_ERROR_NO_FIREBSASE_TOKEN = 31;
        public static final int CODE_ERROR_NEED_PHONE_NUMBER = 32;
        /**
         * -1 means no error was set.
         */
        public int codeError = -1;
        int twoStepMode = NO_MODE;
        public String valuesAllowed = null;
        /**
         * Raw additional error code from the session credentials, kept next to the mapped
         * codeError.
         */
        public int orginalCodeError = -1;
        /**
         * True when a state existed before this logged-off one, so subscribers can tell a first
         * start from a transition.
         */
        public boolean  hasAPreviousState = false;

        final int state;



        State(int state){
            this.state = state;
        }
        State(int state, int codeError){
            this.state = state;
            this.codeError = codeError;
        }

        public int getState() {
            return state;
        }

        public int getTwoStepMode() {
            return twoStepMode;
        }


        public int getCodeError() {
            return codeError;
        }
    }


    public State getState() {
        return state;
    }

    /**
     * Latest state; null until the first credentials event or synchronizeData call.
     */
    private State state = null;


    /**
     * Registering here delivers credentials and USSD events as soon as the object exists; the
     * context argument is not used.
     */
    public Authentication(Context context) {
        EventBus.getDefault().register(this);
    }



    /**
     * Runs on a background thread for each credentials state event; it rereads the session
     * credentials instead of using the event payload, and each branch replaces this.state before
     * posting it.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(Credentials.State credStatus) {

        Credentials cred = new Credentials();

        Credentials.SessionCredentials sessionCredentials = cred.getSessionCredentials(App.getAppContext());
        // Captured before replacement so the logged-off branch can record whether any state came
        // before.
        State previousState = this.state;

        if (sessionCredentials.isLogged()){
            Logger.d("RCV  new credentials state logged / start listeners and softphone");
            this.state = new State(State.STATE_LOGGED_IN, R.string.toast_login_success);

            // User listeners and profile are refreshed only when the login did not come from
            // loginByUser.
            if (!sessionCredentials.isLoginByUser()) {
                synchronizeUser();
            }
            startPhoneControl();
            // Posted before calendar sync starts, so subscribers see the logged-in state first.
            EventBus.getDefault().postSticky(this.state);
            startLocalCalendarSync();
        }else if (sessionCredentials.isTwoStepsAuthentication()){
            Logger.d("RCV  new credentials state two step " + sessionCredentials.getMechanism2stepAuth());
            this.state = new State(State.STATE_2STEPS);

            // The mechanism match ignores case, and unknown names fall back to the generic input
            // field; for example "SMS" gives TWO_STEP_MODE_SMS.
            switch (sessionCredentials.getMechanism2stepAuth().toLowerCase()){
                case "sms":
                    this.state.twoStepMode = State.TWO_STEP_MODE_SMS;
                    break;
                case "ussd":
                    // checkUSSD can return a logged-off state instead of a two-step one when the
                    // device cannot send USSD or data is missing.
                    this.state = checkUSSD(sessionCredentials);
                    break;
                default:
                    this.state.twoStepMode = State.TWO_STEP_MODE_INPUT_FIELD;
                    break;
            }
            EventBus.getDefault().postSticky(this.state);
        }else{

            this.state = new State(State.STATE_LOGGED_OFF);

            Logger.i("Authentication Logged off "+sessionCredentials.getAdditionalErrorCode());


            this.state.orginalCodeError = sessionCredentials.getAdditionalErrorCode();
            this.state.hasAPreviousState = previousState != null;

            // Maps server codes to local ones: 40102 and 40300 both give 30, the value of
            // CODE_ERROR_LOGINBYUSER_REFUSED, and 40104 gives CODE_ERROR_NEED_PHONE_NUMBER plus
            // the allowed values; any other code leaves codeError at -1.
            switch(sessionCredentials.getAdditionalErrorCode()){
                case 40102:
                    this.state.codeError = 30;
                    break;
                case 40300:
                    this.state.codeError = 30;
                    break;
                case 40104:
                    this.state.codeError = State.CODE_ERROR_NEED_PHONE_NUMBER;
                    this.state.valuesAllowed = sessionCredentials.getValuesAllowed();
                    break;

            }

            Logger.d("State logged off"+previousState+" / " + this.state);
            // Realtime listeners are held by the App object and are destroyed only when present.
            RealtimeListeners listner = ((App) App.getAppContext().getApplicationContext()).getRealtimeListeners();
            if ( listner != null) {
                listner.destroy();
            }
            // Teardown runs on every logged-off event, including repeated ones while already
            // logged off.
            stopPhoneControl();
            Log.reset();
            MtrxControl.lazyLogout(App.getAppContext());
            stopLocalCalendarSync();
            CapabilitiesAndVersionSync.setAutomatedSync(App.getAppContext(), false);
            // Reset user profile
            UserProfile.reset();
            // Posted last, after all teardown steps.
            EventBus.getDefault().postSticky(this.state);
        }
    }

    /**
     * Builds the USSD two-step state. It returns logged off with a no-GSM resource id when the
     * device cannot send USSD, or with an internal-error id when the pattern, token or user name
     * is missing; otherwise it sets USSD mode and posts goUSSD.
     */
    private State checkUSSD(Credentials.SessionCredentials sessionCredentials){

        USSDSender sender = new USSDSender();

        if (!sender.isUSSDCapable(App.getAppContext())) {
            return new State(State.STATE_LOGGED_OFF, R.string.toast_login_ussd_failed_noGSMnetwork);
        }

        if (sessionCredentials.getUssdPattern() == null ||
                sessionCredentials.getUssdToken() == null ||
                this.userName == null){
            Logger.e("NO USSD pattern|token|username available "+ sessionCredentials.getUssdPattern()+" "+
                    sessionCredentials.getUssdToken()+ " " + this.userName);
            return  new State(State.STATE_LOGGED_OFF, R.string.toast_login_ussd_failed_internalError);
        }
        State newState = new State(State.STATE_2STEPS);
        newState.twoStepMode = State.TWO_STEP_MODE_USSD;

        // Triggers the USSD call asynchronously
        EventBus.getDefault().post(goUSSD);
        return newState;
    }

    /**
     * Runs on an async thread for the goUSSD string, so the USSD call and the follow-up login stay
     * off the posting thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(String event) {
        Logger.d( "Start USSD call!");
        Credentials cred = new Credentials();

        Credentials.SessionCredentials sessionCredentials = cred.getSessionCredentials(App.getAppContext());

        // The token replaces each [token] placeholder; for example, pattern "*1*[token]#" with
        // token "ab" becomes "*1*ab#".
        String pattern = sessionCredentials.getUssdPattern();
        String token = sessionCredentials.getUssdToken();
        if (sessionCredentials.getUssdPattern() == null ||
                sessionCredentials.getUssdToken() == null ||
                this.userName == null){
            Logger.w("NO USSD pattern|token|username "+ sessionCredentials.getUssdPattern()+" "+
                    sessionCredentials.getUssdToken()+ " " + this.userName);
        }else{

            // ask USSD sending
            pattern = pattern.replace("[token]", token);
            USSDSender response = new USSDSender();


            response.startUSSDCall(App.getAppContext(), pattern);

            // Then log it with the username
            loginByUser(this.userName, sessionCredentials.getUssdToken(), null);
        }
    }

    /**
     * Rebuilds state from the stored session without a new login. It republishes the credentials
     * state when not logged in; otherwise it follows the logged-in branch of the credentials
     * handler, skipping calendar sync when the app is restricted.
     */
    public void synchronizeData(){
        Logger.in("Resynchronize only. instead of lauching a new whiteLogin");
        Credentials cred = new Credentials();
        Credentials.SessionCredentials sessionCredentials = new Credentials().getSessionCredentials(App.getAppContext());
        if (!sessionCredentials.isLogged()){
            // Not logged: republish the current state
            Logger.d("Session not logged. Publish state!");
            cred.publishState();
        }else if (sessionCredentials.isLogged()){
            Logger.d("RCV  new credentials state logged / start listeners and softphone");
            this.state = new State(State.STATE_LOGGED_IN, R.string.toast_login_success);

            if (!sessionCredentials.isLoginByUser()) {
                // Resynchronize only. instead of lauching a new whiteLogin
                synchronizeUser();
            }
            startPhoneControl();
            EventBus.getDefault().postSticky(this.state);

            if (ApplicationRestricted.isApplicationRestricted(App.getAppContext())) {
                return;
            }

            startLocalCalendarSync();
        }
    }


    /**
     * Starts an end-user login whose outcome arrives later as a credentials state event. Without a
     * data network it sets additional error code 50301 on the session, publishes it and returns
     * before any request.
     */
    public void loginByUser(String user, String passwordOrTokenFor2Step, String phoneNumber){

        this.userName = user;

        // Read by CapabilitiesAndVersionSync to skip its periodic login within ten minutes of this
        // call.
        LOGIN_BY_ENDUSER = System.currentTimeMillis();

        if (!ConnectivityReceiver.isDataNetworkConnected()){
            Credentials cred = new Credentials();

            Credentials.SessionCredentials sessionCredentials = cred.getSessionCredentials(App.getAppContext());
            sessionCredentials.setAdditionalErrorCode(50301);
            cred.publishState();
            // PUBLISH we cannot contact remote server -
            return;
        }

        // The phone number is stored only when a SIM card is present; it may be null.
        if (DeviceProperties.hasASimCard()){
            DeviceProperties.setPhoneNumber(App.getAppContext(), phoneNumber);
        }


        // Loading state posted sticky before the network call so the UI can show progress.
        EventBus.getDefault().postSticky(new State(State.STATE_LOADING));

        // Each call creates a new single-thread executor, which gathers device properties and runs
        // the REST login off the caller's thread.
        Executors.newSingleThreadExecutor().execute( new Runnable() {
            @Override
            public void run() {
                String data = null;
                try {
                    // A failure here is posted as logged off with CODE_ERROR_NO_FIREBSASE_TOKEN,
                    // and no login request is sent.
                    data = new DeviceProperties().getAsJson(App.getAppContext());
                } catch (Exception e) {
                    Logger.e( "Cannot log user, No firebase token available this is unexpected.");
                    Logger.e("Unexpected error get Devices", e);
                    State state = new State(State.STATE_LOGGED_OFF);
                    state.codeError = State.CODE_ERROR_NO_FIREBSASE_TOKEN;
                    EventBus.getDefault().postSticky(state);
                    return;
                }

                // Use rest exposition.
                RestClient rest = RestClient.getInstance();
                Logger.d( "LOG, Will log in "+user);
                rest.executeLogin(App.getAppContext(), user, passwordOrTokenFor2Step, data);
            }
        });
    }

    /**
     * When not logged in, it republishes the current credentials state. Otherwise it asks the
     * server to log out; the callbacks only log the result, so any state change has to arrive
     * through a credentials event.
     */
    public void logout() {
        Logger.i( "Logout required");
        Credentials cred = new Credentials();
        Credentials.SessionCredentials sessionCredentials = cred.getSessionCredentials(App.getAppContext());
        if (!sessionCredentials.isLogged()){
            // Not logged: republish the current state
            cred.publishState();
            return;
        }



        RestClient.getInstance().executeLogout(App.getAppContext(),  new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                Logger.d("Correctly logged off from server.");

            }

            @Override
            public void onError(Exception e) {
                Logger.w("Not correctly logged of from server." + e);
            }

        });
    }

    /**
     * Static, so it is shared by every instance; -1 until the first loginByUser call.
     */
    private static long LOGIN_BY_ENDUSER = -1;
    public long getLastLoginEndUserTimestamp (){
        return LOGIN_BY_ENDUSER+0;
    }
    /*
     ***************** INNER ACTION *****
     */
    /**
     * Called Once we are connected
     */
    private void synchronizeUser(){
        // Skipped when the app is restricted. Otherwise, on a new executor thread, it destroys
        // realtime listeners through a fresh RealtimeListeners instance, then fetches the user
        // profile and publishes its state.
        if (ApplicationRestricted.isApplicationRestricted(App.getAppContext())) {
         return;
        }

        Executors.newSingleThreadExecutor().execute( new Runnable() {
            @Override
            public void run() {


                // Remove first the previous listener.
                RealtimeListeners listener = new RealtimeListeners(App.getAppContext());

                Logger.in("Re-synchronize permanents listeners / state network");
                listener.destroy();

                UserProfile.fetchAndPublishState(App.getAppContext(), true);

            }
        });
    }

    /**
     * Posts logoff events to the phone controls and the call-control UI; those classes handle
     * them.
     */
    private void stopPhoneControl(){
        EventBus.getDefault().post(new PhoneControls.EventControl("PCSLogOff", null));
        EventBus.getDefault().post(new CallControlUIHelper.EventCallControlUI("cclogoff", true));
    }
    /**
     * Not started when the app is restricted; the call-control helper and the PhoneControls
     * instance are set up before the login event is posted.
     */
    private void startPhoneControl(){
        if (ApplicationRestricted.isApplicationRestricted(App.getAppContext())) {
            return;
        }
        Logger.i("Start PhoneControls");
        CallControlUIHelper.initialize();
        PhoneControls.getInstance();
        EventBus.getDefault().post(new PhoneControls.EventControl("PCSLogIn", null));
    }

    /**
     * Enables calendar sync only when the app is not restricted and the calendar setting allows
     * automated sync.
     */
    private void startLocalCalendarSync(){
        if (ApplicationRestricted.isApplicationRestricted(App.getAppContext())) {
            return;
        }

        if (SettingsCalendar.isAutomatedSyncEnabled(App.getAppContext()))
        {
            LocalCalendarSync.setAutomatedSync(App.getAppContext(), true);
        }
    }

    /**
     * Disables calendar sync whatever the restriction or setting.
     */
    private void stopLocalCalendarSync() {
        LocalCalendarSync.setAutomatedSync(App.getAppContext(), false);
    }
}
