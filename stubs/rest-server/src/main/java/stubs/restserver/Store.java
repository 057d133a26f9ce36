/*
 * Part of the stand-in for the operator's REST server (stubs/rest-server): a local replacement
 * written from the app's callers. This file holds the in-memory state, loaded from the data file,
 * and the views of it that several endpoints share (users, sessions, contacts, presence).
 */
package stubs.restserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Store {

    static final String CONTACTS = "v2/mobile/directory/all/contacts/";
    static final String IUSER = "v2/mobile/config/IUser/";
    static final String CALENDAR = "v2/mobile/Calendar/";
    static final String DEFAULT_PRESENCE = "$professionalActivity$atDesk$available";

    private static final SecureRandom RANDOM = new SecureRandom();

    final JsonObject data;
    final String baseUrl;
    final String host;
    final ZoneId zone;
    /** Where the rooms are made and users invited, or null (see ChatServer). */
    final ChatServer chat;
    private int sequence = 100;

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    /** Two-step logins waiting for their second step, by the value of their cookie. */
    final Map<String, Pending> pending = new HashMap<>();
    /** Personal contacts (alias UserContact) by contactId; each has "owner" and "privateInfo". */
    final Map<String, JsonObject> personalContacts = new LinkedHashMap<>();
    final Map<String, JsonObject> rules = new LinkedHashMap<>();
    final Map<String, JsonObject> slots = new LinkedHashMap<>();
    /** Ids of the slots the app posted (ConfigApi.createSlot), its calendar sync's among them. */
    final Set<String> postedSlots = new HashSet<>();
    final Map<String, JsonObject> callLogs = new LinkedHashMap<>();
    final Map<String, JsonObject> voicemails = new LinkedHashMap<>();
    /** Threads of the group call history by threadId; "groupId" names the group called. */
    final Map<String, JsonObject> groupCallThreads = new LinkedHashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<String, JsonObject> rooms = new LinkedHashMap<>();
    final Map<String, JsonObject> callLines = new LinkedHashMap<>();
    final List<JsonObject> chatMessages = new ArrayList<>();
    /** Voicemail settings by userId (SettingsApi), made from the data file when first read. */
    final Map<String, JsonObject> voicemailSettings = new HashMap<>();
    /** Recorded voicemail greetings by userId + "/" + type (AudioName, Greeting, TemporaryGreeting). */
    final Map<String, byte[]> greetings = new HashMap<>();
    /** Uploaded pictures (FilesApi) by file name. */
    final Map<String, byte[]> photos = new HashMap<>();

    static final class User {
        final String userId;
        final String login;
        String password;
        final JsonObject twoStep;
        /** Directory fields from the data file: names, numbers, e-mails, department, title. */
        final JsonObject info;
        /** Profile flags and settings; profile updates merge into it. */
        final JsonObject profile;
        final boolean chat;
        final String sipPassword;
        final String chatPassword;

        String presenceState;
        String customPresenceState = "";
        String tempPresenceState;
        long tempPresenceEnd;

        String operatorStatus;
        boolean operatorPaused;
        String pauseReasonId;
        long operatorStatusTime;

        /** This user's private info on directory contacts (starred, applyVipService, ...), by contactId. */
        final Map<String, JsonObject> privateInfos = new HashMap<>();
        final List<String> substitutes = new ArrayList<>();
        JsonObject incomingCallPreference;
        final List<JsonObject> callerIds = new ArrayList<>();
        String callerIdUri;
        boolean hideCallerId;
        /** The availability attendant settings (app: AttendantAvailability). */
        JsonObject attendant;

        User(JsonObject o) {
            userId = str(o, "userId");
            login = str(o, "login");
            password = str(o, "password");
            twoStep = o.has("twoStep") ? o.getAsJsonObject("twoStep") : null;
            info = o;
            profile = o.has("profile") ? o.getAsJsonObject("profile").deepCopy() : new JsonObject();
            chat = o.has("chat") && o.get("chat").getAsBoolean();
            sipPassword = o.has("sipPassword") ? str(o, "sipPassword") : token(12);
            chatPassword = o.has("chatPassword") ? str(o, "chatPassword") : token(12);
            presenceState = o.has("presenceState") ? str(o, "presenceState") : DEFAULT_PRESENCE;
            operatorStatus = o.has("operatorStatus") ? str(o, "operatorStatus") : "LOGOUT";
            operatorPaused = "PAUSE".equals(operatorStatus);
            attendant = defaultAttendant();
            if (o.has("availabilityAttendant")) {
                merge(attendant, o.getAsJsonObject("availabilityAttendant"));
            }
        }

        String contactId() {
            return "IUser-" + userId;
        }

        String restUriContact() {
            return CONTACTS + contactId();
        }

        String restUri() {
            return IUSER + userId;
        }

        String calendarUri() {
            return CALENDAR + "cal" + userId;
        }

        String firstName() {
            return str(info, "firstName");
        }

        String lastName() {
            return str(info, "lastName");
        }

        boolean flag(String name) {
            return profile.has(name) && profile.get(name).isJsonPrimitive() && profile.get(name).getAsBoolean();
        }

        JsonObject section(String name) {
            if (!profile.has(name) || !profile.get(name).isJsonObject()) {
                profile.add(name, new JsonObject());
            }
            return profile.getAsJsonObject(name);
        }

        boolean displayFirstNameFirst() {
            JsonObject u = section("user");
            return !u.has("displayFirstNameFirst") || u.get("displayFirstNameFirst").getAsBoolean();
        }
    }

    static final class Session {
        final String token;
        final String refreshToken;
        final String cookie;
        final String userId;
        final JsonObject device;
        /** Listener names registered through realtime/EventListener. */
        final Set<String> listeners = new HashSet<>();
        /** Paths read with a listenerName, by listener name. */
        final Map<String, Set<String>> subscriptions = new HashMap<>();
        /**
         * Realtime messages waiting for delivery, as the FCM data messages the app's
         * VeraFirebaseMessagingService reads (type "L", name, ...); see {@link #push}.
         */
        final List<Map<String, String>> pushes = new ArrayList<>();

        Session(String userId, JsonObject device) {
            this.token = token(24);
            this.refreshToken = token(24);
            this.cookie = token(16);
            this.userId = userId;
            this.device = device;
        }
    }

    static final class Pending {
        final String userId;
        final String token;
        final long expires;

        Pending(String userId, String token, long expires) {
            this.userId = userId;
            this.token = token;
            this.expires = expires;
        }
    }

    static final class Group {
        final String id;
        final JsonObject info;
        boolean active;
        final List<String> supervisors = new ArrayList<>();
        /** Members in order: userId to whether the member is active (logged in) in this group. */
        final Map<String, Boolean> members = new LinkedHashMap<>();

        Group(JsonObject o) {
            id = str(o, "id");
            info = o;
            active = !o.has("active") || o.get("active").getAsBoolean();
            if (o.has("supervisors")) {
                for (JsonElement e : o.getAsJsonArray("supervisors")) {
                    supervisors.add(e.getAsString());
                }
            }
            if (o.has("members")) {
                for (JsonElement e : o.getAsJsonArray("members")) {
                    JsonObject m = e.getAsJsonObject();
                    members.put(str(m, "userId"), !m.has("active") || m.get("active").getAsBoolean());
                }
            }
        }

        String type() {
            return info.has("groupType") ? str(info, "groupType") : "ACDGroup";
        }

        String restUri() {
            return "v2/mobile/config/" + type() + "/" + id;
        }

        String restUriGroupInfo() {
            return "v2/mobile/config/Group/" + id;
        }

        String contactId() {
            return "GroupAddress-" + id;
        }
    }

    Store(Path dataFile, String baseUrl, String host, ChatServer chat) throws IOException {
        this.data = JsonParser.parseString(Files.readString(dataFile, StandardCharsets.UTF_8)).getAsJsonObject();
        this.baseUrl = baseUrl;
        this.host = host;
        this.chat = chat;
        this.zone = data.has("timeZone") ? ZoneId.of(str(data, "timeZone")) : ZoneId.systemDefault();
        load();
    }

    private void load() {
        long now = System.currentTimeMillis();
        for (JsonElement e : array(data, "users")) {
            User u = new User(e.getAsJsonObject());
            users.put(u.userId, u);
        }
        for (User u : users.values()) {
            for (JsonElement e : array(u.info, "starred")) {
                overlay(u, e.getAsString()).addProperty("starred", true);
            }
            for (JsonElement e : array(u.info, "vip")) {
                overlay(u, e.getAsString()).addProperty("applyVipService", true);
            }
            for (JsonElement e : array(u.info, "substitutes")) {
                u.substitutes.add(e.getAsString());
            }
            for (JsonElement e : array(u.info, "callerIds")) {
                JsonObject c = e.getAsJsonObject().deepCopy();
                c.addProperty("restUri", u.restUri() + "/CallerId/" + str(c, "id"));
                u.callerIds.add(c);
            }
            if (!u.callerIds.isEmpty()) {
                u.callerIdUri = str(u.callerIds.get(0), "restUri");
            }
            if (chat != null && u.chat) {
                chat.setDisplayName(str(matrix(u, false), "userID"), displayName(u, null));
            }
        }
        for (JsonElement e : array(data, "personalContacts")) {
            JsonObject src = e.getAsJsonObject();
            JsonObject pi = src.getAsJsonObject("privateInfo").deepCopy();
            addPersonalContact(str(src, "owner"), pi);
        }
        for (JsonElement e : array(data, "forwardingRules")) {
            JsonObject r = e.getAsJsonObject().deepCopy();
            String owner = str(r, "owner");
            r.remove("owner");
            addRule(owner, r);
        }
        for (JsonElement e : array(data, "calendarSlots")) {
            JsonObject src = e.getAsJsonObject();
            long start = now + minutes(src, "startInMinutes");
            JsonObject s = new JsonObject();
            s.addProperty("presenceState", str(src, "presenceState"));
            s.addProperty("description", str(src, "description"));
            s.addProperty("startDateTime", String.valueOf(start));
            s.addProperty("endDateTime", String.valueOf(start + minutes(src, "durationMinutes")));
            // WeekSlot / BankHoliday slots and slots of an external calendar cannot be edited in the app.
            for (String k : new String[]{"alias", "customPresenceState", "slotSourceName", "externalSlotId"}) {
                if (src.has(k)) {
                    s.add(k, src.get(k).deepCopy());
                }
            }
            addSlot(str(src, "owner"), s);
        }
        for (JsonElement e : array(data, "callLogs")) {
            JsonObject src = e.getAsJsonObject();
            addCallLog(str(src, "owner"), str(src, "remoteNumber"), bool(src, "isIncoming"), bool(src, "isMissed"),
                    src.has("talkDurationSecond") ? src.get("talkDurationSecond").getAsInt() : 0,
                    now - minutes(src, "minutesAgo"));
        }
        for (JsonElement e : array(data, "voicemails")) {
            JsonObject src = e.getAsJsonObject();
            String id = String.valueOf(nextId());
            User owner = users.get(str(src, "owner"));
            JsonObject v = new JsonObject();
            v.addProperty("id", id);
            v.addProperty("msgid", "msg" + id);
            v.addProperty("type", "voicemail");
            v.addProperty("timestamp", String.valueOf(now - minutes(src, "minutesAgo")));
            v.addProperty("priority", "normal");
            v.addProperty("read", bool(src, "read"));
            v.addProperty("durationSecond", src.has("durationSecond") ? src.get("durationSecond").getAsInt() : 3);
            v.addProperty("restUri", "v2/mobile/history/Voicemail/" + id);
            v.addProperty("filename", "msg" + id + ".mp3");
            String remote = str(src, "remoteNumber");
            v.addProperty("remoteNumber", remote);
            v.addProperty("callbackNumber", remote);
            v.addProperty("playNumber", str(owner.profile.getAsJsonObject("ent"), "enterpriseVM"));
            User caller = userByNumber(remote);
            v.addProperty("remoteLabel", caller != null ? displayName(caller, owner) : remote);
            if (caller != null) {
                v.addProperty("restUriContact", caller.restUriContact());
            }
            v.addProperty("calledNumber", str(owner.info, "addressNumber"));
            v.addProperty("calledLabel", displayName(owner, owner));
            v.addProperty("restUriCalledContact", owner.restUriContact());
            v.addProperty("owner", owner.userId);
            v.addProperty("toneHz", src.has("toneHz") ? src.get("toneHz").getAsInt() : 440);
            voicemails.put(id, v);
        }
        for (JsonElement e : array(data, "acdGroups")) {
            Group g = new Group(e.getAsJsonObject());
            groups.put(g.id, g);
        }
        for (JsonElement e : array(data, "groupCallLogs")) {
            addGroupCallThread(e.getAsJsonObject(), now);
        }
        for (JsonElement e : array(data, "communityRooms")) {
            JsonObject src = e.getAsJsonObject();
            addRoom(str(src, "roomName"), str(src, "description"), bool(src, "isEncrypted"), false);
        }
        for (JsonElement e : array(data, "announcementRooms")) {
            JsonObject src = e.getAsJsonObject();
            addRoom(str(src, "roomName"), str(src, "description"), bool(src, "isEncrypted"), true);
        }
        for (JsonElement e : array(data, "chatMessages")) {
            JsonObject src = e.getAsJsonObject();
            addChatMessage(str(src, "from"), str(src, "to"), str(src, "messageContent"), now - minutes(src, "minutesAgo"));
        }
    }

    /* ------------------------------------------------------------------ helpers */

    /** Attendant off; after its message the call ends. */
    static JsonObject defaultAttendant() {
        JsonObject fwd = new JsonObject();
        fwd.addProperty("activated", false);
        fwd.addProperty("filterBusinessCallsOnly", false);
        JsonObject ivr = new JsonObject();
        ivr.addProperty("ExitAfterReason", true);
        for (String k : new String[]{"ActivateSubstitute", "ActivateVM", "ActivateMobile", "ActivateReceptionist", "UseEnglishLanguage"}) {
            ivr.addProperty(k, false);
        }
        JsonObject a = new JsonObject();
        a.add("serviceFwd", fwd);
        a.add("ivrProperties", ivr);
        return a;
    }

    int nextId() {
        return ++sequence;
    }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static String str(JsonObject o, String name) {
        if (o == null || !o.has(name) || o.get(name).isJsonNull()) {
            return null;
        }
        JsonElement e = o.get(name);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean bool(JsonObject o, String name) {
        return o != null && o.has(name) && o.get(name).isJsonPrimitive() && o.get(name).getAsBoolean();
    }

    static JsonArray array(JsonObject o, String name) {
        return o != null && o.has(name) && o.get(name).isJsonArray() ? o.getAsJsonArray(name) : new JsonArray();
    }

    static JsonArray strings(Iterable<String> values) {
        JsonArray a = new JsonArray();
        for (String v : values) {
            a.add(v);
        }
        return a;
    }

    private static long minutes(JsonObject o, String name) {
        return o.has(name) ? o.get(name).getAsLong() * 60_000L : 0L;
    }

    /** Copies every key of {@code from} into {@code into}; objects merge key by key, the rest replaces. */
    static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            JsonElement cur = into.get(e.getKey());
            if (cur != null && cur.isJsonObject() && e.getValue().isJsonObject()) {
                merge(cur.getAsJsonObject(), e.getValue().getAsJsonObject());
            } else {
                into.add(e.getKey(), e.getValue().deepCopy());
            }
        }
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    /** Same number when the national parts agree: "+4790001001", "004790001001" and "90001001" match. */
    static boolean sameNumber(String a, String b) {
        String da = digits(a);
        String db = digits(b);
        if (da.isEmpty() || db.isEmpty()) {
            return false;
        }
        if (da.equals(db)) {
            return true;
        }
        if (da.length() < 6 || db.length() < 6) {
            return false;
        }
        int n = Math.min(8, Math.min(da.length(), db.length()));
        return da.substring(da.length() - n).equals(db.substring(db.length() - n));
    }

    /* ------------------------------------------------------------------ users and sessions */

    User userByLogin(String login) {
        for (User u : users.values()) {
            if (u.login != null && u.login.equalsIgnoreCase(login)) {
                return u;
            }
            for (JsonElement e : array(u.info, "emails")) {
                if (e.getAsString().equalsIgnoreCase(login)) {
                    return u;
                }
            }
        }
        return null;
    }

    User userByNumber(String number) {
        for (User u : users.values()) {
            for (String n : numbersOf(u)) {
                if (number != null && (number.equals(n) || sameNumber(number, n))) {
                    return u;
                }
            }
        }
        return null;
    }

    List<String> numbersOf(User u) {
        List<String> l = new ArrayList<>();
        if (u.info.has("addressNumber")) {
            l.add(str(u.info, "addressNumber"));
        }
        for (String f : new String[]{"pstnNumbers", "mobileNumbers"}) {
            for (JsonElement e : array(u.info, f)) {
                l.add(e.getAsString());
            }
        }
        return l;
    }

    User userOf(Http.Request req) {
        return users.get(req.session.userId);
    }

    Session newSession(User u, JsonObject device) {
        Session s = new Session(u.userId, device);
        sessions.put(s.token, s);
        return s;
    }

    String displayName(User u, User viewer) {
        boolean firstFirst = viewer == null || viewer.displayFirstNameFirst();
        String f = u.firstName() == null ? "" : u.firstName();
        String l = u.lastName() == null ? "" : u.lastName();
        return (firstFirst ? f + " " + l : l + " " + f).trim();
    }

    /**
     * Queues the realtime message of a listener ({type: "L", name, plus the extra keys}) for the
     * sessions of the user that registered that listener. The stand-in has no FCM: tests take
     * the queue with RestServer.takePushes and hand each message to the app's messaging service.
     */
    void push(User u, String listener, Map<String, String> extra) {
        for (Session s : sessions.values()) {
            if (s.userId.equals(u.userId) && s.listeners.contains(listener)) {
                Map<String, String> m = new LinkedHashMap<>();
                m.put("type", "L");
                m.put("name", listener);
                m.putAll(extra);
                s.pushes.add(m);
            }
        }
    }

    /* ------------------------------------------------------------------ presence */

    List<JsonObject> slotsOf(User u) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject s : slots.values()) {
            if (u.userId.equals(str(s, "owner"))) {
                l.add(s);
            }
        }
        l.sort((a, b) -> Long.compare(start(a), start(b)));
        return l;
    }

    static long start(JsonObject slot) {
        return parseLong(str(slot, "startDateTime"));
    }

    static long end(JsonObject slot) {
        return parseLong(str(slot, "endDateTime"));
    }

    static long parseLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    JsonObject activeSlot(User u, long now) {
        for (JsonObject s : slotsOf(u)) {
            if (!s.has("active") || s.get("active").getAsBoolean()) {
                if (start(s) <= now && now < end(s)) {
                    return s;
                }
            }
        }
        return null;
    }

    JsonObject nextSlot(User u, long now) {
        for (JsonObject s : slotsOf(u)) {
            if (start(s) > now) {
                return s;
            }
        }
        return null;
    }

    /** A calendar slot covering now wins, then a temporary state still running, then the permanent one. */
    String presence(User u, long now) {
        JsonObject slot = activeSlot(u, now);
        if (slot != null && str(slot, "presenceState") != null) {
            return str(slot, "presenceState");
        }
        if (u.tempPresenceState != null && u.tempPresenceEnd > now) {
            return u.tempPresenceState;
        }
        return u.presenceState;
    }

    String customPresence(User u, long now) {
        JsonObject slot = activeSlot(u, now);
        if (slot != null && str(slot, "customPresenceState") != null) {
            return str(slot, "customPresenceState");
        }
        return u.customPresenceState;
    }

    static boolean presenceMatches(JsonArray filter, String presence) {
        if (filter == null || filter.size() == 0) {
            return true;
        }
        for (JsonElement e : filter) {
            String f = e.getAsString();
            if (presence != null && (presence.equals(f) || presence.startsWith(f + "$"))) {
                return true;
            }
        }
        return false;
    }

    /** busy or ringing from the user's call lines, else forwarded when an unconditional rule applies now. */
    String telephonicState(User u, long now) {
        String state = "available";
        for (JsonObject line : callLines.values()) {
            if (u.userId.equals(str(line, "owner"))) {
                String s = str(line, "state");
                if ("talking".equals(s) || "held".equals(s)) {
                    return "busy";
                }
                if ("ringing".equals(s) || "prompting".equals(s)) {
                    state = "ringing";
                }
            }
        }
        if (!"available".equals(state)) {
            return state;
        }
        String presence = presence(u, now);
        for (JsonObject r : rules.values()) {
            if (u.userId.equals(str(r, "owner")) && bool(r, "activated") && "AL".equals(str(r, "forwardType"))
                    && presenceMatches(array(r, "presenceStateFilter"), presence)) {
                return "forwarded";
            }
        }
        return state;
    }

    /* ------------------------------------------------------------------ contacts */

    JsonObject overlay(User viewer, String contactId) {
        return viewer.privateInfos.computeIfAbsent(contactId, k -> new JsonObject());
    }

    /** Stores a personal contact of {@code owner} and returns its contactId. */
    String addPersonalContact(String owner, JsonObject privateInfo) {
        String contactId = "UserContact-" + nextId();
        JsonObject c = new JsonObject();
        c.addProperty("owner", owner);
        c.add("privateInfo", privateInfo);
        personalContacts.put(contactId, c);
        return contactId;
    }

    /** The contactId a directory path ends with, whatever directory list it was read through. */
    static String contactIdOf(String restUri) {
        int i = restUri.lastIndexOf('/');
        return i < 0 ? restUri : restUri.substring(i + 1);
    }

    /** Contact ids this viewer may see: every user, every group address and the viewer's own contacts. */
    List<String> visibleContactIds(User viewer) {
        List<String> ids = new ArrayList<>();
        for (User u : users.values()) {
            ids.add(u.contactId());
        }
        for (Group g : groups.values()) {
            ids.add(g.contactId());
        }
        for (Map.Entry<String, JsonObject> e : personalContacts.entrySet()) {
            if (viewer.userId.equals(str(e.getValue(), "owner"))) {
                ids.add(e.getKey());
            }
        }
        return ids;
    }

    boolean isVisible(User viewer, String contactId) {
        if (contactId.startsWith("UserContact-")) {
            JsonObject c = personalContacts.get(contactId);
            return c != null && viewer.userId.equals(str(c, "owner"));
        }
        return contactFor(contactId) != null;
    }

    /** The user or group behind a public contact id, or null. */
    Object contactFor(String contactId) {
        if (contactId.startsWith("IUser-")) {
            return users.get(contactId.substring("IUser-".length()));
        }
        if (contactId.startsWith("GroupAddress-")) {
            return groups.get(contactId.substring("GroupAddress-".length()));
        }
        return personalContacts.get(contactId);
    }

    /** The private info the viewer sees on a contact: the stored one for own contacts, else the viewer's overlay. */
    JsonObject privateInfoFor(User viewer, String contactId) {
        if (contactId.startsWith("UserContact-")) {
            return personalContacts.get(contactId).getAsJsonObject("privateInfo");
        }
        return overlay(viewer, contactId);
    }

    /** The Contact JSON of the app (core/models/Contact) as {@code viewer} sees it. */
    JsonObject contactJson(String contactId, User viewer, boolean withRelations) {
        long now = System.currentTimeMillis();
        JsonObject c = new JsonObject();
        c.addProperty("contactId", contactId);
        c.addProperty("restUri", CONTACTS + contactId);
        Object target = contactFor(contactId);
        if (target instanceof User) {
            User u = (User) target;
            c.addProperty("displayName", displayName(u, viewer));
            c.addProperty("visibility", "public");
            c.addProperty("alias", "IUser");
            JsonObject next = nextSlot(u, now);
            if (next != null) {
                c.addProperty("nextCalendarPresenceState", str(next, "presenceState"));
                c.addProperty("timeNextCalendarPresenceState", str(next, "startDateTime"));
            }
            JsonObject pub = new JsonObject();
            pub.addProperty("label", displayName(u, viewer));
            pub.addProperty("firstName", u.firstName());
            pub.addProperty("lastName", u.lastName());
            pub.addProperty("addressNumber", str(u.info, "addressNumber"));
            pub.add("pstnNumbers", array(u.info, "pstnNumbers").deepCopy());
            pub.add("plmnNumbers", array(u.info, "mobileNumbers").deepCopy());
            pub.add("mobileNumbers", new JsonArray());
            pub.add("homeNumbers", new JsonArray());
            pub.add("emails", array(u.info, "emails").deepCopy());
            pub.addProperty("department", str(u.info, "department"));
            pub.addProperty("title", str(u.info, "title"));
            pub.addProperty("urlPhoto", str(u.info, "urlPhoto"));
            pub.addProperty("presenceState", presence(u, now));
            pub.addProperty("customPresenceState", customPresence(u, now));
            pub.addProperty("telephonicState", telephonicState(u, now));
            pub.addProperty("isHidden", false);
            if (withRelations) {
                pub.add("relations", relations(u, viewer));
            }
            c.add("publicInfo", pub);
            c.addProperty("isSoftphoneSecureAllowed", u.flag("isSoftphoneSecureAllowed"));
            if (u.flag("isSoftphoneSecureAllowed")) {
                c.addProperty("softphoneSecurePhoneNumber", str(u.info, "addressNumber"));
            }
            if (u.chat) {
                JsonObject services = new JsonObject();
                services.add("Matrix", matrix(u, false));
                c.add("externalServices", services);
            }
            c.add("privateInfo", privateInfoFor(viewer, contactId).deepCopy());
        } else if (target instanceof Group) {
            Group g = (Group) target;
            c.addProperty("displayName", str(g.info, "label"));
            c.addProperty("visibility", "public");
            c.addProperty("alias", "GroupAddress");
            JsonObject pub = new JsonObject();
            pub.addProperty("label", str(g.info, "label"));
            pub.addProperty("addressNumber", str(g.info, "addressNumber"));
            pub.add("pstnNumbers", array(g.info, "pnNumbers").deepCopy());
            pub.addProperty("telephonicState", "available");
            if (withRelations) {
                pub.add("relations", groupRelations(g, viewer));
            }
            c.add("publicInfo", pub);
            c.add("privateInfo", privateInfoFor(viewer, contactId).deepCopy());
        } else if (target instanceof JsonObject) {
            JsonObject pi = ((JsonObject) target).getAsJsonObject("privateInfo");
            c.addProperty("displayName", personalName(pi));
            c.addProperty("visibility", "private");
            c.addProperty("alias", "UserContact");
            c.add("privateInfo", pi.deepCopy());
        }
        return c;
    }

    static String personalName(JsonObject pi) {
        String name = ((str(pi, "firstName") == null ? "" : str(pi, "firstName")) + " "
                + (str(pi, "lastName") == null ? "" : str(pi, "lastName"))).trim();
        if (name.isEmpty()) {
            name = str(pi, "nickName") != null ? str(pi, "nickName") : str(pi, "company");
        }
        return name == null ? "" : name;
    }

    private JsonObject emptyRelations() {
        JsonObject r = new JsonObject();
        for (String k : new String[]{"assistantOf", "assistants", "superiorOf", "superiors", "substituteOf", "substitutes"}) {
            r.add(k, new JsonArray());
        }
        return r;
    }

    /** substitutes as stored for the user; substituteOf from every user that lists this one. */
    private JsonObject relations(User u, User viewer) {
        JsonObject r = emptyRelations();
        JsonArray subs = r.getAsJsonArray("substitutes");
        for (String id : u.substitutes) {
            Object t = contactFor(id);
            if (t instanceof User) {
                subs.add(contactStub((User) t, viewer));
            } else if (t instanceof Group) {
                subs.add(contactStub((Group) t));
            }
        }
        JsonArray of = r.getAsJsonArray("substituteOf");
        for (User other : users.values()) {
            if (other.substitutes.contains(u.contactId())) {
                of.add(contactStub(other, viewer));
            }
        }
        return r;
    }

    /** A group address (the app lets it be a substitute): substituteOf lists the users that chose it. */
    private JsonObject groupRelations(Group g, User viewer) {
        JsonObject r = emptyRelations();
        JsonArray of = r.getAsJsonArray("substituteOf");
        for (User other : users.values()) {
            if (other.substitutes.contains(g.contactId())) {
                of.add(contactStub(other, viewer));
            }
        }
        return r;
    }

    private JsonObject contactStub(Group g) {
        JsonObject s = new JsonObject();
        s.addProperty("contactId", g.contactId());
        s.addProperty("displayName", str(g.info, "label"));
        s.addProperty("alias", "GroupAddress");
        s.addProperty("restUri", CONTACTS + g.contactId());
        return s;
    }

    private JsonObject contactStub(User u, User viewer) {
        JsonObject s = new JsonObject();
        s.addProperty("contactId", u.contactId());
        s.addProperty("displayName", displayName(u, viewer));
        s.addProperty("alias", "IUser");
        s.addProperty("restUri", u.restUriContact());
        return s;
    }

    /**
     * Chat settings (MtrxAttributes); the password, the prefix and the user's "matrix" settings go only to the user's
     * own profile. The chat server's user id of a directory user is "@<prefix>_<contactId>:<server>".
     */
    JsonObject matrix(User u, boolean own) {
        JsonObject cfg = data.has("matrix") ? data.getAsJsonObject("matrix") : new JsonObject();
        String server = cfg.has("serverName") ? str(cfg, "serverName") : "localhost";
        String prefix = chatPrefix();
        JsonObject m = new JsonObject();
        m.addProperty("userType", "internal");
        m.addProperty("userName", u.login);
        m.addProperty("userID", "@" + prefix + "_" + u.contactId() + ":" + server);
        m.addProperty("secureAllowed", true);
        if (own) {
            m.addProperty("password", u.chatPassword);
            m.addProperty("istraASPrefix", prefix);
            m.addProperty("urlHomeServer", str(cfg, "urlHomeServer"));
            m.addProperty("userPower", u.section("user").has("isACDSupervisor") && u.section("user").get("isACDSupervisor").getAsBoolean() ? 100 : 50);
            m.addProperty("isChatRoomAdministrator", u.section("user").has("isACDSupervisor") && u.section("user").get("isACDSupervisor").getAsBoolean());
            if (u.info.has("matrix")) {
                merge(m, u.info.getAsJsonObject("matrix"));
            }
        }
        return m;
    }

    /* ------------------------------------------------------------------ other records */

    JsonObject addRule(String owner, JsonObject r) {
        String id = String.valueOf(nextId());
        JsonObject rule = new JsonObject();
        rule.addProperty("forwardingID", id);
        rule.addProperty("restUri", "v2/mobile/config/Forwarding/" + id);
        rule.addProperty("alias", "Forwarding");
        rule.addProperty("parentScope", "internalAddressForwarding");
        rule.addProperty("allowDisableOnChildren", true);
        rule.addProperty("isMainForPresenceState", false);
        rule.addProperty("activated", false);
        rule.addProperty("filter", "A");
        rule.addProperty("forwardType", "AL");
        rule.addProperty("noAnswerForwardingDelay", 15000);
        rule.addProperty("forwardOnService", false);
        rule.add("presenceStateFilter", new JsonArray());
        merge(rule, r);
        rule.remove("contactId");
        rule.remove("fromASpecificCaller");
        rule.remove("excludedNumbers");
        if (!rule.has("specificCaller")) {
            rule.addProperty("specificCaller", "");
        }
        rule.addProperty("displayLabel", str(rule, "label"));
        rule.addProperty("owner", owner);
        int order = 0;
        for (JsonObject other : rules.values()) {
            if (owner.equals(str(other, "owner"))) {
                order++;
            }
        }
        rule.addProperty("priorityOrder", order + 1);
        rules.put(id, rule);
        return rule;
    }

    JsonObject addSlot(String owner, JsonObject s) {
        String id = String.valueOf(nextId());
        JsonObject slot = new JsonObject();
        slot.addProperty("alias", "AbsoluteTimeSlot");
        slot.addProperty("calendarSlotID", id);
        slot.addProperty("restUri", "v2/mobile/config/CalendarSlot/" + id);
        slot.addProperty("active", true);
        merge(slot, s);
        slot.remove("model");
        slot.remove("calendar");
        slot.addProperty("owner", owner);
        slots.put(id, slot);
        return slot;
    }

    JsonObject addCallLog(String owner, String remoteNumber, boolean incoming, boolean missed, int talkSeconds, long at) {
        String id = String.valueOf(nextId());
        User me = users.get(owner);
        JsonObject l = new JsonObject();
        l.addProperty("callHistoryId", id);
        l.addProperty("restUri", "v2/mobile/history/CallLog/" + id);
        l.addProperty("timestamp", String.valueOf(at));
        l.addProperty("remoteNumber", remoteNumber);
        l.addProperty("remoteNumberE164", e164(remoteNumber));
        User remote = userByNumber(remoteNumber);
        if (remote != null) {
            l.addProperty("remoteType", "IUser");
            l.addProperty("remoteLabel", displayName(remote, me));
            l.addProperty("remoteContactId", remote.contactId());
            l.addProperty("restUriContact", remote.restUriContact());
            l.addProperty("remoteUrlPhoto", str(remote.info, "urlPhoto"));
        } else {
            l.addProperty("remoteType", "EXTERNAL_NUMBER");
            l.addProperty("remoteLabel", remoteNumber);
        }
        l.addProperty("calledNumber", incoming ? str(me.info, "addressNumber") : remoteNumber);
        l.addProperty("calledLabel", incoming ? displayName(me, me) : str(l, "remoteLabel"));
        l.addProperty("isIncoming", incoming);
        l.addProperty("isMissed", missed);
        l.addProperty("isRejected", false);
        l.addProperty("read", !missed);
        l.addProperty("talkDurationSecond", talkSeconds);
        l.addProperty("disconnectCause", missed ? "NOT_ANSWERED" : "normal");
        l.addProperty("owner", owner);
        callLogs.put(id, l);
        return l;
    }

    /**
     * A thread of the group call history from the data file: {group, remoteNumber, state
     * (PROCESSED | NOT_PROCESSED | IN_PROGRESS), calls: [{minutesAgo, isIncoming,
     * talkDurationSecond, agent (userId)}]}. The summary fields are those of the latest call.
     */
    JsonObject addGroupCallThread(JsonObject src, long now) {
        String id = String.valueOf(nextId());
        Group g = groups.get(str(src, "group"));
        String remoteNumber = str(src, "remoteNumber");
        JsonObject t = new JsonObject();
        t.addProperty("threadId", id);
        t.addProperty("restUri", "v2/mobile/history/GroupCallHistory/" + id);
        t.addProperty("groupId", g.id);
        t.addProperty("groupLabel", str(g.info, "label"));
        t.addProperty("groupAddressNumber", str(g.info, "addressNumber"));
        t.addProperty("remoteNumber", remoteNumber);
        // An anonymous caller ("anonymous") has no number to convert.
        t.addProperty("remoteNumberE164", digits(remoteNumber).isEmpty() ? remoteNumber : e164(remoteNumber));
        User remote = userByNumber(remoteNumber);
        if (remote != null) {
            t.addProperty("remoteType", "IUser");
            t.addProperty("remoteLabel", displayName(remote, null));
            t.addProperty("remoteUrlPhoto", str(remote.info, "urlPhoto"));
        } else {
            t.addProperty("remoteType", "EXTERNAL_NUMBER");
            t.addProperty("remoteLabel", src.has("remoteLabel") ? str(src, "remoteLabel") : remoteNumber);
        }
        t.addProperty("threadState", src.has("state") ? str(src, "state") : "NOT_PROCESSED");
        List<JsonObject> calls = new ArrayList<>();
        for (JsonElement c : array(src, "calls")) {
            calls.add(c.getAsJsonObject());
        }
        calls.sort((a, b) -> Long.compare(minutes(a, "minutesAgo"), minutes(b, "minutesAgo")));
        JsonArray occurrences = new JsonArray();
        for (JsonObject c : calls) {
            JsonObject o = new JsonObject();
            o.addProperty("timestamp", String.valueOf(now - minutes(c, "minutesAgo")));
            o.addProperty("isIncoming", !c.has("isIncoming") || c.get("isIncoming").getAsBoolean());
            o.addProperty("talkDurationSecond", c.has("talkDurationSecond") ? c.get("talkDurationSecond").getAsInt() : 0);
            User agent = c.has("agent") ? users.get(str(c, "agent")) : null;
            if (agent != null) {
                o.addProperty("agentLabel", displayName(agent, null));
                o.addProperty("agentAddressNumber", str(agent.info, "addressNumber"));
            }
            occurrences.add(o);
        }
        JsonObject latest = occurrences.get(0).getAsJsonObject();
        t.addProperty("timestamp", str(latest, "timestamp"));
        t.addProperty("creationTimeStamp", str(occurrences.get(occurrences.size() - 1).getAsJsonObject(), "timestamp"));
        t.addProperty("nbCalls", occurrences.size());
        t.addProperty("talkDurationSecond", latest.get("talkDurationSecond").getAsInt());
        t.addProperty("isIncoming", latest.get("isIncoming").getAsBoolean());
        t.addProperty("isMissed", latest.get("isIncoming").getAsBoolean() && latest.get("talkDurationSecond").getAsInt() == 0);
        t.addProperty("isRejected", false);
        if (latest.has("agentLabel")) {
            t.addProperty("agentLabel", str(latest, "agentLabel"));
            t.addProperty("agentAddressNumber", str(latest, "agentAddressNumber"));
        }
        t.add("ocurrences", occurrences);
        groupCallThreads.put(id, t);
        return t;
    }

    JsonObject addRoom(String name, String description, boolean encrypted, boolean announcement) {
        JsonObject cfg = data.has("matrix") ? data.getAsJsonObject("matrix") : new JsonObject();
        String server = cfg.has("serverName") ? str(cfg, "serverName") : "localhost";
        String id = String.valueOf(nextId());
        String kind = announcement ? "AnnouncementRoom" : "CommunityChatRoom";
        String alias = (announcement ? "comannouncement_" : "compublic_") + chatPrefix() + "_" + id;
        JsonObject r = new JsonObject();
        r.addProperty("roomName", name);
        r.addProperty("description", description);
        r.addProperty("alias", kind);
        r.addProperty("type", announcement ? "announcement" : "community");
        r.addProperty("restUri", "v2/mobile/mtrx/" + kind + "/" + id);
        r.addProperty("creationTime", String.valueOf(System.currentTimeMillis()));
        r.addProperty("matrixRoomID", chat == null ? "!" + token(9) + ":" + server
                : chat.createRoom(chatOwner(), alias, name, description, encrypted));
        r.addProperty("communityChatRoomID", id);
        r.addProperty("matrixRoomAlias", "#" + alias + ":" + server);
        r.addProperty("isEncrypted", encrypted);
        r.add("invited", new JsonArray());
        rooms.put(id, r);
        return r;
    }

    /** The chat settings' istraASPrefix, "vera" when the data file names none. */
    private String chatPrefix() {
        JsonObject cfg = data.has("matrix") ? data.getAsJsonObject("matrix") : new JsonObject();
        return cfg.has("istraASPrefix") ? str(cfg, "istraASPrefix") : "vera";
    }

    /** The back end's own chat user, "@<istraASPrefix>:<server>", which owns the rooms. */
    private String chatOwner() {
        JsonObject cfg = data.has("matrix") ? data.getAsJsonObject("matrix") : new JsonObject();
        return "@" + chatPrefix() + ":" + (cfg.has("serverName") ? str(cfg, "serverName") : "localhost");
    }

    /** Records the user as invited to the room and, with a chat server, invites the user's chat id there. */
    void invite(JsonObject room, User u) {
        JsonArray invited = room.getAsJsonArray("invited");
        boolean known = false;
        for (JsonElement e : invited) {
            known |= e.getAsString().equals(u.userId);
        }
        if (!known) {
            invited.add(u.userId);
        }
        if (chat != null) {
            chat.invite(chatOwner(), str(room, "matrixRoomID"), str(matrix(u, false), "userID"));
        }
    }

    JsonObject addChatMessage(String from, String to, String content, long at) {
        JsonObject m = new JsonObject();
        m.addProperty("id", String.valueOf(nextId()));
        m.addProperty("from", from);
        m.addProperty("to", to);
        m.addProperty("messageContent", content);
        m.addProperty("creationTimeStamp", String.valueOf(at));
        m.add("readBy", strings(List.of(from)));
        chatMessages.add(m);
        return m;
    }

    /** The number in E.164 form, from the data file's country code and the enterprise dial prefix "0". */
    String e164(String number) {
        if (number == null) {
            return null;
        }
        String cc = data.has("countryCode") ? str(data, "countryCode") : "47";
        String n = number.replaceAll("[\\s().-]", "");
        if (n.startsWith("+")) {
            return n;
        }
        if (n.startsWith("00")) {
            return "+" + n.substring(2);
        }
        if (n.length() <= 5) {
            User u = userByNumber(n);
            if (u != null && !array(u.info, "pstnNumbers").isEmpty()) {
                return array(u.info, "pstnNumbers").get(0).getAsString();
            }
            return n;
        }
        if (n.startsWith("0")) {
            n = n.substring(1);
        }
        return "+" + cc + n;
    }

    /** Whether the group's open hours cover now, in the data file's time zone; dayOfWeek counts from Sunday = 1. */
    boolean isOpen(Group g) {
        ZonedDateTime t = ZonedDateTime.now(zone);
        int minute = t.getHour() * 60 + t.getMinute();
        for (JsonElement e : array(g.info, "openHours")) {
            JsonObject h = e.getAsJsonObject();
            if (h.get("dayOfWeek").getAsInt() == t.getDayOfWeek().getValue() % 7 + 1
                    && minuteOf(str(h, "start")) <= minute && minute <= minuteOf(str(h, "end"))) {
                return true;
            }
        }
        return false;
    }

    static int minuteOf(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }
}
