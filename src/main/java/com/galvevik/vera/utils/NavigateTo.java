package com.galvevik.vera.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.galvevik.vera.ui.activities.AboutActivity;
import com.galvevik.vera.ui.activities.AcdGroupDetailsActivity;
import com.galvevik.vera.ui.activities.AcdGroupMembersActivity;
import com.galvevik.vera.ui.activities.AcdGroupsActivity;
import com.galvevik.vera.ui.activities.BrowserActivity;
import com.galvevik.vera.ui.activities.CallLogsActivity;
import com.galvevik.vera.ui.activities.CallerIdManagementActivity;
import com.galvevik.vera.ui.activities.ColigoLauncherActivity;
import com.galvevik.vera.ui.activities.ContactCrudActivity;
import com.galvevik.vera.ui.activities.ContactDetailsActivity;
import com.galvevik.vera.ui.activities.ContactsActivity;
import com.galvevik.vera.ui.activities.DialActivity;
import com.galvevik.vera.ui.activities.ForwardingRuleCreationActivity;
import com.galvevik.vera.ui.activities.ForwardingRulesActivity;
import com.galvevik.vera.ui.activities.GroupCallControlActivity;
import com.galvevik.vera.ui.activities.GroupCallLogsActivity;
import com.galvevik.vera.ui.activities.GroupCallLogsDetailActivity;
import com.galvevik.vera.ui.activities.HistoryActivity;
import com.galvevik.vera.ui.activities.ImageViewerActivity;
import com.galvevik.vera.ui.activities.IstraChatActivity;
import com.galvevik.vera.ui.activities.IstraChatDetailActivity;
import com.galvevik.vera.ui.activities.IstraWebViewActivity;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.activities.MainRestrictedActivity;
import com.galvevik.vera.ui.activities.MtrxAddRoomActivity;
import com.galvevik.vera.ui.activities.MtrxDevicesActivity;
import com.galvevik.vera.ui.activities.MtrxGlobalsSettingsActivity;
import com.galvevik.vera.ui.activities.MtrxMainActivity;
import com.galvevik.vera.ui.activities.MtrxPassphraseActivity;
import com.galvevik.vera.ui.activities.MtrxRoomMembersActivity;
import com.galvevik.vera.ui.activities.MtrxRoomMessageDetailActivity;
import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;
import com.galvevik.vera.ui.activities.MtrxSearchPublicRoomActivity;
import com.galvevik.vera.ui.activities.OnBoardingTextActivity;
import com.galvevik.vera.ui.activities.PresenceStateActivity;
import com.galvevik.vera.ui.activities.ProfileActivity;
import com.galvevik.vera.ui.activities.ScheduledPresenceActivity;
import com.galvevik.vera.ui.activities.ScheduledPresenceCreationActivity;
import com.galvevik.vera.ui.activities.SettingsAccountActivity;
import com.galvevik.vera.ui.activities.SettingsActivity;
import com.galvevik.vera.ui.activities.SettingsCalendarActivity;
import com.galvevik.vera.ui.activities.SettingsFeatureActivity;
import com.galvevik.vera.ui.activities.SettingsSoftphoneActivity;
import com.galvevik.vera.ui.activities.SettingsVerbaActivity;
import com.galvevik.vera.ui.activities.SettingsVoicemailActivity;
import com.galvevik.vera.ui.activities.ThemesActivity;
import com.galvevik.vera.ui.activities.VideoViewerActivity;
import com.galvevik.vera.ui.activities.ZoomAppLauncherActivity;

/**
 * Opens the screens of the app. Every method builds the Intent of one screen, with the extras the
 * screen reads, and starts it. The Context may be an Activity, a view's context or the application
 * context: outside an Activity the Intent gets FLAG_ACTIVITY_NEW_TASK.
 */
public class NavigateTo {

    /**
     * Key of the contact uri, as ContactDetailsActivity and ProfileActivity read it.
     */
    public static final String CONTACT_URI = "CONTACT_URI";

    private NavigateTo() {
    }

    // Home

