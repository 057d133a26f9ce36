/*
 * Keeps analytics event names as public string constants grouped by feature area, plus one static
 * helper that composes presence-change event names. The helper picks one of three private prefixes
 * from two flags, then appends a short suffix chosen by an exact match on the full presence state
 * path. Everything is static and constant, so the class holds no state and is used without an
 * instance.
 */
package com.galvevik.vera.core.models;

import android.text.TextUtils;

public class AnalyticsEvent {

    // ################## COMMON
    public static final String RESTRICTED_APP_LOGIN = "loginRestrictedApp";
    /**
     * The plain login event; the restricted-app and biometric login events are separate names, not
     * prefixes or suffixes of this value.
     */
    public static final String LOGIN = "login";
    /**
     * The value, biometrics_login, reverses the word order of the constant name.
     */
    public static final String LOGIN_BYBIOMETRIC = "biometrics_login";
    public static final String LOGOUT = "logout";
    public static final String SETTINGS_VIEW = "settings_view";
    public static final String FEEDBACK = "feedback";
    public static final String CUSTOM_PRESENCE_VIEW = "custom_presence_view";
    /**
     * Also the fallback that getPresenceSateChangeEvent returns when the state is null or empty;
     * the names composed there start with this value followed by a qualifier.
     */
    public static final String PRESENCE_CHANGE = "presence_change";

    public static final String PRESENCE_VIEW = "presence_view";

    // Permission
    public static final String PERMISSION_DENIED_STORAGE = "permission_denied_storage";
    /**
     * One denial event per permission, sharing only the permission_denied_ prefix.
     */
    public static final String PERMISSION_DENIED_PHONE = "permission_denied_phone";
    public static final String PERMISSION_DENIED_CONTACT = "permission_denied_contact";

    // ################## REDIRECTS
    public static final String CLI_CHANGES = "cli_changes";
    public static final String CLI_VIEW = "cli_view";
    public static final String HELP_VIEW = "help_view";
    public static final String MYISTRA_WEBVIEW = "myistra_webview";
    public static final String REDIRECTS = "redirects";
    public static final String TRANSFERS = "transfers";
    public static final String MERGES = "merges";
    public static final String PHOTO_UPLOAD = "photo_upload";
    public static final String RECORDS = "records";
    public static final String HOLD_UNHOLD = "hold_unhold";
    /**
     * Unlike the snake_case values around it, this value is in mixed case with no underscore, so
     * any exact string match has to use it as written.
     */
    public static final String ADDPARTY = "AddParties";

    // ################## FLOATINGBUTTON
    public static final String FLOATING_BUTTON_CLICK_REDIRECT = "floatingButton_clicked_redirect";
    public static final String FLOATING_BUTTON_CLICK_TRANSFER = "floatingButton_clicked_transfer";
    public static final String FLOATING_BUTTON_CLICK_MERGE = "floatingButton_clicked_merge";
    public static final String FLOATING_BUTTON_CLICK_NEWCALL = "floatingButton_clicked_newCall";
    /**
     * The generic click event; the four suffixed variants above name the chosen action and are
     * distinct strings, not built from this one.
     */
    public static final String FLOATING_BUTTON_CLICK = "floatingButton_clicked";

    // ################## DIALVIEW
    public static final String DIAL_VIEW = "dial_view";
    /**
     * Call and SMS clicks extend the dial_view value with a click_ qualifier.
     */
    public static final String DIAL_VIEW_CLICK_CALL= "dial_view_click_call";
    public static final String DIAL_VIEW_CLICK_SMS= "dial_view_click_sms";

    // ################## CHAT HISTORY
    public static final String CHAT_HISTORY_VIEW = "chat_history_view";

    // ################## CONTACTS
    public static final String CONTACTS_ALL_LIST_VIEW = "contacts_list_all_view";
    public static final String CONTACTS_VIP_LIST_VIEW = "contacts_list_vip_view";
    public static final String CONTACTS_FAVORITES_LIST_VIEW = "contacts_list_favorites_view";
    public static final String CONTACT_DETAIL_VIEW = "contact_detail_view";
    /**
     * This value does not follow the contacts_ prefix used by the other contact events.
     */
    public static final String INFORMATION_CONTACTS = "information_contacts";

