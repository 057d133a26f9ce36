/*
 * Builds every notification with NotificationCompat on the application context from
 * App.getAppContext. Each show method first registers its channel through createChannel, which
 * does nothing before Android O, then posts through notify, which turns a SecurityException into a
 * warning instead of a crash. Tap actions come from pendingIntent, which uses the notification id
 * as request code, or for grouped messages the hash of the room key. Grouped messages take two
 * calls: buildGroupNotification stores the key in the notification's extras, and
 * showNotificationChannelMessagesGrouped reads it back to derive each post id, then posts the
 * summary.
 */
package com.galvevik.vera.utils.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.utils.Logger;

import java.util.List;

/**
 * Posts and removes the app's notifications (but for the call ones, which have their own
 * builders): messages from the administrator, the persistent incoming-call one, and the chat
 * ones. Each kind has its channel.
 */
public class NotificationShower {

    private static final String CHANNEL_ADMIN_ID = "admin";
    private static final String CHANNEL_PERSISTENT_ID = "persistent";
    private static final String CHANNEL_MESSAGES_ID = "messages";
    /**
     * Shared by each room notification and by the summary, so the system bundles them under that
     * summary.
     */
    private static final String GROUP_MESSAGES = "com.galvevik.vera.MESSAGES";
    /**
     * A fixed id, so a new administrator message replaces the one still shown instead of stacking;
     * it is also the request code of its tap intent.
     */
    private static final int ID_ADMIN = 990;
    /**
     * Where buildGroupNotification keeps the key of a grouped notification.
     */
    private static final String EXTRA_KEY = "com.galvevik.vera.notification.KEY";

    /**
     * Creates the channel of the administrator's messages; creating it again changes nothing.
     */
    public static void createDefaultAdminChannel() {
        Context context = App.getAppContext();
        createChannel(context, CHANNEL_ADMIN_ID, context.getString(R.string.application_name), NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * A message the administrator sent by push.
     */
    public static void showNotificationAdmin(String title, String body) {
        Context context = App.getAppContext();
        // Run before posting because on Android O and later a notification for a channel that does
        // not exist is not shown.
        createDefaultAdminChannel();
        // Null when the package has no launcher activity; the notification is then still posted,
        // with no tap action.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ADMIN_ID)
                .setSmallIcon(R.drawable.status_bar_icon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true);
        if (launch != null) {
            builder.setContentIntent(pendingIntent(context, ID_ADMIN, launch));
        }
        notify(context, ID_ADMIN, builder.build());
    }

    /**
     * A notification the user cannot swipe away, shown until removeNotification (a call waiting
     * to be answered, for instance).
     */
    public static void showNotificationChannelPersistent(int id, String number, String label, Intent intent) {
        Context context = App.getAppContext();
        // IMPORTANCE_HIGH governs on Android O and later; the PRIORITY_HIGH set below plays that
        // role on older versions.
        createChannel(context, CHANNEL_PERSISTENT_ID, context.getString(R.string.notification_channel_call_voip), NotificationManager.IMPORTANCE_HIGH);
        // The title falls back to the number when label is null or empty, e.g. label "" and number
        // "123" show "123" as both title and text.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_PERSISTENT_ID)
                .setSmallIcon(R.drawable.status_bar_icon)
                .setContentTitle(label != null && !label.isEmpty() ? label : number)
                .setContentText(number)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent(context, id, intent));
        // Posting again under the same id replaces this notification in place. Since setOngoing
        // keeps the user from dismissing it, only removeNotification with this id takes it down.
        notify(context, id, builder.build());
    }

    /**
     * A chat notification (new invitations, for instance).
     */
    public static void showNotificationChannelMessage(int id, String title, String content, Intent intent) {
        Context context = App.getAppContext();
        createChannel(context, CHANNEL_MESSAGES_ID, context.getString(R.string.notification_channel_messages), NotificationManager.IMPORTANCE_DEFAULT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_MESSAGES_ID)
                .setSmallIcon(R.drawable.status_bar_icon)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent(context, id, intent));
        // A later message with the same id replaces this one instead of adding a second
        // notification.
        notify(context, id, builder.build());
    }

