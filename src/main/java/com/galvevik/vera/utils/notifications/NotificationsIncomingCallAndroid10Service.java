/*
 * Posts an incoming-call notification with answer and decline buttons and a full-screen intent,
 * all three opening GroupCallControlActivity with an action extra and the call id. Callers bind to
 * the service, get the instance through LocalBinder, and call showNotification with an intent
 * carrying "message" and "callId" extras. showNotification calls createChannel before building the
 * notification, so the channel is registered on Android O and later before notify runs. The
 * channel object is cached in a static field that every instance shares. Starting the service only
 * logs and does no notification work.
 */
package com.galvevik.vera.utils.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import androidx.core.app.NotificationCompat;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.ui.activities.GroupCallControlActivity;
import com.galvevik.vera.utils.Logger;

import java.util.Objects;

public class NotificationsIncomingCallAndroid10Service extends Service {
    /**
     * Extra key set on each of the three intents; its value is one of the ACTION_ constants, so
     * the receiving activity gets one intent class with different actions.
     */
    public static final String CALL_ACTION = "callAction";
    public static final String ACTION_SHOW_CALL = "showCall";
    public static final String ACTION_ANSWER_CALL = "answerCall";
    public static final String ACTION_DECLINE_CALL = "declineCall";
    /**
     * Each PendingIntent gets a distinct request code because PendingIntent matching ignores
     * extras; with one shared code, FLAG_UPDATE_CURRENT would merge the three into one and the
     * last call action would overwrite the others.
     */
    public static final int REQUEST_CODE_ANSWER = 1200;
    public static final int REQUEST_CODE_DECLINE = 1201;
    public static final int REQUEST_CODE_SHOW = 1202;
    /**
     * Fixed id, so a new call notification replaces the previous one instead of stacking beside
     * it.
     */
    public static final int ID_NOTIFICATION_VOIP = 992;

    /**
     * Static cache of the channel, created at most once per process and reused for every later
     * notification.
     */
    private static NotificationChannel channelVoip;
    private static final String CHANNEL_VOIP_ID = "inwi-09";