    // ################## NOTIFICATIONS
    public static final String NOTIFICATIONS_RECEIVED = "notifications_received";


    // ##################  GROUPS_CALLS
    public static final String GROUPS_CALLS_ALL_VIEW = "groups_calls_all_view";
    public static final String GROUPS_CALLS_CASES_OPEN_VIEW = "groups_calls_cases_open_view";
    /**
     * Singular "call" here, unlike the plural groups_calls_ prefix of the two list views.
     */
    public static final String GROUPS_CALL_DETAILS = "groups_call_details";

    // ##################  SETTINGS
    public static final String THEME_BLACK_ACTIVATE = "theme_black_activated";
    /**
     * Each theme has one event for activation and one for the theme applied at start, four names
     * in all.
     */
    public static final String THEME_BLACK_APPLIED_AT_START = "theme_black_applied_at_start";
    public static final String THEME_DEFAULT_ACTIVATE = "theme_default_activated";
    public static final String THEME_DEFAULT_APPLIED_AT_START = "theme_default_applied_at_start";

    /**
     * Settings toggles come as enabled and disabled pairs, one constant per direction, so a toggle
     * event carries its new state in the name.
     */
    public static final String SETTING_BIOMETRIC_BUTTON_ENABLED = "biometrics_settings_enabled";
    public static final String SETTING_BIOMETRIC_BUTTON_DISABLED = "biometrics_settings_disabled";
    public static final String SETTING_FLOATING_BUTTON_ENABLED = "floatingButton_settings_enabled";
    public static final String SETTING_FLOATING_BUTTON_DISABLED = "floatingButton_settings_disabled";
    /**
     * The value uses the gsm_precall_service_ prefix rather than the constant's PRECALL wording,
     * matching the promoting events below.
     */
    public static final String SETTING_PRECALL_BUTTON_ENABLED = "gsm_precall_service_settings_enabled";
    public static final String SETTING_PRECALL_BUTTON_DISABLED = "gsm_precall_service_settings_disabled";

    public static final String PROMOTING_PRECALL_SERVICE_POSITIVE = "gsm_precall_service_promoting_positive";
    public static final String PROMOTING_PRECALL_SERVICE_NEGATIVE = "gsm_precall_service_promoting_negative";

    // ##################  CALL HISTORY
    public static final String CALL_HISTORY_VIEW = "call_history_view";

    // ##################  CALLS
    public final static String SOFTPHONE_INBOUND_CALLS = "softphone_inbound_calls";
    public final static String SOFTPHONE_INBOUND_CALLS_ANSWERED = "softphone_inbound_calls_answered";
    public final static String SOFTPHONE_OUTBOUND_CALLS = "softphone_outbound_calls";

    public final static String GSM_INBOUND_CALLS = "gsm_inbound_calls";
    public final static String GSM_OUTBOUND_CALLS  = "gsm_outbound_calls";

    public final static String ST4_INBOUND_CALLS = "st4_inbound_calls";
    public final static String ST4_OUTBOUND_CALLS = "st4_outbound_calls";

    /**
     * Same root as the precall settings values but spelled gsm_pre_call_service with an extra
     * underscore, so the two cannot share a prefix match.
     */
    public final static String GSM_PRE_CALL = "gsm_pre_call_service";

    /**
     * Distinct from PRESENCE_CHANGE and from every composed presence_change_ name, since its value
     * starts with custom_.
     */
    public final static String CUSTOM_PRESENCE_CHANGE = "custom_presence_change";

    // ##################  FORWARDINGS
    public final static String FORWARDINGS_LIST_VIEW = "forwardings_view";
    /**
     * The list view uses the plural forwardings_ while the detail and create, update and delete
     * events use the singular forwarding_.
     */
    public final static String FORWARDING_DETAIL_VIEW = "forwarding_detail_view";
    public final static String FORWARDING_CREATE = "forwarding_create";
    public final static String FORWARDING_UPDATE = "forwarding_update";
    public final static String FORWARDING_DELETE = "forwarding_delete";

