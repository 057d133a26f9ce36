/*
 * Receives Firebase Cloud Messaging tokens and data messages and turns them into app actions.
 * Tokens live in the "FB" preferences under a versioned key: onNewToken and the completion of
 * FirebaseMessaging.getToken write it, while getCurrentToken, getTokenByBlockingFuture and
 * MyFuture read it, MyFuture letting a caller wait up to a timeout for the asynchronous fetch.
 * onMessageReceived drops messages when neither a session nor an application token exists, passes
 * type-less messages to the admin notification path, and routes the "type" value to resync,
 * report, call, listener and preference handlers. Listener names are routed again in dispatch to
 * data fetches or EventBus posts.
 */
package com.galvevik.vera.services;

import android.content.Context;

import com.galvevik.vera.App;
import com.galvevik.vera.core.domain.calls.CallMaker;
import com.galvevik.vera.core.domain.calls.PhoneControls;
import com.galvevik.vera.core.models.ApplicationRestricted;
import com.galvevik.vera.core.models.ChatMessages;
import com.galvevik.vera.core.models.Credentials;
import com.galvevik.vera.core.models.IncomingCallPreference;
import com.galvevik.vera.core.models.Log;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.models.groups.ACDGroupSupervision;
import com.galvevik.vera.core.models.groups.Groups;
import com.galvevik.vera.core.rest.RestKeepAlive;
import com.galvevik.vera.mtrxwrapper.MtrxControl;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.notifications.NotificationShower;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.greenrobot.eventbus.EventBus;

