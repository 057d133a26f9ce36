/*
 * Runs as one process-wide instance that initialize() registers on EventBus; it receives
 * EventCallControlUI events and turns each type into a UI side effect. Those effects are starting
 * the call-control activity, showing or removing the incoming and ongoing-call notifications,
 * binding the incoming-call service on newer Android, and listening to the proximity sensor. Two
 * flags record whether the ongoing-call and incoming notifications are up, and either one blocks a
 * new ongoing-call notification. The proximity listener drives turnScreenOff and turnScreenOn,
 * which take and drop a screen-off wake lock. LOG_OFF resets everything and unregisters the
 * instance, so initialize() must run again before further events are handled.
 */
package com.galvevik.vera.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.ui.activities.GroupCallControlActivity;
import com.galvevik.vera.utils.notifications.NotificationShower;
import com.galvevik.vera.utils.notifications.NotificationsIncomingCallAndroid10Service;
import com.galvevik.vera.utils.notifications.ongoingcall.OnGoingCallNotificationService;
import com.galvevik.vera.utils.notifications.ongoingcall.OnGoingCallNotificationWorker;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Helper to manage/show the UI relative to the call control
 * (i.e bring to the foreground the application when a call is on-going)
 */
public class CallControlUIHelper {
    /**
     * Values for EventCallControlUI.type, matched by the switch in onMessageEvent; a type with no
     * case there is only logged as not handled.
     */
    public final static String START_UI = "ccui";
    public final static String LOG_OFF = "cclogoff";
    public final static String RESET = "ccsanitize";
    public final static String NATIVE_CALL_ONGOING = "ccnative";
    public final static String ENABLE_SENSOR_PROXIMITY_CALLCONTROL = "esb";
    public final static String ENABLE_SENSOR_PROXIMITY_VOICEMAIL = "esbvoicemail";
    public static final String SHOW_FLOATING_BUTTON = "flb";
    public final static String SHOW_INCOMING_NOTIFICATION = "ccnni";
    public final static String SHOW_LOCAL_NOTIFICATION = "ccln";
    public final static String SHOW_INCOMING_VOIP_NOTIFICATION_ANDROID10 = "ccnni10";
    public final static String SWITCH_INCOMING_VOIP_ANDROID10_TOLOCAL = "sw10ToLocal";

    /**
     * Notification ids given to NotificationShower and to the ongoing-call service or worker;
     * removal by id only works when the same number was used to show.
     */
    public final int ID_ONGOING_CALL_NOTIFICATION = 881;
    public final int ID_INCOMING_NOTIFICATION = 877;
    public final int ID_LOCAL_NOTIFICATION = 888;
    public final int ID_SERVER_UNREACHABLE_NOTIFICATION = 899;
    /**
     * Set true once an ongoing-call notification is started and false once it is hidden; together
     * with isIncomingNotificationShowing it stops a second start.
     */
    private boolean isNotificationShowing=false;
    private boolean isIncomingNotificationShowing=false;
    /**
     * Created eagerly when the class loads, so the constructor needs App.getAppContext() to be
     * ready by then.
     */
    private final static CallControlUIHelper instance = new CallControlUIHelper();
    /**
     * Records which proximity modes were requested. turnScreenOff checks whether the
     * voicemail mode is currently enabled. Only reset() clears the map.
     */
    private static Map<String, Boolean> sensorUI = new HashMap<>(2);

    /**
     * getDefaultSensor returns null on a device that has no proximity sensor.
     */
    private Sensor proximitySensor = null;
    private SensorManager sensorManager = null;
    /**
     * Non-null from the moment turnScreenOff acquires a lock until turnScreenOn clears it, even if
     * the lock has already timed out.
     */
    private PowerManager.WakeLock proximityLock = null;
    private SensorEventListener proximityListener = null;
    /**
     * Set true when the incoming-call service connects, and cleared only by a later
     * SHOW_INCOMING_VOIP_NOTIFICATION_ANDROID10 event that takes the else branch.
     */
    private boolean isServiceAndroid10Bind = false;

    private static final String STORAGE_FILE = "savedButtonPos";
    private static final String SAVED_BUTTON_POS_X = "savedX";
    private static final String SAVED_BUTTON_POS_Y = "savedY";

    /**
     * The isRegistered check makes repeated calls do nothing; after LOG_OFF the instance is
     * unregistered and this must be called again.
     */
    public static void initialize() {
        if (instance != null
                && !EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().register(instance);
        }
    }

    private CallControlUIHelper() {
            sensorManager = (SensorManager) App.getAppContext().getSystemService(Context.SENSOR_SERVICE);
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }

