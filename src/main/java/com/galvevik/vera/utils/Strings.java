/*
 * Holds the string constants the app exchanges with its service: account type, call-centre agent
 * states, caller-ID choices, presence-state paths and password error codes. It also holds helpers
 * that turn those values into localized text from Android resources. The presence helpers chain
 * together: getNextPresenceStateTimeString asks getNextPresenceStateLabel for the state name,
 * which falls back to getPresenceStateLabel. The date helpers parse epoch-millisecond strings and
 * format them relative to System.currentTimeMillis(). Small general helpers for reading a Reader
 * into a string and concatenating arrays are included as well.
 */
package com.galvevik.vera.utils;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.galvevik.vera.R;

import java.io.BufferedReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Strings {
    //Accounts types
    public static final String ACCOUNT_BY_OPERATOR_BSS = "OperatorBss";

    //Agents status
    public static final String ACD_AGENT_NONACDCALL = "NON_ACD_CALL";
    /**
     * These values are matched exactly, after trimming, by getOperatorStatusLabel.
     */
    public static final String ACD_AGENT_ACD_CALL = "ACD_CALL";
    public static final String ACD_AGENT_LOGGED = "IDLE";
    public static final String ACD_AGENT_LOGOUT = "LOGOUT";
    public static final String ACD_AGENT_ALERTING = "ALERTING";
    public static final String ACD_AGENT_PAUSED = "PAUSE";
    public static final String ACD_AGENT_SYNDICALPAUSE = "SYNDICAL_PAUSE";
    public static final String ACD_AGENT_UNREACHABLE = "UNREACHABLE";

    //CustomCallerID choice options
    public static final String CUSTOMCALLERID_CHOICE_ONPRESENCE = "FromPresenceState";
    public static final String CUSTOMCALLERID_CHOICE_MANUAL = "ManualSetting";

    /**
     * Presence states are "$"-separated paths. The label switch here and the two converter classes
     * compare them whole, while getPresenceState only looks for substrings such as "$notAtDesk".
     */
    public static final String PRESENCE_AVAILABLE = "$professionalActivity$atDesk$available";
    public static final String PRESENCE_HOLIDAYS = "$personalActivity$holidays";
    public static final String PRESENCE_AWAY = "$personalActivity$away";
    public static final String PRESENCE_SICK = "$personalActivity$sick";
    public static final String PRESENCE_TRAVELLING = "$professionalActivity$notAtDesk$travelling";
    public static final String PRESENCE_LUNCH = "$professionalActivity$notAtDesk$lunch";
    public static final String PRESENCE_WORKING = "$professionalActivity$atDesk$working";
    public static final String PRESENCE_CUSTOMER_MEETING = "$professionalActivity$notAtDesk$meeting$customerMeeting";
    public static final String PRESENCE_COURSE_TRAINING = "$professionalActivity$notAtDesk$meeting$courseTraining";


    /**
     * Server error codes compared verbatim, without trimming, in
     * getResourcesOnUpdatePasswordError.
     */
    private static final String INVALID_MINLENGTH = "LAL_130_131_IUser_password";
    private static final String INVALID_LEASTDIGIT = "LAL_130_132_IUser_password";
    private static final String INVALID_LEASTUPPER = "LAL_130_133_IUser_password";
    private static final String INVALID_LEASTLOWER = "LAL_130_134_IUser_password";
    private static final String INVALID_COMPLEXITY_SEQUENCE_FORBIDDEN = "LAL_130_135_IUser_password";
    private static final String INVALID_LEASTSPECIALCHAR = "LAL_130_136_IUser_password";
    private static final String INVALID_COMPLEXITY_REPETITION_FORBIDDEN = "LAL_130_139_IUser_password";

    public static String getMissedCallsLabel( Context context, int missedCallsCount ){
        String text;
        // Zero and negative counts share the "zero" text. Above one, the count fills the template,
        // so 5 yields the "many" string with 5 inserted.
        if( missedCallsCount <= 0 ){
            text = context.getResources().getString( R.string.text_missed_calls_zero );
        } else if( missedCallsCount == 1 ){
            text = context.getResources().getString( R.string.text_missed_calls_one );
        } else{
            text = String.format( context.getResources().getString( R.string.text_missed_calls_many ), missedCallsCount );
        }
        return  text;
    }

    public static PresenceState getPresenceState( String virtualGroup ) {
        if( virtualGroup == null || virtualGroup.isEmpty() ) {
            return PresenceState.UNKNOWN;
        }
        // Order of checks matters: PRESENCE_WORKING contains "$working" and becomes AWAY although
        // its path is atDesk. PRESENCE_AVAILABLE becomes AVAILABLE. The holiday, away and sick
        // states match no substring and fall through to BUSY, as does any other non-empty string.
        if (virtualGroup.contains("$notAtDesk") || virtualGroup.contains("$working") ) {
            return PresenceState.AWAY;
        } else if (virtualGroup.contains("$available")) {
            return  PresenceState.AVAILABLE;
        } else {
            return PresenceState.BUSY;
        }
    }

    public static String getPresenceStateLabel( Context context, String statusStr ){
        String statusLabel;
        if( statusStr == null || statusStr.isEmpty() ){
            statusLabel = context.getResources().getString( R.string.text_presenceState_UNKNOWN );
        } else {
            // Unlike the drawable converters, unmatched input has a default branch that yields the
            // UNKNOWN label rather than 0.
            switch (statusStr.trim()) {
                case PRESENCE_AVAILABLE:
                    statusLabel = context.getResources().getString( R.string.text_presenceState_AVAILABLE );
                    break;
                case PRESENCE_HOLIDAYS:
                    statusLabel = context.getResources().getString( R.string.text_presenceState_HOLIDAYS );
                    break;
                case PRESENCE_AWAY:
                    statusLabel = context.getResources().getString( R.string.text_presenceState_AWAY );
                    break;
                case PRESENCE_SICK:
                    statusLabel = context.getResources().getString( R.string.text_presenceState_SICK );
                    break;
                case PRESENCE_TRAVELLING:
                    statusLabel = context.getResources().getString( R.string.text_presenceState_TRAVELLING );
                    break;
                case PRESENCE_LUNCH:
                    statusLabel = context.getResources().getString( R.string.text_presenceState_LUNCH );
                    break;
                case PRESENCE_WORKING:
                    statusLabel = context.getResources().getString( R.string.text_presenceState_WORKING );
                    break;
                case PRESENCE_CUSTOMER_MEETING:
                    statusLabel = context.getResources().getString( R.string.text_presenceState_CUSTOMER_MEETING );
                    break;
                case PRESENCE_COURSE_TRAINING:
                    statusLabel = context.getResources().getString( R.string.text_presenceState_COURSE_TRAINING );
                    break;
                default:
                    statusLabel = context.getResources().getString( R.string.text_presenceState_UNKNOWN );
                    break;
            }
        }

        return statusLabel;
    }

    public static String getNextPresenceStateTimeString(Context context, String nextPresenceState, String label) {
        // The label is resolved first because it doubles as the fallback text and as the "no
        // events" marker checked at the end.
        String labelstr = Strings.getNextPresenceStateLabel(context, nextPresenceState, label);

        //If there is no next state, just display what the label string is, e.g "No Events"
        if (nextPresenceState == null || label == null) {
            return labelstr;
        } else {
            // label carries the next state's time in epoch milliseconds. A non-numeric value makes
            // Long.valueOf throw NumberFormatException.
            long date = Long.valueOf(label);
            java.util.Date dateString = new java.util.Date(date);

            long currentTime = System.currentTimeMillis();
            // 1000*60*60*24*364 = 31,449,600,000 ms; the week below is 604,800,000 ms.
            long month = 1000L * 60L * 60L * 24L * 364L; // 1 year
            long week = 1000L * 60L * 60L * 24L * 7L; // 1 week

            // If date is more than 1 year from current date, display as yyyy/MM/dd
            // If more than 1 week, display as EEE MMM dd (day in week, month, day)
            // Otherwise display as EEE (day in week)
            Locale locale = Locale.getDefault();
            String DateFormatString;
            // Example: a time 10 days ahead is past the week threshold but inside 364 days, so it
            // uses "EEE MMM dd". Past times fall to "EEE".
            if (currentTime + month < date) {
                DateFormatString = "yyyy/MM/dd";
            } else if (currentTime + week < date) {
                DateFormatString = "EEE MMM dd";
            } else {
                DateFormatString = "EEE";
            }

            // getBestDateTimePattern reorders the skeleton fields into the order and separators
            // the default locale expects.
            String stringPattern = android.text.format.DateFormat.getBestDateTimePattern(locale, DateFormatString);
            SimpleDateFormat dateFormat = new SimpleDateFormat(stringPattern, Locale.getDefault());
            String dateFormatted = dateFormat.format(dateString);

            // Display 'Next state' text with date and time
            String nextStateDateTimeStr;
            // Stays empty in the beyond-364-days case, so the time slot of the three-argument
            // text_nextPresenceState template is filled with an empty string.
            CharSequence text = "";
            if (currentTime + month < date) {
                // Time column is omitted if more than 1 year in the future
                nextStateDateTimeStr = context.getString(R.string.text_nextPresenceState, dateFormatted, text, labelstr);
            } else {
                // Use locale format of time
                String simpleTimeFormat = context.getString(R.string.simple_time_format);
                // The time pattern comes from a string resource, so each translation can pick its
                // own clock style.
                text = android.text.format.DateFormat.format(simpleTimeFormat, dateString);
                nextStateDateTimeStr = context.getString(R.string.text_nextPresenceState, dateFormatted, text, labelstr);
            }
            // If there's no next time for namedCustomState,  then just display "No Events" instead
            if (labelstr.equals(context.getString(R.string.text_nextPresenceState_NO_EVENTS))) {
                return labelstr;
            } else {
                return nextStateDateTimeStr;
            }
        }
    }


    public static String getPresenceStateTimeString(Context context, String date, boolean isrecurrent, boolean bankedHoliday){

        // "0" is treated like null, meaning no time is set, and yields an empty string instead of
        // a 1970 date.
        if (date == null || date.equals("0")) {
            return "";
        }
        long datetime = Long.valueOf(date);
        java.util.Date dateString = new java.util.Date(datetime);

        long currentTime = System.currentTimeMillis();
        long month = 1000L * 60L * 60L * 24L * 364L; // 1 year
        long week = 1000L * 60L * 60L * 24L * 7L; // 1 week

        String DateFormatString;
        // Same 364-day and 7-day thresholds as the next-state formatter, but always with hours and
        // minutes, and with the full weekday name (EEEE).
        if (currentTime + month < datetime) {
            DateFormatString = "yyyy/MM/dd H:mm";
        } else if (currentTime + week < datetime) {
            DateFormatString = "EEEE MMM dd H:mm";
        } else {
            DateFormatString = "EEEE H:mm";
        }


        String date_str;
        String stringPattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), DateFormatString);
        SimpleDateFormat dateFormat = new SimpleDateFormat(stringPattern, Locale.getDefault());
        date_str = dateFormat.format(dateString);

        // Recurrence wins over the bank-holiday flag. The bank-holiday text takes no date
        // argument, so the formatted date is discarded in that branch.
        if(isrecurrent){
            return context.getString(R.string.state_string_recurrent, date_str);
        }else if(bankedHoliday){
            return context.getString(R.string.state_string_bankholiday);
        }else{
            return context.getString(R.string.state_string, date_str);
        }
    }

    public static String getPresenceStateEndTimeString(Context context, String date){

        if (date == null || date.equals("0")) {
            return "";
        }
        long datetime = Long.valueOf(date);
        long currentTime = System.currentTimeMillis();
        // Remaining seconds until the end time, truncated toward zero; a time already past gives a
        // negative value and therefore an empty result.
        long diff =  (datetime - currentTime)/1000;

        // remaining time before end of present sate
        int days = (int)TimeUnit.SECONDS.toDays(diff);
        long hours = TimeUnit.SECONDS.toHours(diff) -(days*24);
        // Minutes are taken from total minutes minus whole total hours. Example: 90,061 s gives
        // days 1, hours 25-24=1 and minute 1501-1500=1.
        long minute = TimeUnit.SECONDS.toMinutes(diff) - TimeUnit.SECONDS.toHours(diff)*60;

        String end_day = "";
        String end_hour = "";
        String end_minute = "";

        if (days > 0) {
            end_day = days+ formatWithSpaces(context, days > 1 ? R.string.day_plural: R.string.day);
        }
        if(hours>0){
            end_hour= hours+formatWithSpaces(context, hours > 1 ? R.string.hour_plural: R.string.hour);
        }
        // Minutes are shown only when under a day remains, so the 90,061 s example renders as "1"
        // plus the day word and "1" plus the hour word. Anything under a minute renders as "".
        if(days==0 && minute > 0) {
            end_minute = minute+formatWithSpaces(context, R.string.minutes);
        }

        return end_day+end_hour+end_minute;
    }

    public static String formatWithSpaces(Context context, int resource) {
        // Padding on both sides keeps concatenated parts apart, and leaves a trailing space on the
        // final result.
        return " " + context.getString(resource) + " ";
    }

    public static String getNextPresenceStateLabel( Context context, String nextPresenceState, String nextPresenceStateDate ){
        String label;
        // "No events" applies when there is no next state, or when its date is empty or "0".
        // Otherwise the date is ignored and only the state's name is returned.
        if( nextPresenceState == null || TextUtils.isEmpty(nextPresenceStateDate) || nextPresenceStateDate.equals("0")){
            label = context.getString(R.string.text_nextPresenceState_NO_EVENTS);
        } else {
            label = getPresenceStateLabel(context, nextPresenceState );
        }

        return label;
    }

    public static String getCustomMessageCharacterCountLabel( Context context, int countTyped, int countMax ){
        // The template receives the typed count first and the maximum second.
        return String.format( context.getResources().getString( R.string.template_message_characters_left ), countTyped, countMax );
    }

    public static String getStringFromReader(Reader reader) {
        StringBuilder sb = new StringBuilder();

        BufferedReader br = null;
        String str;
        try {
            br = new BufferedReader(reader);
            // readLine drops line terminators, so the lines are joined with no separator: "a\nb"
            // becomes "ab".
            while((str = br.readLine()) != null) {
                sb.append(str);
            }
        } catch (Exception e) {
            // Read errors are logged, and whatever text was collected before the failure is still
            // returned.
            Logger.w("Unexpected error parsing Response [" + sb.toString() +"] " + e.getMessage());
        } finally {
            if( br != null ){
                try {
                    // Closing the BufferedReader also closes the Reader it wraps, so callers must
                    // not reuse it.
                    br.close();
                } catch( Exception f ) {
                    Logger.d("Unexpected error closing reader");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Function that concatenate two string arrays
     * @param StrArrayFirst First String Array
     * @param StrArraySecond Second String Array
     * @return Concatenated String Array result
     */
    public static String[] stringArrayConcat(String[] StrArrayFirst, String[] StrArraySecond){
        // create new String array of proper size
        String[] StrArrayFinal = new String[StrArrayFirst.length + StrArraySecond.length];

        // copy StrArrayFirst into it
        System.arraycopy(StrArrayFirst, 0, StrArrayFinal, 0, StrArrayFirst.length);

        // copy StrArraySecond into it, starting where ArrayFirst left off
        System.arraycopy(StrArraySecond, 0, StrArrayFinal, StrArrayFirst.length,
                StrArraySecond.length);

        return StrArrayFinal;
    }

    /**
     * The coarse buckets produced by getPresenceState from a presence path.
     */
    public enum PresenceState {
        UNKNOWN, AWAY, BUSY, AVAILABLE
    }

    public static int getResourcesOnUpdatePasswordError (String errorStr){
        // Null, empty and unrecognised codes all map to the generic error_dialog_500 message.
        if(TextUtils.isEmpty(errorStr)){
            return R.string.error_dialog_500;
        }else{
            switch (errorStr){
                case INVALID_MINLENGTH:
                    return R.string.settings_account_pwd_error_tooshort;
                case INVALID_COMPLEXITY_SEQUENCE_FORBIDDEN:
                    return R.string.settings_account_pwd_error_toosimple;
                case INVALID_LEASTDIGIT:
                    return R.string.settings_account_pwd_error_1digit;
                case INVALID_LEASTUPPER:
                    return R.string.settings_account_pwd_error_upperCase;
                case INVALID_LEASTLOWER:
                    return R.string.settings_account_pwd_error_lowerCase;
                case INVALID_LEASTSPECIALCHAR:
                    return R.string.settings_account_pwd_error_1special;
                case INVALID_COMPLEXITY_REPETITION_FORBIDDEN:
                    return R.string.settings_account_pwd_error_unicity;
                default:
                    return R.string.error_dialog_500;
            }
        }
    }

    //Agents status

    public static String getOperatorStatusLabel(Context context, String statusStr) {
        String statusLabel;
        // Null or empty status yields the "unknown" operator label, as does any value the switch
        // does not match.
        if (statusStr == null || statusStr.isEmpty()) {
            statusLabel = context.getResources().getString(R.string.acd_group_members_operator_status_unknown);
        } else {
            // The switch carries a statement label spelled like the local variable. The labelled
            // break in the default branch exits this same switch, so it acts as a plain break.
            statusLabel: switch (statusStr.trim()) {
                case ACD_AGENT_NONACDCALL:
                    statusLabel = context.getResources().getString(R.string.acd_group_members_operator_status_non_acd_call);
                    break;
                case ACD_AGENT_ACD_CALL:
                    statusLabel = context.getResources().getString(R.string.acd_group_members_operator_status_acd_call);
                    break;
                case ACD_AGENT_LOGGED:
                    statusLabel = context.getResources().getString(R.string.acd_group_members_operator_status_idle);
                    break;
                case ACD_AGENT_ALERTING:
                    statusLabel = context.getResources().getString(R.string.acd_group_members_operator_status_alerting);
                    break;
                case ACD_AGENT_PAUSED:
                    statusLabel = context.getResources().getString(R.string.acd_group_members_operator_status_pause);
                    break;
                case ACD_AGENT_SYNDICALPAUSE:
                    statusLabel = context.getResources().getString(R.string.acd_group_members_operator_status_syndical_pause);
                    break;
                case ACD_AGENT_LOGOUT:
                    statusLabel = context.getResources().getString(R.string.acd_group_members_operator_status_logout);
                    break;
                case ACD_AGENT_UNREACHABLE:
                    statusLabel = context.getResources().getString(R.string.acd_group_members_operator_status_unreachable);
                    break;
                default:
                    statusLabel = context.getResources().getString(R.string.acd_group_members_operator_status_unknown);
                    break statusLabel;
            }
        }

        return statusLabel;
    }

}