    // ################## VOICEMAIL_HISTORY_VIEW
    public static final String VOICEMAIL_HISTORY_VIEW = "voicemail_history_view";
    public static final String VOICEMAIL_DOWNLOADS = "voicemail_downloads";
    /**
     * Voicemail setting values shorten the area to vm, e.g. setting_vm_enabled, so they cannot be
     * derived from the constant names.
     */
    public static final String SETTING_VOICEMAIL_ENABLED = "setting_vm_enabled";
    public static final String SETTING_VOICEMAIL_DISABLED = "setting_vm_disabled";
    public static final String SETTING_VOICEMAIL_GREETING_TEMPORARY = "setting_vm_greeting_temporary_enabled";
    public static final String SETTING_VOICEMAIL_GREETING_NAME = "setting_vm_greeting_name_enabled";
    public static final String SETTING_VOICEMAIL_GREETING_PHONE = "setting_vm_greeting_phone_enabled";
    public static final String SETTING_VOICEMAIL_GREETING_CUSTOM = "setting_vm_greeting_custom_enabled";
    public static final String SETTING_VOICEMAIL_NOTIFICATIONS_SMS_ENABLED = "setting_vm_notif_sms_enabled";
    public static final String SETTING_VOICEMAIL_NOTIFICATIONS_SMS_DISABLED = "setting_vm_notif_sms_disabled";
    /**
     * Mail notifications use five distinct values (mail, nomail, mail_attach and its read and
     * deleted forms) instead of an enabled/disabled pair like SMS.
     */
    public static final String SETTING_VOICEMAIL_NOTIFICATIONS_MAIL  = "setting_vm_notif_mail";
    public static final String SETTING_VOICEMAIL_NOTIFICATIONS_MAIL_NONE = "setting_vm_notif_nomail";
    public static final String SETTING_VOICEMAIL_NOTIFICATIONS_MAIL_ATTACHMENT = "setting_vm_notif_mail_attach";
    public static final String SETTING_VOICEMAIL_NOTIFICATIONS_MAIL_ATTACHMENT_READ  = "setting_vm_notif_mail_attach_read";
    public static final String SETTING_VOICEMAIL_NOTIFICATIONS_MAIL_ATTACHMENT_DELETED = "setting_vm_notif_mail_attach_deleted";

    // ##################  Agent and ACD
    public final static String ACD_LOGIN = "acd_login";
    public final static String ACD_LOGOUT = "acd_logout";
    /**
     * Pause values are camelCase after the acd_ prefix, unlike the snake_case login and logout
     * values.
     */
    public final static String ACD_START_PAUSE = "acd_startPause";
    public final static String ACD_STOP_PAUSE = "acd_stopPause";

    /**
     * Supervisor events share acd_supervisor_, splitting view_ events from manage_ events.
     */
    public final static String ACD_SUPERVISOR_VIEW_LIST = "acd_supervisor_view_list";
    public final static String ACD_SUPERVISOR_VIEW_DETAIL     = "acd_supervisor_view_detail";
    public final static String ACD_SUPERVISOR_VIEW_MEMBERS    = "acd_supervisor_view_members";
    public final static String ACD_SUPERVISOR_MANAGE_MEMBER   = "acd_supervisor_manage_member";
    public final static String ACD_SUPERVISOR_MANAGE_GROUP_CLOSE = "acd_supervisor_manage_group_close";
    public final static String ACD_SUPERVISOR_MANAGE_GROUP_OPEN  = "acd_supervisor_manage_group_open";

    public final static String ACD_AGENT_VIEW_DETAIL     = "acd_agent_view_detail";


