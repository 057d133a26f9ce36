/*
 * Turns forwarding-rule fields and presence activity codes into user-facing text, or into view
 * ids, by looking them up in Android resources. Two static maps, filled once at class load,
 * translate filter codes and destination codes to string resource ids. The label methods fall back
 * to the raw code when a code has no entry. computeDisplayLabel changes a ForwardingRule in place
 * and reads resources through App.getAppContext(), so the application context must exist before it
 * runs. Presence codes are matched as whole strings, never by prefix.
 */
package com.galvevik.vera.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.ForwardingRule;

import java.util.HashMap;

public class ForwardingRuleConverter {
    /**
     * Presence activity codes, built as '$'-separated paths. The lookups below compare whole
     * strings, so the two group codes, personal and professional activity on their own, map to -1
     * and "".
     */
    public static final String FORWARDING_PRESENCE_PERSONAL = "$personalActivity";
    public static final String FORWARDING_PRESENCE_AWAY = "$personalActivity$away";
    public static final String FORWARDING_PRESENCE_SICK = "$personalActivity$sick";
    public static final String FORWARDING_PRESENCE_HOLIDAYS = "$personalActivity$holidays";
    public static final String FORWARDING_PRESENCE_PROFESSIONAL = "$professionalActivity";
    public static final String FORWARDING_PRESENCE_AVAILABLE = "$professionalActivity$atDesk$available";
    public static final String FORWARDING_PRESENCE_WORKING = "$professionalActivity$atDesk$working";
    public static final String FORWARDING_PRESENCE_MEETING = "$professionalActivity$notAtDesk$meeting$customerMeeting";
    public static final String FORWARDING_PRESENCE_TRAINING = "$professionalActivity$notAtDesk$meeting$courseTraining";
    public static final String FORWARDING_PRESENCE_TRAVELING = "$professionalActivity$notAtDesk$travelling";
    public static final String FORWARDING_PRESENCE_LUNCH = "$professionalActivity$notAtDesk$lunch";
    /**
     * Destination codes. Those starting with '~' are services, and isDestinationAsService accepts
     * any '~' code even when it is absent from whereMap.
     */
    public static final String FORWARDING_DEST_REJECTION = "REJECTION";
    public static final String FORWARDING_DEST_ENT_VOICEMAIL = "ENT_VM";
    public static final String FORWARDING_DEST_ENT_RCPT = "ENT_RCPT";
    public static final String FORWARDING_DEST_USER_HOME = "USER_HOME";
    public static final String FORWARDING_DEST_USER_MOBILE = "USER_MOBILE";
    public static final String FORWARDING_DEST_SERVICE_AWAY_ATTENDANT = "~AwayAttendant";
    public static final String FORWARDING_DEST_SERVICE_AVAILABILITY_ATTENDANT = "~AvailabilityAttendant";
    public static final String FORWARDING_DEST_SERVICE_BOSS_SECRETARY = "~BossSecretary";
    public static final String FORWARDING_DEST_SERVICE_CALLBACK_ONBUSY = "~CallBackOnBusy";
    public static final String FORWARDING_DEST_SERVICE_CALLBACK_ONNOANSWER = "~CallBackOnNoAnswer";
    public static final String FORWARDING_DEST_SERVICE_CALL_QUEUING = "~CallQueuingService";
    public static final String FORWARDING_DEST_SERVICE_CALL_SCREENING = "~CallScreeningService";
    public static final String FORWARDING_DEST_SERVICE_PERSONAL_ATTENDANT = "~PersonalAttendantService";
    public static final String FORWARDING_DEST_SERVICE_RINGBACK_TONE = "~RingBackTone";

    private static final HashMap<String, Integer> whichMap = new HashMap<>();

    static {
        whichMap.put("A", R.string.forwarding_which_A_text);
        whichMap.put("X", R.string.forwarding_which_X_text);
        whichMap.put("E", R.string.forwarding_which_E_text);
        whichMap.put("I", R.string.forwarding_which_I_text);
    }

    /**
     * Holds every FORWARDING_DEST_ constant, so all of them resolve to a localized string in
     * getForwardingDestinationLabel.
     */
    private static final HashMap<String, Integer> whereMap;

