/*
 * Holds the string constants for REST paths, listener names and the avatar path. Every V2 path is
 * built by concatenation from BASE_PATH, so changing BASE_PATH or V2_BASE moves every path derived
 * from them. The paths are relative: RestClient.normalizeURL prepends the domain before a request
 * is sent.
 */
package com.galvevik.vera.core.rest;

public class ConstsRest {

    // Base path
    public static final String BASE_PATH = "/restletrouter/";

    public static final String XAPP = "mobileApi";

    /*~~~~~~~~~~~~~~~~~~Path V2~~~~~~~~~~~~~~~~~~*/

    public static final String V2_BASE = BASE_PATH + "v2/mobile/";
    /**
     * Each section path appends to V2_BASE and ends with a slash, so an endpoint name is appended
     * directly; e.g. V2_BASE_AUTH + "MobileLogout" gives
     * "/restletrouter/v2/mobile/auth/MobileLogout".
     */
    public static final String V2_BASE_CONFIG = V2_BASE + "config/";
    public static final String V2_BASE_SERVICE = V2_BASE + "service/";
    public static final String V2_BASE_AUTH = V2_BASE + "auth/";
    public static final String V2_BASE_HISTORY = V2_BASE + "history/";
    public static final String V2_BASE_REALTIME = V2_BASE + "realtime/";
    public static final String V2_BASE_DIRECTORY = V2_BASE + "directory/";
    public static final String V2_BASE_CALL_CONTROL = V2_BASE + "callcontrol/";
    public static final String V2_BASE_MESSAGING = V2_BASE + "messaging/";
    public static final String V2_BASE_MTRXOVERLAY = V2_BASE + "mtrx/";
    /**
     * Nested under the directory section rather than V2_BASE itself, giving
     * "/restletrouter/v2/mobile/directory/all/contacts/".
     */
    public static final String V2_BASE_CONTACTS = V2_BASE_DIRECTORY + "all/contacts/";

    /*~~~~~~~~~~~~~~~~~~Listeners~~~~~~~~~~~~~~~~~~*/

    public static final String LISTENER_INFO = "myselfL";
    public static final String LISTENER_CONTACTS = "ContactsL";
    public static final String LISTENER_GROUPS = "GroupsL";
    public static final String LISTENER_CALLLINE = "CallLines";
    public static final String LISTENER_TEXTMESSAGES_THREAD = "ChatThreadDetailL";
    public static final String LISTENER_CONTACT = "ContactL";
    public static final String LISTENER_LOGNOTIFICATION = "historyLogL";
    public static final String LISTENER_ACD_SUPERVISOR_DETAIL_GROUP = "SupGroupD";
    public static final String LISTENER_ACD_SUPERVISOR_LIST = "SupGroupsL";
    public static final String LISTENER_ACD_GROUP_MEMBERS = "ACDMembers";

    // Path for avatar pictures.
    public static final String BASE_AVATAR = BASE_PATH + "FilesService/avatar";
}