    /**
     * Returned by onBind, so bound clients receive a LocalBinder and can reach this instance.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Gives in-process clients a direct reference to the service so they can call showNotification
     * themselves.
     */
    public class LocalBinder extends Binder {
        public NotificationsIncomingCallAndroid10Service getService() {
            return NotificationsIncomingCallAndroid10Service.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        Logger.in("Service created.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.in("Service onStartCommand.");
        // The system does not recreate the service after killing it; start commands carry no work
        // here anyway.
        return Service.START_NOT_STICKY;
    }

    public void showNotification(Intent intent) {
        Logger.in("Service showNotification.");
        try {

            // A null intent, or an intent without extras, returns without posting anything.
            Bundle extras = null;
            if (intent != null) {
                extras = intent.getExtras();
            }
            if (extras == null) {
                return;
            }
            // An absent message becomes an empty string, which is later replaced by the default
            // answer-or-decline text.
            String message = extras.getString("message", "");
            // callId may be null, and that null is put into all three intents unchanged.
            String callId = extras.getString("callId", null);

            Intent intentShow = new Intent(this, GroupCallControlActivity.class);
            intentShow.putExtra(CALL_ACTION, ACTION_SHOW_CALL);
            intentShow.putExtra("callId", callId);
            // addNextIntentWithParentStack adds the activity's declared parent chain, so pressing
            // back from the call screen lands inside the app.
            TaskStackBuilder stackBuilderShow = TaskStackBuilder.create(App.getAppContext());
            stackBuilderShow.addNextIntentWithParentStack(intentShow);
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent so a
            // new callId reaches it; FLAG_IMMUTABLE is required when targeting Android 12 and
            // later.
            PendingIntent pendingIntentShow = stackBuilderShow.getPendingIntent(REQUEST_CODE_SHOW, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);



            Intent intentAnswer = new Intent(this, GroupCallControlActivity.class);
            intentAnswer.putExtra(CALL_ACTION, ACTION_ANSWER_CALL);
            intentAnswer.putExtra("callId", callId);
            TaskStackBuilder stackBuilderAnswer = TaskStackBuilder.create(App.getAppContext());
            stackBuilderAnswer.addNextIntentWithParentStack(intentAnswer);
            PendingIntent pendingAnswerIntent =  stackBuilderAnswer.getPendingIntent(REQUEST_CODE_ANSWER, PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE);

            Intent intentDecline = new Intent(this, GroupCallControlActivity.class);
            intentDecline.putExtra(CALL_ACTION, ACTION_DECLINE_CALL);
            intentDecline.putExtra("callId", callId);
            TaskStackBuilder stackBuilderDecline = TaskStackBuilder.create(App.getAppContext());
            stackBuilderDecline.addNextIntentWithParentStack(intentDecline);
            PendingIntent pendingDeclineIntent =  stackBuilderDecline.getPendingIntent(REQUEST_CODE_DECLINE, PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE);

            // On Android O and later, a notification posted to an unregistered channel is not
            // shown, so this runs before notify.
            createChannel();

            // Ongoing keeps the user from swiping the notification away, and auto-cancel removes
            // it once tapped. On O and later the channel's sound governs, so the ringtone set here
            // applies only on older versions.
            Notification notification =
                    new NotificationCompat.Builder(this, CHANNEL_VOIP_ID)
                            .setContentText(TextUtils.isEmpty(message) ? App.getAppContext().getResources().getString(R.string.notification_answer_decline_call) : message)
                            .setContentTitle(App.getAppContext().getResources().getString(R.string.non_softphone_notification_title))
                            .setSmallIcon(R.drawable.status_bar_icon)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(NotificationCompat.CATEGORY_CALL)
                            .addAction(R.drawable.status_bar_icon, getActionText(R.string.callcontrol_text_call_options_answer, R.color.green  ), pendingAnswerIntent)
                            .addAction(R.drawable.status_bar_icon, getActionText(R.string.callcontrol_text_call_options_decline, R.color.red  ), pendingDeclineIntent)
                            .setAutoCancel(true)
                            .setOngoing(true)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                            .setFullScreenIntent(pendingIntentShow, true)
                            .build();
            Logger.i( " Display Notification VOIP");
            NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // getSystemService may yield null; without a manager the notification is silently
            // skipped.
            if (notificationManager != null) {
                notificationManager.notify(ID_NOTIFICATION_VOIP, notification);
            }
        } catch (Exception e) {
            // Every failure, including the channel's requireNonNull, ends here; it is logged and
            // the caller gets no signal.
            Logger.e("Error:" + e.getMessage());
        }
    }

    /**
     * Builds an action label from a string resource, colouring its whole length with the given
     * colour resource; below N_MR1 the label stays uncoloured.
     */
    private Spannable getActionText(int stringId, int colorId) {
        Spannable spannable = new SpannableString(
                App.getAppContext().getText(stringId));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            spannable.setSpan(
                    new ForegroundColorSpan(App.getAppContext().getColor(colorId)),
                    0,
                    spannable.length(),
                    0);
        }
        return spannable;
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = App.getAppContext().getResources().getString(R.string.notification_channel_call_voip);
            // The first lookup only returns the cache, which is null on first use; the second call
            // then creates the channel with IMPORTANCE_HIGH.
            NotificationChannel chan = getNotificationChannelVoip(channelName, false);
            if (chan == null) {
                chan = getNotificationChannelVoip(channelName, true);
            }
            // Description and sound are reapplied on every call, but once a channel id is
            // registered Android keeps its original sound and importance and only updates name and
            // description.
            chan.setDescription(channelName);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            chan.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);

            NotificationManager manager = App.getAppContext().getSystemService(NotificationManager.class);
            // requireNonNull throws when no manager is available, and showNotification's catch
            // absorbs that exception.
            Objects.requireNonNull(manager).createNotificationChannel(chan);
        }
    }

    /**
     * With addIt false this returns the cache, possibly null; with true it creates the channel
     * only if absent, so later names never replace the cached object.
     */
    private static NotificationChannel getNotificationChannelVoip(String channelName, boolean addIt) {
        if (addIt) {
            channelVoip = channelVoip == null ? new NotificationChannel(CHANNEL_VOIP_ID, channelName, NotificationManager.IMPORTANCE_HIGH) : channelVoip;
        }
        return channelVoip;
    }
}
