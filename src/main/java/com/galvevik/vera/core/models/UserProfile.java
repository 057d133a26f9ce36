package com.galvevik.vera.core.models;

import android.content.Context;
import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.core.NetworkStateSender;
import com.galvevik.vera.core.domain.RealtimeListeners;
import com.galvevik.vera.core.models.groups.Groups;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.core.rest.GenericException;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.core.rest.UserProfileException;
import com.galvevik.vera.mtrxwrapper.MtrxAttributes;
import com.galvevik.vera.mtrxwrapper.MtrxControl;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * The profile of the logged user, as the server describes it. The field names are the JSON keys.
 * The last fetched profile is the current one; each fetch posts it sticky on the EventBus, or
 * posts a UserProfileException when it fails.
 */
public class UserProfile {

    private static final String URL_PROFILE = ConstsRest.V2_BASE_CONFIG + "Myself";
    private static final String URL_USER = ConstsRest.V2_BASE_CONFIG + "IUser/";

    /**
     * Shown in place of a profile that could not be read.
     */
    public static final UserProfile INITIALIZED_WITH_ERRORS = new UserProfile();

    private static volatile UserProfile current = null;

    public String userId = null;
    public String userName = null;
    public String currentPlmnNumber = null;
    /**
     * The user's own contact, relative to /restletrouter/.
     */
    public String restUriContact = null;
    /**
     * Where a server-placed call is posted, starting with /restletrouter/.
     */
    public String placeCallUri = null;

    public boolean isCamel = false;
    public boolean isConvergent = false;
    public boolean isSoftphoneAllowed = false;
    public boolean isSoftphoneSecureAllowed = false;
    public boolean isGSMAllowed = false;
    public boolean useSoftphoneOverGSM = false;
    public boolean isMatrixSupported = false;
    public boolean isColigoSupported = false;
    public boolean isExternalCalendarSyncAllowed = false;
    public boolean isVerbaActived = false;
    public boolean isAvailabilityAttendantAllowed = false;
    public boolean isTemporaryGreetingActivated = false;
    public boolean loadProOnOffElligibility = false;

    /**
     * The call groups the user belongs to.
     */
    public Group[] groups = new Group[0];

    public User user = new User();
    public Extension extension = new Extension();
    public Ent ent = new Ent();
    public Mailbox mailbox = new Mailbox();
    public CustomCallerIDs customCallerIDs = new CustomCallerIDs();
    public ExternalServices externalServices = null;
    /**
     * The active unconditional forwarding rules that apply to the current presence.
     */
    public Forwarding[] permanentForwardings = new Forwarding[0];
    public ForwardingsSummary forwardingsSummary = new ForwardingsSummary();

    public static class Forwarding {
        public String label = null;
        /**
         * A number or a destination code (ENT_VM, USER_MOBILE, ...).
         */
        public String destination = null;
        /**
         * The callers the rule applies to; empty for all calls.
         */
        public String specificCaller = null;
    }

    public static class ForwardingsSummary {
        public int amoutActiveRules = 0;
        public int amountTotalRules = 0;
    }

    public static class Group {
        public String restUri = null;
        public String label = null;
        public String groupType = null;
        public boolean activeMember = false;
    }

    public static class User {
        /**
         * The user's calendar, relative to /restletrouter/ (for instance v2/mobile/Calendar/12).
         */
        public String calendar = null;
        public String callerId = null;
        public String customCallerIDChoice = null;
        public String customPresenceState = null;
        public String presenceState = null;
        public String nextCalendarPresenceState = null;
        /**
         * Milliseconds since the epoch, as text.
         */
        public String timeNextCalendarPresenceState = null;
        public String language = null;
        public String specificLanguage = null;
        public boolean isACDSupervisor = false;
        public boolean displayFirstNameFirst = false;
        public boolean privateBillOnRestrictedCallFromMobilePhone = false;
        public boolean restrictPersonalCallsToMobileTerminal = false;
    }

    public static class Extension {
        public boolean useSoftphoneOnRoamingMobile = false;
        /**
         * "busy", "ringing", ...
         */
        public String telephonicState = null;
        public String urlPhoto = null;
        public String operatorStatus = null;
        public boolean operatorPaused = false;
        public boolean optInOutCallRecorded = false;
        public boolean optOutCallRecorded = false;
        public boolean dropCallWaiting = false;
        public boolean isSmartGroupHistory = false;
        public boolean isSwitchBoardAllowed = false;
    }