    /**
     * The type picks the handler and active picks show/enable versus hide/disable. number and
     * label are read for SHOW_INCOMING_NOTIFICATION, bodyMessage for the local and Android 10
     * notifications, and callId only for the Android 10 one.
     */
    public static class EventCallControlUI {
        public final String type;
        public final boolean active;
        public String number = null;
        public String label = null;
        public String bodyMessage=null;
        public boolean isIncoming = false;
        public boolean isGsm = false;
        public String callId=null;

        public EventCallControlUI(String type, boolean active) {
            this.type = type;
            this.active = active;
        }
    }

    /**
     * Stopping the listener also releases any wake lock through turnScreenOn. Hiding the
     * ongoing-call notification also removes the incoming notification, because
     * showOnGoingCallNotification removes that id first.
     */
    private void reset() {
        sensorUI.clear();
        listenProximitySensor(false);
        showOnGoingCallNotification(false, null);
    }

    /**
     * BACKGROUND mode runs this off the main thread when the post comes from the main thread,
     * which is why the activity and notifications are reached through the application context.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(EventCallControlUI event) {
        if (event == null) return;

        switch (event.type) {
            case START_UI:
                Logger.d("Intent START_UI");
                startCallControlActivity();
                break;
            case ENABLE_SENSOR_PROXIMITY_CALLCONTROL:
                Logger.d("Intent ENABLE_SENSOR_PROXIMITY_CALLCONTROL" + event.active);
                // Both proximity modes share one listener, so any inactive event stops listening.
                // For example, CALLCONTROL true then VOICEMAIL false unregisters the listener,
                // while the map still holds CALLCONTROL as true.
                sensorUI.put(ENABLE_SENSOR_PROXIMITY_CALLCONTROL, event.active);
                listenProximitySensor(event.active);
                break;
            case SHOW_INCOMING_NOTIFICATION:
                Logger.d("Intent SHOW_INCOMING_NOTIFICATION " + event.active);
                if (event.active) {
                    // Null number or label becomes an empty string before reaching
                    // NotificationShower.
                    showIncomingNotification(true, event.number != null ? event.number : "", event.label != null ? event.label : "");
                } else {
                    showIncomingNotification(false, null, null);
                }
                break;
            case SHOW_LOCAL_NOTIFICATION:
                Logger.d("Intent SHOW_LOCAL_NOTIFICATION " + event.active);
                if (event.active) {
                    showOnGoingCallNotification(true, event.bodyMessage != null ? event.bodyMessage : "");
                } else {
                    showOnGoingCallNotification(false, null);
                }
                break;
            case ENABLE_SENSOR_PROXIMITY_VOICEMAIL:
                Logger.d("Intent ENABLE_SENSOR_PROXIMITY_VOICEMAIL" + event.active);
                sensorUI.put(ENABLE_SENSOR_PROXIMITY_VOICEMAIL, event.active);
                listenProximitySensor(event.active);
                break;
            case RESET:
                Logger.d("Intent RESET");
                reset();
                break;
            case SWITCH_INCOMING_VOIP_ANDROID10_TOLOCAL:
                // The incoming flag is cleared first so the guard in showOnGoingCallNotification
                // lets the ongoing-call notification through.
                isIncomingNotificationShowing=false;
                showOnGoingCallNotification(true, event.bodyMessage != null ? event.bodyMessage : "");
              break;
            case SHOW_INCOMING_VOIP_NOTIFICATION_ANDROID10:
                Logger.d("Intent SHOW_INCOMING_NOTIFICATION ANDROID 10" + event.active);
                // Only binds when no connection is recorded. A second active event after a
                // connection goes to the else branch: active is true, so nothing is removed, and
                // both flags are cleared.
                if (event.active && !isServiceAndroid10Bind) {
                    Bundle extras = new Bundle();
                    extras.putString("message", event.bodyMessage);
                    extras.putString("callId", event.callId);
                    Intent intent = new Intent(App.getAppContext(), NotificationsIncomingCallAndroid10Service.class);
                    intent.putExtras(extras);
                    // A value above 26 means API 27 or newer; older versions only log and leave
                    // the incoming flag false.
                    if (Build.VERSION.SDK_INT > 26) {
                        App.getAppContext().bindService(intent, new ServiceConnection() {
                            @Override
                            public void onServiceConnected(ComponentName className, IBinder service) {
                                if (service instanceof NotificationsIncomingCallAndroid10Service.LocalBinder) {
                                    Logger.d("Service Bind -> connected!");
                                   // Once connected, the service is asked to show its notification
                                   // and the binding is dropped at once, but this flag stays true.
                                   isServiceAndroid10Bind = true;
                                    ((NotificationsIncomingCallAndroid10Service.LocalBinder) service).getService().showNotification(intent);
                                    App.getAppContext().unbindService(this);
                                }
                            }
                            @Override
                            public void onServiceDisconnected(ComponentName arg0) {
                                Logger.d("Service Bind -> disconnected!");
                            }
                        }, Context.BIND_AUTO_CREATE);
                        // Set as soon as bindService returns, before the connection arrives, so
                        // ongoing-call notifications are held back until a switch or an inactive
                        // event clears it.
                        isIncomingNotificationShowing = true;
                    } else {
                        isIncomingNotificationShowing = false;
                        Logger.w("Android version < 10. Something wrong here!");
                    }

                }else{
                    // Only an inactive event removes the Android 10 notification; both branches
                    // clear the flags.
                    if(!event.active)
                        NotificationShower.removeNotification(App.getAppContext(), NotificationsIncomingCallAndroid10Service.ID_NOTIFICATION_VOIP);
                    isServiceAndroid10Bind = false;
                    isIncomingNotificationShowing=false;
                }
                break;
            case LOG_OFF:
                Logger.d("Intent LOG_OFF");
                reset();
                // After this no event reaches the instance until initialize() registers it again.
                EventBus.getDefault().unregister(instance);
                break;
            default:
                Logger.w("Event not handled! " + event.type);
        }
    }

    /**
     * Resets sensor and notification state but keeps the EventBus registration, unlike LOG_OFF.
     */
    public static void destroy() {
        instance.reset();
    }