    static {
        whereMap = new HashMap<>();
        whereMap.put(FORWARDING_DEST_REJECTION, R.string.text_forwardingDest_REJECTION);
        whereMap.put(FORWARDING_DEST_ENT_VOICEMAIL, R.string.text_forwardingDest_ENT_VOICEMAIL);
        whereMap.put(FORWARDING_DEST_ENT_RCPT, R.string.text_forwardingDest_ENT_RCPT);
        whereMap.put(FORWARDING_DEST_USER_HOME, R.string.text_forwardingDest_USER_HOME);
        whereMap.put(FORWARDING_DEST_USER_MOBILE, R.string.text_forwardingDest_USER_MOBILE);
        whereMap.put(FORWARDING_DEST_SERVICE_AWAY_ATTENDANT, R.string.text_forwardingDest_SERVICE_AWAY_ATTENDANT);
        whereMap.put(FORWARDING_DEST_SERVICE_AVAILABILITY_ATTENDANT, R.string.text_forwardingDest_SERVICE_AVAILABILITY_ATTENDANT);
        whereMap.put(FORWARDING_DEST_SERVICE_BOSS_SECRETARY, R.string.text_forwardingDest_SERVICE_BOSS_SECRETARY);
        whereMap.put(FORWARDING_DEST_SERVICE_CALLBACK_ONBUSY, R.string.text_forwardingDest_SERVICE_CALLBACK_ON_BUSY);
        whereMap.put(FORWARDING_DEST_SERVICE_CALLBACK_ONNOANSWER, R.string.text_forwardingDest_SERVICE_CALLBACK_ON_NOANSWER);
        whereMap.put(FORWARDING_DEST_SERVICE_CALL_QUEUING, R.string.text_forwardingDest_SERVICE_CALL_QUEUING);
        whereMap.put(FORWARDING_DEST_SERVICE_CALL_SCREENING, R.string.text_forwardingDest_SERVICE_CALL_SCREENING);
        whereMap.put(FORWARDING_DEST_SERVICE_PERSONAL_ATTENDANT, R.string.text_forwardingDest_SERVICE_PERSONAL_ATTENDANT);
        whereMap.put(FORWARDING_DEST_SERVICE_RINGBACK_TONE, R.string.text_forwardingDest_SERVICE_RINGBACK_TONE);
    }


    /**
     * Sets couple.displayLabel, and couple.label when it is empty, by one of three paths. An
     * availability-attendant destination gets the attendant string. An unlabeled "AL" rejection
     * with a known filter or a specific caller gets the blacklist text. Every other rule shows its
     * own label, or "No name" when that is empty.
     */
    public static void computeDisplayLabel(ForwardingRule couple) {
        String displayLabel = "";

        if (FORWARDING_DEST_SERVICE_AVAILABILITY_ATTENDANT.equals(couple.destination)) {

            displayLabel = App.getAppContext().getResources().getString(R.string.text_forwardingDest_SERVICE_AVAILABILITY_ATTENDANT);
            // The label is defaulted here as well, because this branch returns before the shared
            // fallback at the end.
            String label = TextUtils.isEmpty(couple.label) ? "No name" : couple.label;

            couple.displayLabel = displayLabel;
            couple.label = label;
            return;

        } else if (FORWARDING_DEST_REJECTION.equals(couple.destination)  && TextUtils.isEmpty(couple.label)) {

            Resources r = App.getAppContext().getResources();

            // Only the "AL" forward type gets the blacklist wording; other unlabeled rejections
            // fall through to the "No name" fallback.
            if ("AL".equals(couple.forwardType)) {

                String filter = null ;
                // The filter text comes from whichMap, but for filter "A" a non-empty specific
                // caller replaces it. For example, filter "A" with caller "123" formats "123" into
                // the blacklist string.
                if ( couple.filter != null && whichMap.containsKey(couple.filter) ){
                    filter = r.getString(whichMap.get(couple.filter));
                }
                if ("A".equals(couple.filter)) {
                    if (! TextUtils.isEmpty(couple.specificCaller)){
                        filter = couple.specificCaller ;
                    }
                }

                // With an unknown filter such as "Z", filter stays null and control drops to the
                // generic fallback below.
                if ( filter != null ) {
                    couple.displayLabel = String.format(r.getString(R.string.text_forwardingLabel_BlackList),
                            filter);
                    return;
                }


            }


        }
            // This fallback is reached by every rule the branches above did not return for,
            // including labelled rejections.
            if (TextUtils.isEmpty(couple.label)) {
                couple.label = "No name";
            }
            couple.displayLabel = couple.label;

    }

    /**
     * Returns true for any key of whereMap, which also holds REJECTION and the ENT_ and USER_
     * codes, and for any '~'-prefixed code. Null or empty input returns false.
     */
    public static boolean isDestinationAsService(String dest) {
        if (TextUtils.isEmpty(dest))
            return false;

        return whereMap.containsKey(dest) || dest.startsWith("~");
    }

    /**
     * Null or empty input gives the "unknown" string and a mapped code gives its string. Anything
     * else loses every '~', so "~MyService" becomes "MyService".
     */
    public static String getForwardingDestinationLabel(Context c, String dest) {

        if (TextUtils.isEmpty(dest)) {
            return c.getResources().getString(R.string.text_forwardingDest_UNKNOWN);
        } else if (whereMap.containsKey(dest)) {
            return c.getResources().getString(whereMap.get(dest));
        } else
            return dest.replace("~", "");
    }