public class VeraFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TOKEN = "TOKEN_VERSION";
    private static final String VERSION = "123066";
    /**
     * Because the key joins the prefix with VERSION, changing VERSION makes tokens stored under
     * the old key unreadable here and forces a fresh fetch.
     */
    private static final String TOKEN_KEY = TOKEN + VERSION;
    private static final String MSG_RESYNCHRONIZE = "RESYNC";
    private static final String MSG_SYNC = "SYNC";
    private static final String MSG_SETUP_REPORT = "REPORT";
    private static final String MSG_SOFTPHONE_CALL = "S";
    private static final String MSG_SECURE_CALL = "SCS";
    private static final String MSG_GSM_CALL = "G";
    private static final String MSG_LISTENER = "L";
    private static final String MSG_MTRX = "Mtrx";
    private static final String MSG_KEY_THREAD_ID = "threadID";
    private static final String MSG_KEY_NAME = "name";
    private static final String MSG_CALL_PROMPTING = "P";
    private static final String MSG_CALL_INCOMING = "I";
    private static final String MSG_CALL_OUTGOING = "O";
    private static final String MSG_KEY_TYPE = "type";
    private static final String MSG_KEY_CALL_ID = "callID";
    private static final String MSG_KEY_CALL_DIRECTION = "direction";
    private static final String MSG_KEY_REPORT_ID = "reportID";
    private static final String MSG_KEY_IS_ABOUT_CALLPARTIES = "isAboutParties";
    private static final String MSG_KEY_ACDGROUP_ID = "acdgroup";
    private static final String MSG_KEY_REQUEST_FOR_INCOMING_CALL = "REQUEST_FOR_INCOMING_CALL";


    /**
     * Both getters read the options of the default FirebaseApp, which must already be initialized.
     */
    public static String getSenderId() {
        return FirebaseApp.getInstance().getOptions().getGcmSenderId();
    }

    public static String getProjectId() {
        return FirebaseApp.getInstance().getOptions().getProjectId();
    }

    /**
     * Returns only the stored value and never starts a fetch; null means no token has been stored
     * yet.
     */
    public static String getCurrentToken() {
        return getStoredToken();
    }

    /**
     * Returns a stored token at once; otherwise it starts a fetch and blocks the calling thread
     * for up to 15 seconds, then returns whatever is stored, which is still null after a failed or
     * timed-out fetch.
     */
    public static String getTokenByBlockingFuture()   {

        if (getStoredToken() != null) {
            return getStoredToken();
        }

        MyFuture<String> future = new MyFuture<>();
        // The pool is handed to getToken, whose completion listener runs on it and shuts it down.
        ExecutorService executorService = Executors.newFixedThreadPool(2);
        try {
            getToken(executorService, future);
            // Checked again because the fetch may have stored a token between the first check and
            // here.
            if (getStoredToken() != null) {
                return getStoredToken();
            }

            Logger.i("Future get token block");
            // Wakes early when the listener calls future.done(); a timeout returns quietly because
            // MyFuture.get does not throw TimeoutException.
            future.get(15000, TimeUnit.MILLISECONDS);
            Logger.i("Future get token released. OK ? " + (getStoredToken() != null));
        } catch (Exception e) {
            Logger.w("Error on future. ", e);
        }

        return getStoredToken();
    }

    /**
     * Attention get the token is run asynchronously.
     */
    public static void initializeToken()  {
        Logger.d("autoInit enabled ? " + FirebaseMessaging.getInstance().isAutoInitEnabled());
        Logger.in();
        // Returns immediately; the token appears in the "FB" preferences only when the listener
        // completes.
        ExecutorService executorService = Executors.newFixedThreadPool(1);
        getToken(executorService, null);

    }

    private static void getToken(ExecutorService executorService, MyFuture<String> future) {

        Logger.in();
        // Releases a waiter early when a token is already stored; a fresh token is still requested
        // below.
        if (getStoredToken() != null && future != null) {
            future.done();
        }

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(executorService, new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // This pool was created for this one request, so shutting it down lets its
                        // thread end after the listener returns.
                        executorService.shutdown();
                        if (!task.isSuccessful()) {
                            Exception ex = task.getException();
                            Logger.i("Unable to retreive FB token! " + (ex == null ? "" +
                                    "task error. but not Exception!" : ex.getMessage()));
                            // Each outcome calls done() so a waiting caller is released without
                            // sitting out its full timeout.
                            if (future != null) future.done();
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        if (token == null) {
                            Logger.w("Result Firebase Token is null. That's unexpected! ");
                        } else {
                            Logger.d("Get Fresh token OK! ");
                            storeToken(App.getAppContext(), token);
                        }
                        if (future != null) future.done();
                    }
                });



    }

    @Override
    public void onNewToken(String s) {
        Logger.in("RCV  new TOKEN ");
        storeToken(this, s);
    }

    private static void storeToken(Context context, String token) {
        // The comparison only adds a log line; the token is written whether or not it changed.
        if (!token.equals(getStoredToken())) {
            Logger.w("FB Version token has changed! new key " + TOKEN_KEY);
        }
        context.getSharedPreferences("FB", 0).edit().putString(TOKEN_KEY, token).apply();
    }

    private static String getStoredToken() {
        String s = App.getAppContext().getSharedPreferences("FB", 0).getString(TOKEN_KEY, null);
        Logger.d("FB Token " + TOKEN_KEY + " ok ? " + (s != null));
        return s;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.i("RCV FB Message: " + remoteMessage.getData());
        FirebaseHandler.logAnalytics(this.getBaseContext(), "notifications_received");

        Credentials.SessionCredentials sessionCredentials =
                new Credentials().getSessionCredentials(this.getApplicationContext());

        // A message is dropped only when the session is not logged in and the application token is
        // also null or empty; either one alone lets it through.
        if (!sessionCredentials.isLogged() &&
                (sessionCredentials.getApplicationToken() == null || sessionCredentials.getApplicationToken().length() == 0)) {
            Logger.w("RCV FB Notification but user not logged. Discard it");
            return;
        }

        if (remoteMessage.getData() != null) {
            String type = remoteMessage.getData().get(MSG_KEY_TYPE);
            // Without a type only the notification title and body are used; data values are
            // ignored.
            if (type == null) {
                displayAdminNotification(remoteMessage);
                return;
            }

            // In restricted mode a "myselfL" listener message fetches the profile here, before the
            // switch below dispatches it as well.
            if (ApplicationRestricted.isApplicationRestricted(this) &&
                    type.equals(MSG_LISTENER) && remoteMessage.getData().get(MSG_KEY_NAME).equals("myselfL")) {
                UserProfile.fetch(this.getApplicationContext(), true);
            }

            switch (type) {
                case MSG_RESYNCHRONIZE:
                    resynchronize();
                    break;
                case MSG_SETUP_REPORT:
                    setupReportOnDemand(remoteMessage.getData());
                    break;
                case MSG_SYNC:
                    if (MSG_MTRX.equals(remoteMessage.getData().get(MSG_KEY_NAME))) {
                        Logger.d("RCV MTRX SYNC");
                        mtrxSynchronize();
                    } else {
                        Logger.d("RCV unknown message. discard.");
                    }
                    break;
                case MSG_SOFTPHONE_CALL:
                    CallMaker.getInstance().receiveNotificationIncomingCall(false);
                    break;
                case MSG_SECURE_CALL:
                    FirebaseHandler.logAnalytics(this.getApplicationContext(), "st4_inbound_calls");
                    CallMaker.getInstance().receiveNotificationIncomingCall(true);
                    break;
                case MSG_GSM_CALL:
                    String callId = remoteMessage.getData().get(MSG_KEY_CALL_ID);
                    String direction = remoteMessage.getData().get(MSG_KEY_CALL_DIRECTION);
                    // "I" and "P" count as incoming; "O", a missing direction or any other value
                    // is posted as not incoming.
                    boolean isIncoming = MSG_CALL_INCOMING.equals(direction) || MSG_CALL_PROMPTING.equals(direction);

                    if (isIncoming) {
                        FirebaseHandler.logAnalytics(this.getApplicationContext(), "gsm_inbound_calls");
                    }
                    // Result unused; the singleton is obtained before the event is posted.
                    PhoneControls.getInstance();
                    PhoneControls.EventControl event = new PhoneControls.EventControl("PCS_GSM_INFO", callId);
                    event.callIsIncoming = isIncoming;
                    EventBus.getDefault().post(event);
                    break;
                case MSG_LISTENER:
                    String name = remoteMessage.getData().get(MSG_KEY_NAME);
                    dispatch(name, remoteMessage.getData());
                    break;
                case MSG_KEY_REQUEST_FOR_INCOMING_CALL:
                    IncomingCallPreference.sendPreference(this.getApplicationContext());
                    break;
                default:
                    Logger.w("RCV unknown message. discard.");
                    break;
            }
        }
    }

    private void dispatch(String name, Map<String, String> data) {
        switch (name) {
            case "historyLogL":
                UserProfile.fetch(this.getApplicationContext(), false);
                Log.fetch(this.getApplicationContext(), true);
                break;
            case "myselfL":
                UserProfile.fetch(this.getApplicationContext(), true);
                break;
            case "ChatThreadDetailL":
                String threadID = data.get(MSG_KEY_THREAD_ID);
                ChatMessages.fetchThread(this.getApplicationContext(), threadID, 40, 0);
                break;
            case "GroupsL":
                Groups.fetch(this.getApplicationContext(), true);
                break;
            case "ContactsL":
                EventBus.getDefault().post(new ContactsUpdatedMessage());
                break;
            case "ContactL":
                EventBus.getDefault().post(new ContactUpdatedMessage());
                break;
            case "SupGroupD":
            case "ACDMembers":
            case "SupGroupsL":
                // The three supervision names share one branch; a message without an "acdgroup"
                // value is ignored.
                String acdGroupId = data.get(MSG_KEY_ACDGROUP_ID);
                if (acdGroupId != null) {
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    // Only "ACDMembers" asks for a single-group refresh; the other two names pass
                    // false.
                    boolean isRefreshSingleGroup = name.equalsIgnoreCase("ACDMembers");
                    executor.execute(() -> ACDGroupSupervision.refreshGroup(acdGroupId, isRefreshSingleGroup));
                    // shutdown after execute still lets the submitted refresh run, then ends the
                    // thread.
                    executor.shutdown();
                }
                break;
            case "CallLines":
                PhoneControls.getInstance();
                String callID = data.get(MSG_KEY_CALL_ID);
                // parseBoolean yields false for a missing value and for anything other than "true"
                // in any letter case.
                Boolean isAboutCallParties = Boolean.parseBoolean(data.get(MSG_KEY_IS_ABOUT_CALLPARTIES));
                PhoneControls.EventControl event1 = new PhoneControls.EventControl("PCS_REFRESH_CALL", callID);
                event1.isAboutCallParties = isAboutCallParties;
                EventBus.getDefault().post(event1);
                break;
            default:
                Logger.d("RCV notification refresh unknow : " + name + " discard it");
                break;
        }
    }

    private void resynchronize() {
        RestKeepAlive.onIPTCResync();
    }

    private void setupReportOnDemand(Map<String, String> data) {
        String reportID;
        // Without a report ID one is built from "AUTO" followed by the current millisecond count.
        if (data.get(MSG_KEY_REPORT_ID) != null) reportID = data.get(MSG_KEY_REPORT_ID);
        else reportID = "AUTO".concat(String.valueOf(System.currentTimeMillis()));

        // An already enabled report keeps its ID; the ID made here is used only when enabling.
        if (!Settings.isReportOnDemand(this)) {
            Settings.enableReportOnDemand(this.getApplicationContext(), true, reportID);
        }
    }

    private void displayAdminNotification(RemoteMessage remoteMessage) {
        try {
            Logger.i("Type message is null. Is that an admin notif");
            RemoteMessage.Notification n = remoteMessage.getNotification();
            // A message with neither a type nor a notification payload is dropped silently; errors
            // while showing are logged and swallowed.
            if (n != null) {
                NotificationShower.showNotificationAdmin(n.getTitle(), n.getBody());
            }
        } catch (Exception e) {
            Logger.w("notif problem! ", e);
        }
    }

    private void mtrxSynchronize() {
        MtrxControl.synch(new MtrxControl.MtrxSyncAction(3));
    }

    /**
     * Empty marker events on the default EventBus; subscribers react to the type alone.
     */
    public class ContactUpdatedMessage {
    }

    public class ContactsUpdatedMessage {
    }

    public interface CallBack {
        void onSuccess(String s);

        void onError(int i);
    }

    /**
     * Permit to block thread while waiting for a callback.
     */
    public static class MyFuture<T> implements Future<String>
    {
        /**
         * Lock and wait object shared by get(timeout), cancel and done.
         */
        private final Object synchronizer = new Object();
        private boolean cancel = false;
        private boolean done = false;

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Only a cancel with mayInterruptIfRunning flags the future and wakes waiters; with
            // false nothing changes and the current flag is returned.
            if (mayInterruptIfRunning) synchronized (synchronizer) {
                cancel = true;
                synchronizer.notifyAll();
            }
            return cancel;
        }

        @Override
        public boolean isCancelled() {
            return cancel;
        }

        @Override
        public boolean isDone() {
            return done;
        }

        @Override
        public String get() throws ExecutionException, InterruptedException  {
            // Does not wait: returns whatever token is stored now, possibly null.
            return getStoredToken();
        }

        @Override
        public String get(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
            Logger.d("Future Block on get" + Thread.currentThread().getId() + " " +
                    Thread.currentThread().getName());
            // Returns without locking when a token is already stored.
            if (getStoredToken() != null) return getStoredToken();
            synchronized (synchronizer) {
                // Waits once, reading timeout as milliseconds whatever unit says; done(), cancel,
                // the timeout or a spurious wakeup ends the wait, and a timeout of 0 waits until
                // notified. If done is already set the wait is skipped.
                if (!done) synchronizer.wait(timeout);
            }

            return getStoredToken();
        }

        public void done () {
            synchronized (synchronizer) {
                // Setting done under the lock before notifying means a get that locks afterwards
                // sees done and skips the wait.
                done = true;
                synchronizer.notifyAll();
            }
        }


    }
}