    private void startCallControlActivity() {
        Intent notificationIntent = new Intent(App.getAppContext(), GroupCallControlActivity.class);
        // An activity started from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getAppContext().startActivity(notificationIntent);
    }

    /**
     * When b is true it posts a persistent notification that opens GroupCallControlActivity; when
     * false it removes that notification by id.
     */
    private void showIncomingNotification(boolean b, String number, String label) {
        Logger.in(new StringBuilder().append("Show incoming notification ? ").append(b).toString());

        if (b) {
            Intent intent = new Intent(App.getAppContext(), GroupCallControlActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            NotificationShower.showNotificationChannelPersistent(ID_INCOMING_NOTIFICATION, number, label, intent);
        } else {
            NotificationShower.removeNotification(App.getAppContext(), ID_INCOMING_NOTIFICATION);
        }
    }

    /**
     * The incoming notification is removed on every call, whether showing or hiding. For example,
     * with isIncomingNotificationShowing true, an active request only logs that the notification
     * is already visible and starts nothing.
     */
    private void showOnGoingCallNotification(boolean active, String bodyMessage) {
        Logger.d(new StringBuilder().append("show local notification ? ").append(active).toString());
        NotificationShower.removeNotification(App.getAppContext(), ID_INCOMING_NOTIFICATION);
        if (active) {
            if (isNotificationShowing == false && isIncomingNotificationShowing == false) {
                showOnGoingCallNotification(bodyMessage);
            } else {
                Logger.d("Local notification already visible");
            }
        } else {
            hideOnGoingCallNotification();
        }
    }

    private void showOnGoingCallNotification(String bodyMessage) {
        // API 31 and newer posts through a worker; older versions use a started and bound
        // foreground service.
        if (Build.VERSION.SDK_INT >= 31) {
            startOnGoingCallNotificationWorker(bodyMessage);
        } else {
            startOnGoingCallNotificationService(bodyMessage);
        }
        // Marked as showing straight away, before the service or worker has posted anything.
        isNotificationShowing = true;
    }


    /**
     * On API 31 and newer the notification is removed by id; older versions send STOP_SERVICE to
     * the service.
     */
    private void hideOnGoingCallNotification() {
        if (Build.VERSION.SDK_INT >= 31) {
            NotificationShower.removeNotification(App.getAppContext(), ID_ONGOING_CALL_NOTIFICATION);
        } else {
            Intent stopIntent = new Intent(App.getAppContext(), OnGoingCallNotificationService.class);
            stopIntent.setAction(OnGoingCallNotificationService.STOP_SERVICE);
            App.getAppContext().startService(stopIntent);
        }
        isNotificationShowing = false;
    }

    /**
     * The connection is used only to read isForeground, so a service already in the foreground is
     * not asked to start again; otherwise FOREGROUND_SERVICE is sent with the title, content and
     * notification id.
     */
    private void startOnGoingCallNotificationService(final String bodyMessage) {
        ServiceConnection sc = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder binder) {

                OnGoingCallNotificationService mService =
                        ((OnGoingCallNotificationService.LocalBinder) binder).getService();
                Logger.i(new StringBuilder().append("Service OnGoingCallNotification connected. ").append(hashCode()).toString());
                if (mService != null && !mService.isForeground) {
                    Logger.d(new StringBuilder().append("Service OnGoingCallNotification -> start for foreground ").append(hashCode()).toString());
                    Intent notificationIntent = new Intent(App.getAppContext(), OnGoingCallNotificationService.class);
                    notificationIntent.setAction(OnGoingCallNotificationService.FOREGROUND_SERVICE);
                    notificationIntent.putExtra("title", App.getAppContext().getResources().getString(R.string.non_softphone_notification_title));
                    notificationIntent.putExtra("content", bodyMessage);
                    notificationIntent.putExtra("notificationId", ID_ONGOING_CALL_NOTIFICATION);
                    App.getAppContext().startService(notificationIntent);
                }
                // The binding is dropped right after the check, so only the started state keeps
                // the service alive.
                App.getAppContext().unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                Logger.d(new StringBuilder().append("On service disconnected ").append(hashCode()).toString());
                App.getAppContext().unbindService(this);
            }
        };