    /**
     * The home screen comes back to the front with what is above it closed, so the bottom bar
     * does not stack home screens.
     */
    public static void mainActivity(Context context) {
        start(context, MainActivity.class, null,
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    public static void mainRestrictedActivity(Context context) {
        start(context, MainRestrictedActivity.class, null, 0);
    }

    public static void profileActivity(Context context, String restUriContact) {
        Bundle extras = new Bundle();
        extras.putString(CONTACT_URI, restUriContact);
        start(context, ProfileActivity.class, extras, 0);
    }

    public static void onBoardingTextActivity(Context context) {
        start(context, OnBoardingTextActivity.class, null, 0);
    }

    // Presence

    public static void presenceStateActivity(Context context) {
        start(context, PresenceStateActivity.class, null, 0);
    }

    /**
     * @param extras "presence" (Serializable Presence)
     */
    public static void scheduledPresenceActivity(Context context, Bundle extras) {
        start(context, ScheduledPresenceActivity.class, extras, 0);
    }

    /**
     * @param extras "isCreate", "currentState", "calendarSlot"
     */
    public static void scheduledPresenceCreationActivity(Context context, Bundle extras) {
        start(context, ScheduledPresenceCreationActivity.class, extras, 0);
    }

    // Forwarding and caller id

    public static void forwardingRulesActivity(Context context) {
        start(context, ForwardingRulesActivity.class, null, 0);
    }

    /**
     * @param extras "fwdObject", or null for a new rule
     */
    public static void forwardingRuleCreationActivity(Context context, Bundle extras) {
        start(context, ForwardingRuleCreationActivity.class, extras, 0);
    }

    public static void callerIdManagement(Context context) {
        start(context, CallerIdManagementActivity.class, null, 0);
    }

    // ACD groups

    /**
     * @param extras "tab": "agent" or "supervisor"
     */
    public static void acdGroupActivity(Context context, Bundle extras) {
        start(context, AcdGroupsActivity.class, extras, 0);
    }

    /**
     * @param extras "groupId", "restUri", "isSupervisor"
     */
    public static void acdGroupDetailsActivity(Context context, Bundle extras) {
        start(context, AcdGroupDetailsActivity.class, extras, 0);
    }

    /**
     * @param extras "memberRestUri", "groupName", "groupRestUri"
     */
    public static void acdGroupMembersActivity(Context context, Bundle extras) {
        start(context, AcdGroupMembersActivity.class, extras, 0);
    }

    // History

    public static void historyActivity(Context context) {
        start(context, HistoryActivity.class, null, 0);
    }

    /**
     * @param initPage 0 calls, 1 voicemails
     */
    public static void historyActivity(Context context, int initPage) {
        Bundle extras = new Bundle();
        extras.putInt("initPage", initPage);
        start(context, HistoryActivity.class, extras, 0);
    }

    public static void callLogsActivity(Context context) {
        start(context, CallLogsActivity.class, null, 0);
    }

    public static void groupCallLogsActivity(Context context) {
        start(context, GroupCallLogsActivity.class, null, 0);
    }

    /**
     * @param extras "index" (and "creationTimeStamp")
     */
    public static void groupCallLogsDetailActivity(Context context, Bundle extras) {
        start(context, GroupCallLogsDetailActivity.class, extras, 0);
    }

    // Contacts

    public static void contactsActivity(Context context) {
        start(context, ContactsActivity.class, null, 0);
    }

    /**
     * @param extras the pick bundle: "PICKABLE_CONTACT", "PICKABLE_ACTION", "PICKABLE_DATA",
     *               "PICKABLE_CALLID"
     */
    public static void contactsActivity(Context context, Bundle extras) {
        start(context, ContactsActivity.class, extras, 0);
    }

    public static void contactsActivityAsNewTask(Context context, Bundle extras) {
        start(context, ContactsActivity.class, extras, Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * @param extras "CONTACT_URI" (with "name" and "number" for an external contact), or the
     *               contact data, and the pick bundle
     */
    public static void contactDetailsActivity(Context context, Bundle extras) {
        start(context, ContactDetailsActivity.class, extras, 0);
    }

    public static void contactCrudActivity(Context context, Bundle extras) {
        start(context, ContactCrudActivity.class, extras, 0);
    }

    // Calls

    /**
     * @param extras the pick bundle, or null
     */
    public static void dialActivity(Context context, Bundle extras) {
        start(context, DialActivity.class, extras, 0);
    }

    public static void groupCallControlActivity(Context context) {
        start(context, GroupCallControlActivity.class, null, 0);
    }

    /**
     * @param extras "callAction" and "callId", or the pick bundle, or null
     */
    public static void groupCallControlActivityAsNewTask(Context context, Bundle extras) {
        start(context, GroupCallControlActivity.class, extras, Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    // Settings

    public static void settingsActivity(Context context) {
        start(context, SettingsActivity.class, null, 0);
    }

    public static void settingsSoftphoneActivity(Context context) {
        start(context, SettingsSoftphoneActivity.class, null, 0);
    }

    public static void settingsVoicemailActivity(Context context, Bundle extras) {
        start(context, SettingsVoicemailActivity.class, extras, 0);
    }

    public static void settingsCalendarActivity(Context context) {
        start(context, SettingsCalendarActivity.class, null, 0);
    }

    public static void settingsAccountActivity(Context context) {
        start(context, SettingsAccountActivity.class, null, 0);
    }

    public static void settingsFeatureActivity(Context context) {
        start(context, SettingsFeatureActivity.class, null, 0);
    }

    public static void settingsVerbaActivity(Context context) {
        start(context, SettingsVerbaActivity.class, null, 0);
    }

    public static void themesActivity(Context context) {
        start(context, ThemesActivity.class, null, 0);
    }

    public static void aboutActivity(Context context) {
        start(context, AboutActivity.class, null, 0);
    }

    /**
     * @param extras "type": "web"
     */
    public static void browserActivity(Context context, Bundle extras) {
        start(context, BrowserActivity.class, extras, 0);
    }

    public static void webviewActivity(Context context) {
        start(context, IstraWebViewActivity.class, null, 0);
    }

    public static void coligoLauncherActivity(Context context) {
        start(context, ColigoLauncherActivity.class, null, 0);
    }

    public static void zoomActivity(Context context) {
        start(context, ZoomAppLauncherActivity.class, null, 0);
    }

    // Messages

    public static void istraChatActivity(Context context) {
        start(context, IstraChatActivity.class, null, 0);
    }

    /**
     * The conversation with a contact.
     */
    public static void messagesActivity(Context context, String contactId, String number, boolean smsOnly, String title) {
        Bundle extras = new Bundle();
        extras.putString("id", contactId);
        extras.putString("number", number);
        extras.putBoolean("smsOnly", smsOnly);
        extras.putString("title", title);
        start(context, IstraChatDetailActivity.class, extras, 0);
    }

    /**
     * A thread of the message list.
     *
     * @param smsNumbers the SMS numbers of the thread, ";"-separated
     */
    public static void messagesActivity(Context context, String threadId, boolean smsOnly, String smsNumbers) {
        Bundle extras = new Bundle();
        extras.putString("id", threadId);
        extras.putString("number", smsNumbers);
        extras.putBoolean("smsOnly", smsOnly);
        start(context, IstraChatDetailActivity.class, extras, 0);
    }

    // Chat

    public static void mtrxMainActivity(Context context) {
        start(context, MtrxMainActivity.class, null, 0);
    }

    /**
     * @param extras the sharing bundle: "sharing", "mimeType", "message", "url"
     */
    public static void mtrxMainActivity(Context context, Bundle extras) {
        start(context, MtrxMainActivity.class, extras, 0);
    }

    public static void mtrxGlobalsSettingsActivity(Context context) {
        start(context, MtrxGlobalsSettingsActivity.class, null, 0);
    }

    public static void addRoomActivity(Context context) {
        start(context, MtrxAddRoomActivity.class, null, 0);
    }

    public static void devicesActivity(Context context) {
        start(context, MtrxDevicesActivity.class, null, 0);
    }

    public static void mtrxSearchPublicRoomActivity(Context context) {
        start(context, MtrxSearchPublicRoomActivity.class, null, 0);
    }

    /**
     * @param manage true when opened to manage an existing passphrase
     */
    public static void mtrxPassphraseActivity(Context context, boolean manage) {
        Bundle extras = new Bundle();
        extras.putBoolean("manage", manage);
        start(context, MtrxPassphraseActivity.class, extras, 0);
    }

    /**
     * @param extras "ROOM_ID", or "DIRECT_CHAT"
     */
    public static void mtrxRoomMembersActivity(Context context, Bundle extras) {
        start(context, MtrxRoomMembersActivity.class, extras, 0);
    }

    /**
     * @param extras "id" (the event) and "roomId"
     */
    public static void mtrxRoomMessageDetailActivity(Context context, Bundle extras) {
        start(context, MtrxRoomMessageDetailActivity.class, extras, 0);
    }

    /**
     * @param extras "roomId" and "eventId"
     */
    public static void imageViewerActivity(Context context, Bundle extras) {
        start(context, ImageViewerActivity.class, extras, 0);
    }

    /**
     * @param extras "url"
     */
    public static void videoViewerActivity(Context context, Bundle extras) {
        start(context, VideoViewerActivity.class, extras, 0);
    }

    /**
     * The room's timeline. Room screens open as a task of their own: the callers close their
     * task first, and the room screen then goes back to the room list when it is the task root.
     */
    public static void roomMessagesActivity(Context context, String roomId) {
        roomMessages(context, roomId, MtrxRoomMessagesActivity.ACTION_DISPLAY_ROOM, null);
    }

    /**
     * The room's timeline from the event on.
     */
    public static void roomMessagesActivityEventId(Context context, String roomId, String eventId) {
        Bundle extras = new Bundle();
        extras.putString(MtrxRoomMessagesActivity.EVENT_ID, eventId);
        roomMessages(context, roomId, MtrxRoomMessagesActivity.ACTION_DISPLAY_SINCE_ID, extras);
    }

    /**
     * The thread of the root event, replying on an event of it.
     */
    public static void roomMessagesActivityReplyThread(Context context, String roomId, String rootEventId, String replyOnEventId) {
        Bundle extras = new Bundle();
        extras.putString(MtrxRoomMessagesActivity.THREAD_ROOT_EVENT_ID, rootEventId);
        extras.putString(MtrxRoomMessagesActivity.THREAD_REPLYON_EVENT_ID, replyOnEventId);
        roomMessages(context, roomId, MtrxRoomMessagesActivity.ACTION_DISPLAY_SUB_THREAD, extras);
    }

    /**
     * @param searchText the text to search, or null
     */
    public static void roomMessagesActivitySearchMode(Context context, String roomId, String searchText) {
        Bundle extras = new Bundle();
        extras.putString(MtrxRoomMessagesActivity.SEARCH_TEXT, searchText);
        roomMessages(context, roomId, MtrxRoomMessagesActivity.ACTION_DISPLAY_SEARCH, extras);
    }

    private static void roomMessages(Context context, String roomId, int action, Bundle extras) {
        Bundle bundle = extras == null ? new Bundle() : extras;
        bundle.putString(MtrxRoomMessagesActivity.ROOM_ID, roomId);
        bundle.putInt(MtrxRoomMessagesActivity.BUNDLE_KEY_ACTION, action);
        start(context, MtrxRoomMessagesActivity.class, bundle, Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Starts the screen with the extras (may be null) and the flags (0 for none).
     */
    private static void start(Context context, Class<? extends Activity> target, Bundle extras, int flags) {
        if (context == null) {
            Logger.w("No context. Cannot open " + target.getSimpleName());
            return;
        }
        Intent intent = new Intent(context, target);
        if (extras != null) {
            intent.putExtras(extras);
        }
        Activity activity = getActivity(context);
        if (activity == null) {
            flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
        }
        intent.addFlags(flags);
        Logger.d("Navigate to " + target.getSimpleName());
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * @return the Activity behind the context (a view's context wraps it), or null.
     */
    private static Activity getActivity(Context context) {
        Context current = context;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                return (Activity) current;
            }
            current = ((ContextWrapper) current).getBaseContext();
        }
        return null;
    }
}