    public static class Ent {
        public String enterpriseVM = null;
        public String dialPrefix = null;
        public String ownedByExternalRole = null;
        public String clusterZone = null;
        public boolean allowPrivateBillOnRestrictedCallFromMobilePhone = false;
    }

    public static class Mailbox {
        public int count = 0;
        public boolean full = false;
    }

    public static class CustomCallerIDs {
        public Call call = null;
        public Sms sms = null;

        public static class Call {
            public String callerID = null;
            public boolean hideCallerID = false;
            public String label = null;
            public String pstnNumber = null;
            public String restUri = null;
        }

        public static class Sms {
            public boolean isSmsCLICustomized = false;
            public String smsCallerID = null;
            public String label = null;
            public String pstnNumber = null;
        }
    }

    public static class ExternalServices {
        public Coligo Coligo = null;
        public MtrxAttributes Matrix = null;
        public ZoomService Zoom = null;
    }

    public static class Coligo {
        public PersonalColigoRoom PersonalColigoRoom = null;
    }

    public static class PersonalColigoRoom {
        public String coligoUrl = null;
        public String coligoUrlPrivate = null;
    }

    public static class ZoomService {
        public Room PersonalRoom = null;
        public String dialInNumber = null;
        public Room[] rooms = null;

        public static class Room {
            public String room = null;
            public String zoomUrl = null;
            public String zoomUrlPrivate = null;
        }
    }

    /**
     * @return the last fetched profile, or null before the first fetch and after a logout.
     */
    public static UserProfile getCurrent() {
        return current;
    }

    /**
     * Forgets the current profile (logout).
     */
    public static void reset() {
        current = null;
        EventBus.getDefault().removeStickyEvent(UserProfile.class);
    }

    /**
     * @return true when the contact is the logged user's own contact.
     */
    public static boolean isMyself(String contactId) {
        UserProfile profile = current;
        if (profile == null || TextUtils.isEmpty(contactId) || profile.restUriContact == null) {
            return false;
        }
        return profile.restUriContact.endsWith("/" + contactId);
    }

    /**
     * Posts the profile sticky. The first call installs the realtime listener "myselfL", so the
     * server's notifications keep the profile fresh. Once it is installed, the cached profile is
     * posted again unless force is true.
     */
    public static void fetch(final Context context, boolean force) {
        fetch(context, force, null);
    }

    /**
     * Fetches the profile, then publishes the softphone-over-GSM network state that depends on it.
     */
    public static void fetchAndPublishState(final Context context, boolean force) {
        fetch(context, force, () -> new NetworkStateSender(context.getApplicationContext()).sendNetworkState());
    }

    private static void fetch(final Context context, boolean force, final Runnable onFetched) {
        RealtimeListeners listeners = ((App) context.getApplicationContext()).getRealtimeListeners();
        if (!listeners.isListenerReady(ConstsRest.LISTENER_INFO)) {
            listeners.addListener(ConstsRest.LISTENER_INFO, new RealtimeListeners.RTCallback() {
                @Override
                public void realtimeSuccess(String name) {
                    getData(context, true, onFetched);
                }

                @Override
                public void realtimeFailed(String name, String message) {
                    Logger.w("Cannot install the realtime of the profile. " + message);
                    getData(context, false, onFetched);
                }
            });
        } else if (force || current == null) {
            getData(context, true, onFetched);
        } else {
            EventBus.getDefault().postSticky(current);
            if (onFetched != null) {
                onFetched.run();
            }
        }
    }