    /**
     * One notification of a group (one chat room); showNotificationChannelMessagesGrouped posts
     * it with the group's summary.
     *
     * @param key the room: a new notification for the same room replaces the previous one
     */
    public static Notification buildGroupNotification(int channelNameRes, String key, String title, String content, long timestamp, Intent intent) {
        Context context = App.getAppContext();
        // Every caller shares the CHANNEL_MESSAGES_ID channel, so the channel's shown name follows
        // the last channelNameRes passed.
        createChannel(context, CHANNEL_MESSAGES_ID, context.getString(channelNameRes), NotificationManager.IMPORTANCE_DEFAULT);
        // The request code is the key's hash, the same value the grouped poster uses as id, so
        // each room gets its own PendingIntent; a null key maps to 0.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_MESSAGES_ID)
                .setSmallIcon(R.drawable.status_bar_icon)
                .setContentTitle(title)
                .setContentText(content)
                .setGroup(GROUP_MESSAGES)
                .setSortKey(key)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent(context, key == null ? 0 : key.hashCode(), intent));
        // A timestamp of 0 or less keeps the builder's default time, taken when the builder was
        // created.
        if (timestamp > 0) {
            builder.setWhen(timestamp).setShowWhen(true);
        }
        Notification notification = builder.build();
        // Stored on the built notification so showNotificationChannelMessagesGrouped can derive
        // the same post id; a null key stays null there and maps to id 0.
        notification.extras.putString(EXTRA_KEY, key);
        return notification;
    }

    /**
     * Posts the notifications built by buildGroupNotification, then their summary under the id.
     */
    public static void showNotificationChannelMessagesGrouped(int id, int channelNameRes, List<?> notifications, String title, String content, Intent intent) {
        Context context = App.getAppContext();
        createChannel(context, CHANNEL_MESSAGES_ID, context.getString(channelNameRes), NotificationManager.IMPORTANCE_DEFAULT);
        // Items that are not Notification objects are skipped without a warning.
        for (Object item : notifications) {
            if (item instanceof Notification) {
                Notification notification = (Notification) item;
                String key = notification.extras.getString(EXTRA_KEY);
                // Posting under the key's hash replaces the room's previous notification. Two
                // batches for the same room therefore leave one notification for it.
                notify(context, key == null ? 0 : key.hashCode(), notification);
            }
        }
        // Posted after the children. Its id must differ from every child's key hash, or the
        // summary would replace that child.
        NotificationCompat.Builder summary = new NotificationCompat.Builder(context, CHANNEL_MESSAGES_ID)
                .setSmallIcon(R.drawable.status_bar_icon)
                .setContentTitle(title)
                .setContentText(content)
                .setGroup(GROUP_MESSAGES)
                .setGroupSummary(true)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent(context, id, intent));
        notify(context, id, summary.build());
    }

    public static void removeNotification(Context context, int id) {
        // Cancels any id posted by this class, ongoing ones included. An id that is not showing is
        // ignored.
        NotificationManagerCompat.from(context.getApplicationContext()).cancel(id);
    }

    private static void createChannel(Context context, String id, String name, int importance) {
        // Channels exist only from Android O. On older versions the channel id passed to the
        // builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(id, name, importance));
            }
        }
    }

    private static PendingIntent pendingIntent(Context context, int requestCode, Intent intent) {
        // A copy, so adding the flag leaves the caller's Intent unchanged.
        Intent target = new Intent(intent);
        // Needed because the activity is started from the notification, outside any activity's
        // task.
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT lets a later call with the same request code and matching intent
        // replace the extras of the existing PendingIntent. FLAG_IMMUTABLE meets the mutability
        // flag newer Android versions require.
        return PendingIntent.getActivity(context, requestCode, target,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void notify(Context context, int id, Notification notification) {
        try {
            // Can throw SecurityException when the system refuses to post; the notification is
            // then dropped and only a warning is logged.
            NotificationManagerCompat.from(context).notify(id, notification);
        } catch (SecurityException e) {
            Logger.w("Notifications not allowed: " + e.getMessage());
        }
    }
}