    // ################## MATRIX CHAT
    public final static String MTRX_SEND_MSG_TEXT = "mtrx_send_message_text";
    /**
     * One send event per message type; text, audio and image are separate names.
     */
    public final static String MTRX_SEND_MSG_AUDIO = "mtrx_send_message_audio";
    public final static String MTRX_SEND_MSG_IMAGE = "mtrx_send_message_image";

    public final static String MTRX_SEND_INVITATION = "mtrx_send_invitation";
    public final static String MTRX_ACCEPT_INVITATION = "mtrx_accept_invitation";
    public final static String MTRX_DECLINE_INVITATION = "mtrx_decline_invitation";

    public final static String MTRX_CREATE_ROOM = "mtrx_create_room";
    public final static String MTRX_ENTER_ROOM = "mtrx_enter_room";
    public final static String MTRX_DELETE_ROOM = "mtrx_delete_room";
    public final static String MTRX_CHAT_HISTORY_VIEW = "mtrx_chat_history_view";

    /**
     * The three prefixes end in an underscore so the state suffix appended in
     * getPresenceSateChangeEvent joins cleanly, e.g. presence_change_calendar_lunch; being
     * private, they reach callers only through that method.
     */
    private static final String PRESENCE_CHANGE_PREDEFINED = "presence_change_predefined_";
    private static final String PRESENCE_CHANGE_PERMANENT = "presence_change_permanent_";
    private static final String PRESENCE_CHANGE_CALENDAR = "presence_change_calendar_";


    /**
     * Builds a presence-change event name from a presence state path and two flags: the prefix
     * comes from the flags, the suffix from the state. For example, state "$personalActivity$sick"
     * with userCall false and permanent true gives "presence_change_permanent_sick".
     */
    public static String getPresenceSateChangeEvent(String state, boolean userCall, boolean permanent) {

        // Left unassigned here; the if chain below sets it on every path before the switch reads
        // it.
        String analyticsCreateEvent;

        // TextUtils.isEmpty covers both null and "", and returning here also keeps a null state
        // out of the string switch, which would throw NullPointerException.
        if (TextUtils.isEmpty(state)) {
            return PRESENCE_CHANGE;
        }

        // userCall is tested first, so it wins over permanent: userCall true with permanent true
        // still yields the predefined prefix.
        if (userCall) {
            analyticsCreateEvent = AnalyticsEvent.PRESENCE_CHANGE_PREDEFINED;
        } else if (permanent) {
            analyticsCreateEvent = AnalyticsEvent.PRESENCE_CHANGE_PERMANENT;
        } else {
            // With neither flag set, the name falls through to the calendar prefix.
            analyticsCreateEvent = AnalyticsEvent.PRESENCE_CHANGE_CALENDAR;
        }

        // Cases match the whole state path exactly and case-sensitively; a path with any other
        // casing or an extra segment lands in default.
        switch (state) {
            case "$personalActivity$away":
                analyticsCreateEvent += "away";
                break;
            case "$personalActivity$sick":
                analyticsCreateEvent += "sick";
                break;
            case "$personalActivity$holidays":
                analyticsCreateEvent += "holidays";
                break;
            case "$professionalActivity$notAtDesk$meeting$courseTraining":
                analyticsCreateEvent += "courseTraining";
                break;
            // The customer meeting path maps to the shorter suffix "meeting", whereas the course
            // training path keeps its own name.
            case "$professionalActivity$notAtDesk$meeting$customerMeeting":
                analyticsCreateEvent += "meeting";
                break;
            case "$professionalActivity$notAtDesk$lunch":
                analyticsCreateEvent += "lunch";
                break;
            case "$professionalActivity$notAtDesk$travelling":
                analyticsCreateEvent += "travelling";
                break;
            case "$professionalActivity$atDesk$available":
                analyticsCreateEvent += "available";
                break;
            case "$professionalActivity$atDesk$working":
                analyticsCreateEvent += "working";
                break;
            default:
                // Unknown state: the event is only the prefix
                break;
        }

        // For an unmatched state such as "$personalActivity$busy" with both flags false, this
        // returns "presence_change_calendar_", ending in the underscore.
        return analyticsCreateEvent;
    }

}