    private static void getData(final Context context, boolean isRealTime, final Runnable onFetched) {
        Map<String, String> params = null;
        if (isRealTime) {
            params = new HashMap<>();
            params.put("listenerName", ConstsRest.LISTENER_INFO);
        }
        RestClient.getInstance().executeGet(context, URL_PROFILE, params, new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                UserProfile profile = null;
                try {
                    profile = new Gson().fromJson(reader, UserProfile.class);
                } catch (Exception e) {
                    Logger.w("Cannot read the user profile: " + e.getMessage());
                }
                if (profile == null) {
                    EventBus.getDefault().post(new UserProfileException("Unreadable user profile"));
                    return;
                }
                profile.fillMissingParts();
                current = profile;
                // The chat session starts from the profile's chat settings; start() ignores a
                // session already starting or ready.
                if (profile.isMatrixSupported && profile.externalServices != null
                        && profile.externalServices.Matrix != null && MtrxControl.getInstance() != null) {
                    MtrxControl.getInstance().start(profile.externalServices.Matrix);
                }
                EventBus.getDefault().postSticky(profile);
                if (onFetched != null) {
                    onFetched.run();
                }
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Cannot fetch the user profile: " + e.getMessage());
                EventBus.getDefault().post(new UserProfileException(e));
            }
        });
    }

    /**
     * @return true when the user belongs to an ACD (call distribution) group.
     */
    public boolean isACDAgent() {
        if (groups == null) {
            return false;
        }
        for (Group group : groups) {
            if (group != null && "ACDGroup".equals(group.groupType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the user's choice of using the softphone rather than the GSM network. The profile
     * changes once the server has accepted it.
     */
    public void updateSoftphoneOverGSM(Context context, final boolean useSoftphoneOverGSM) {
        final String body = "{\"useSoftphoneOverGSM\": " + useSoftphoneOverGSM + "}";
        RestClient.getInstance().executePut(context, URL_USER + userId, null, body, new RestCallback(true) {
            @Override
            public void onSuccess(Reader reader) {
                UserProfile.this.useSoftphoneOverGSM = useSoftphoneOverGSM;
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Softphone over GSM not updated: " + e.getMessage());
            }
        });
    }

    /**
     * The answer to updatePassword, posted on the EventBus.
     */
    public static class PasswordUpdateStatus {
        public final boolean success;
        /**
         * The server's reason code when it refuses the password (for instance
         * "LAL_130_131_IUser_password", which utils/Strings maps to a message); null on success.
         */
        public final String istraException;

        PasswordUpdateStatus(boolean success, String istraException) {
            this.success = success;
            this.istraException = istraException;
        }
    }

    /**
     * Changes the login password; the server checks it against its PasswordPolicy. The answer is
     * posted as a PasswordUpdateStatus.
     */
    public void updatePassword(String password) {
        JsonObject body = new JsonObject();
        body.addProperty("password", password);
        RestClient.getInstance().executePut(App.getAppContext(), URL_USER + userId, null, body.toString(), new RestCallback(true) {
            @Override
            public void onSuccess(Reader reader) {
                EventBus.getDefault().post(new PasswordUpdateStatus(true, null));
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Password not updated: " + e.getMessage());
                String reason = e instanceof GenericException ? ((GenericException) e).getIstraReasonCode() : null;
                EventBus.getDefault().post(new PasswordUpdateStatus(false, reason));
            }
        });
    }

    /**
     * Whether other people's names show as "first last" (true) or "last first".
     */
    public void updateDisplayFisrtNameFirst(final boolean displayFirstNameFirst) {
        JsonObject part = new JsonObject();
        part.addProperty("displayFirstNameFirst", displayFirstNameFirst);
        updateUser(App.getAppContext(), "user", part, () -> user.displayFirstNameFirst = displayFirstNameFirst);
    }

    /**
     * @param code a LanguagesIVR.Language code: the language of the voice menus the user hears.
     */
    public void updateIVRLanguage(final String code) {
        JsonObject part = new JsonObject();
        part.addProperty("specificLanguage", code);
        updateUser(App.getAppContext(), "user", part, () -> user.specificLanguage = code);
    }

    /**
     * The user's status message (at most 140 characters). Once the server has it, the profile is
     * fetched again, so its screens show the new message.
     */
    public void updateCustomStatus(final Context context, final String status) {
        JsonObject part = new JsonObject();
        part.addProperty("customPresenceState", status);
        updateUser(context, "user", part, () -> {
            user.customPresenceState = status;
            fetch(context, true);
        });
    }

    /**
     * @param optOut true when the user's calls must not be recorded.
     */
    public void switchOptCallRecorded(Context context, final boolean optOut) {
        JsonObject part = new JsonObject();
        part.addProperty("optOutCallRecorded", optOut);
        updateUser(context, "extension", part, () -> extension.optOutCallRecorded = optOut);
    }

    /**
     * @param restrict true when personal calls may only be placed from the mobile terminal.
     */
    public void switchRestrictPersonalCalls(Context context, final boolean restrict) {
        JsonObject part = new JsonObject();
        part.addProperty("restrictPersonalCallsToMobileTerminal", restrict);
        updateUser(context, "user", part, () -> user.restrictPersonalCallsToMobileTerminal = restrict);
    }

    /**
     * @return the active unconditional forwarding rules; an empty array when there is none.
     */
    public Forwarding[] getPermanentForwardingRules() {
        return permanentForwardings == null ? new Forwarding[0] : permanentForwardings;
    }

    /**
     * @return how many forwarding rules the user has, and how many are active.
     */
    public ForwardingsSummary getForwardingSummary() {
        return forwardingsSummary == null ? new ForwardingsSummary() : forwardingsSummary;
    }

    /**
     * @param choice "FromPresenceState" (the caller id follows the presence state) or
     *               "ManualSetting". The profile is fetched again once the server has it.
     */
    public void setCustomCallerIDChoice(final Context context, final String choice) {
        JsonObject part = new JsonObject();
        part.addProperty("customCallerIDChoice", choice);
        updateUser(context, "user", part, () -> {
            user.customCallerIDChoice = choice;
            fetch(context, true);
        });
    }

    /**
     * @param drop true when a second call must be dropped instead of waiting (call waiting off).
     */
    public void switchCallWaiting(Context context, final boolean drop) {
        JsonObject part = new JsonObject();
        part.addProperty("dropCallWaiting", drop);
        updateUser(context, "extension", part, () -> extension.dropCallWaiting = drop);
    }

    /**
     * Logs the ACD operator in to all of their ACD groups, or out of all of them. The profile and
     * the groups are fetched again afterwards, whatever the answer.
     */
    public void switchOperatorStatusLogin(final Context context, boolean login) {
        String action = login ? "/operatorLogin" : "/operatorLogout";
        RestClient.getInstance().executePost(context, URL_USER + userId + action, null, null, acdStatusCallback(context));
    }

    /**
     * Starts a pause of the ACD operator, with a reason (an ACDPauseReasons id) or none, or ends
     * it. The profile and the groups are fetched again afterwards, whatever the answer.
     */
    public void switchOperatorStatusPause(final Context context, boolean pause, String reasonId) {
        if (!pause) {
            RestClient.getInstance().executePost(context, URL_USER + userId + "/operatorCancelPause", null, null, acdStatusCallback(context));
            return;
        }
        JsonObject body = new JsonObject();
        if (reasonId != null) {
            body.addProperty("acdPauseReasonID", reasonId);
        }
        RestClient.getInstance().executePost(context, URL_USER + userId + "/operatorStartPause", null, body.toString(), acdStatusCallback(context));
    }

    private RestCallback acdStatusCallback(final Context context) {
        return new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                fetch(context, true);
                Groups.fetch(context, true);
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Operator status not changed: " + e.getMessage());
                fetch(context, true);
                Groups.fetch(context, true);
            }
        };
    }

    /**
     * Sends {section: part} to the user's resource. On success onUpdated applies it to this
     * profile; on failure the profile is fetched again, so the screens show the server's values.
     */
    private void updateUser(final Context context, String section, JsonObject part, final Runnable onUpdated) {
        JsonObject body = new JsonObject();
        body.add(section, part);
        RestClient.getInstance().executePut(context, URL_USER + userId, null, body.toString(), new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                onUpdated.run();
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Profile not updated: " + e.getMessage());
                fetch(context, true);
            }
        });
    }

    /**
     * The readers dereference the nested parts without checks; a profile without them gets empty
     * ones.
     */
    private void fillMissingParts() {
        if (user == null) user = new User();
        if (extension == null) extension = new Extension();
        if (ent == null) ent = new Ent();
        if (mailbox == null) mailbox = new Mailbox();
        if (customCallerIDs == null) customCallerIDs = new CustomCallerIDs();
        if (groups == null) groups = new Group[0];
    }
}