    /**
     * The specific caller wins only for filter "A". An unknown filter is returned as is, and a
     * null filter returns null because HashMap.containsKey(null) is false.
     */
    public static String getForwardingWhichLabel(Context c, String which, String specificCaller) {

        if ((!TextUtils.isEmpty(specificCaller)) && "A".equals(which)) {
            return (specificCaller);

        } else return whichMap.containsKey(which) ? (c.getResources().getString(whichMap.get(which))) : (which);
    }

    /**
     * unique must not be null, because a switch on a null String throws NullPointerException.
     * Unknown codes are returned raw.
     */
    public static String getForwardingWhenLabel(Context c, String unique, int timeoutMilli) {

        switch (unique) {
            case "AL":
                return c.getResources().getString(R.string.forwarding_when_AL_text);
            case "NA":
                // Converts to whole seconds by integer division; anything up to 1000 ms gives 0.
                // For example, 2500 becomes 2 and 1000 becomes 0.
                int timeoutSec = timeoutMilli > 1000 ? timeoutMilli / 1000 : 0;
                return String.format(c.getResources().getString(R.string.forwarding_when_NA_text), timeoutSec);
            case "OB":
                return c.getResources().getString(R.string.forwarding_when_OB_text);
            case "UR":
                return c.getResources().getString(R.string.forwarding_when_UR_text);
            default:
                return unique;
        }
    }

    /**
     * An empty caller gives the "all calls" text only when a context is supplied; with a null
     * context the empty or null caller is returned unchanged.
     */
    public static String getForwardingSourceLabel(Context c, String specificCaller) {
        if (TextUtils.isEmpty(specificCaller) && c != null) {
            return c.getString(R.string.label_all_calls);
        } else {
            return specificCaller;
        }

    }

    /**
     * Maps each of the nine detailed presence codes to its state view id. Any other value,
     * including null and the group codes, gives -1.
     */
    public static int getResourceId(String activity) {
        if (FORWARDING_PRESENCE_AVAILABLE.equals(activity)) {
            return R.id.state_available;

        } else if (FORWARDING_PRESENCE_WORKING.equals(activity)) {
            return R.id.state_working;

        } else if (FORWARDING_PRESENCE_MEETING.equals(activity)) {
            return R.id.state_meeting;

        } else if (FORWARDING_PRESENCE_TRAINING.equals(activity)) {
            return R.id.state_training;
        } else if (FORWARDING_PRESENCE_TRAVELING.equals(activity)) {
            return R.id.state_travelling;

        } else if (FORWARDING_PRESENCE_LUNCH.equals(activity)) {
            return R.id.state_lunch;

        } else if (FORWARDING_PRESENCE_AWAY.equals(activity)) {
            return R.id.state_away;
        } else if (FORWARDING_PRESENCE_SICK.equals(activity)) {
            return R.id.state_sick;
        } else if (FORWARDING_PRESENCE_HOLIDAYS.equals(activity)) {
            return R.id.state_vacation;
        } else {
            return -1;
        }
    }

    /**
     * Uses the same code set as getResourceId, but returns localized presence text, and "" for
     * anything unmatched.
     */
    public static String getDisplayableLabel(Context c, String activity) {
        if (FORWARDING_PRESENCE_AVAILABLE.equals(activity)) {
            return c.getString(R.string.text_presenceState_AVAILABLE);

        } else if (FORWARDING_PRESENCE_WORKING.equals(activity)) {
            return c.getString(R.string.text_presenceState_WORKING);

        } else if (FORWARDING_PRESENCE_MEETING.equals(activity)) {
            return c.getString(R.string.text_presenceState_CUSTOMER_MEETING);

        } else if (FORWARDING_PRESENCE_TRAINING.equals(activity)) {
            return c.getString(R.string.text_presenceState_COURSE_TRAINING);
        } else if (FORWARDING_PRESENCE_TRAVELING.equals(activity)) {
            return c.getString(R.string.text_presenceState_TRAVELLING);

        } else if (FORWARDING_PRESENCE_LUNCH.equals(activity)) {
            return c.getString(R.string.text_presenceState_LUNCH);

        } else if (FORWARDING_PRESENCE_AWAY.equals(activity)) {
            return c.getString(R.string.text_presenceState_AWAY);
        } else if (FORWARDING_PRESENCE_SICK.equals(activity)) {
            return c.getString(R.string.text_presenceState_SICK);
        } else if (FORWARDING_PRESENCE_HOLIDAYS.equals(activity)) {
            return c.getString(R.string.text_presenceState_HOLIDAYS);
        } else {
            return "";
        }
    }

}