        Intent startIntent = new Intent(App.getAppContext(), OnGoingCallNotificationService.class);
        startIntent.setAction(OnGoingCallNotificationService.START_SERVICE);
        // Starting before binding keeps the service running after the binding ends. The binding is
        // released once the service has connected.
        App.getAppContext().startService(startIntent);

        // The flags lack BIND_AUTO_CREATE, so the binding depends on the service created by the
        // startService call above.
        App.getAppContext().bindService(startIntent, sc, Context.BIND_IMPORTANT);
    }

    private void startOnGoingCallNotificationWorker(String bodyMessage) {
        OnGoingCallNotificationWorker.create(App.getAppContext().getResources().getString(R.string.non_softphone_notification_title),bodyMessage,ID_ONGOING_CALL_NOTIFICATION);
    }

    /**
     * Synchronized with turnScreenOff and turnScreenOn so sensor callbacks and event handling
     * change the lock and listener one at a time. Repeated enables register only one listener.
     */
    private synchronized void listenProximitySensor(boolean active) {
        Logger.d((active ? "start Listening" : "stop Listening") + "listener  running ? " + (proximityListener != null));
        if (active) {
            if (proximityListener == null) {
                proximityListener = createProximityListener();
                sensorManager.registerListener(proximityListener,
                        proximitySensor, SensorManager.SENSOR_DELAY_NORMAL
                );
            }
        } else {
            // Any held wake lock is released before unregistering, so none is left on once
            // listening stops.
            turnScreenOn();
            if (proximityListener != null) {
                sensorManager.unregisterListener(proximityListener);
                proximityListener = null;
            }
        }
    }

    private synchronized void turnScreenOff() {
        boolean foreground = GroupCallControlActivity.isIsCallControlInForeground();
        Logger.d(new StringBuilder().append("proximityLock null ? ").append(proximityLock == null).append(" callcontrol UI is foreground ? ").append(foreground).toString());
        // A lock is taken only when none is held, the listener is still active, and either the
        // call-control screen is in the foreground or voicemail mode is enabled.
        if (proximityLock == null
                && proximityListener != null
                && (foreground
                || Boolean.TRUE.equals(sensorUI.get(ENABLE_SENSOR_PROXIMITY_VOICEMAIL)))
        ) {
            PowerManager powerManager = (PowerManager) App.getAppContext().getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                proximityLock = powerManager
                        .newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "vera:" + CallControlUIHelper.class.getSimpleName());
                // The lock releases itself after 60 seconds. The field stays non-null afterwards,
                // so a new near reading takes no new lock until a far reading runs turnScreenOn
                // and clears it.
                proximityLock.acquire(60 * 1000L);
                Logger.d("Proxymity acquired For 1 minute");
            } else {
                proximityLock = null;
            }
        }
    }

    private synchronized void turnScreenOn() {
        Logger.d(new StringBuilder().append("Is screen is already on ? ").append(proximityLock == null).toString());

        if (proximityLock != null) {
            // An expired timed lock is no longer held and is skipped; a failing release is only
            // logged.
            if (proximityLock.isHeld()) {
                try {
                    proximityLock.release();
                } catch (RuntimeException ex) {
                    Logger.w("Cannot release proximity sensor." + ex.getMessage());
                }
            }
            // Cleared in every case so the next near reading can acquire a fresh lock.
            proximityLock = null;
        }
    }

    private SensorEventListener createProximityListener() {
        return new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() != Sensor.TYPE_PROXIMITY) return;

                // A reading below the sensor's maximum range counts as near. With a range of 5.0,
                // a reading of 0.0 turns the screen off and 5.0 turns it back on.
                if (event.values[0] < event.sensor.getMaximumRange()) {
                    turnScreenOff();
                } else {
                    turnScreenOn();
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) { /* Ignore */ }
        };
    }
}
