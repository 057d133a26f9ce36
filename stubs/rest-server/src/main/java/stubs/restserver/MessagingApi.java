/*
 * Part of the stand-in for the operator's REST server (stubs/rest-server): a local replacement
 * written from the app's callers. This file serves realtime listener registration
 * (RealtimeListeners), the legacy text-message threads (ChatMessages), and the chat rooms the
 * server manages (CommunityRooms: community and announcement rooms, search, invitations).
 */
package stubs.restserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stubs.restserver.Http.HttpError;
import static stubs.restserver.Http.Request;
import static stubs.restserver.Http.Response;
import static stubs.restserver.Store.User;
import static stubs.restserver.Store.bool;
import static stubs.restserver.Store.str;

final class MessagingApi {

    private static final String ROOMS = "v2/mobile/mtrx/(CommunityChatRoom|AnnouncementRoom)";

    private MessagingApi() {
    }

    static void routes(Http.Router r) {
        r.add("POST", "v2/mobile/realtime/EventListener", MessagingApi::addListener);
        r.add("DELETE", "v2/mobile/realtime/EventListener/([^/]+)", MessagingApi::removeListener);

        r.add("GET", "v2/mobile/messaging/ChatThread", MessagingApi::threads);
        r.add("GET", "v2/mobile/messaging/ChatThread/([^/]+)", MessagingApi::thread);
        r.add("POST", "v2/mobile/messaging/ChatThread/([^/]+)", MessagingApi::send);

        r.add("GET", ROOMS, MessagingApi::rooms);
        r.add("POST", ROOMS, MessagingApi::createRoom);
        r.add("DELETE", ROOMS, MessagingApi::deleteRoom);
        r.add("POST", "v2/mobile/mtrx/CommunityChatRoom/([^/]+)/inviteUser", MessagingApi::invite);
    }

    /* ------------------------------------------------------------------ realtime */

    /**
     * POST {"name": listener}. A GET with listenerName=<name> then subscribes that resource; the
     * stand-in only records it (the server side of the push goes through FCM, which it has not).
     */
    private static Response addListener(Store st, Request req) {
        String name = str(req.json(), "name");
        if (name == null || name.isBlank()) {
            throw new HttpError(400, "ROUTER_ERR_1_LISTENER_NAME", "name is required");
        }
        req.session.listeners.add(name);
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        return Response.ok(o);
    }

    private static Response removeListener(Store st, Request req) {
        String name = req.group(1);
        if (!req.session.listeners.remove(name)) {
            throw Http.notFound("Listener " + name);
        }
        req.session.subscriptions.remove(name);
        return Response.ok();
    }

    /* ------------------------------------------------------------------ text messages */

    static boolean readBy(JsonObject message, User u) {
        for (JsonElement e : message.getAsJsonArray("readBy")) {
            if (e.getAsString().equals(u.userId)) {
                return true;
            }
        }
        return false;
    }

    /** The other user of a thread; a thread's id is the other party's contactId, from the reader's side. */
    private static User remoteOf(Store st, String threadId) {
        User u = threadId.startsWith("IUser-") ? st.users.get(threadId.substring("IUser-".length())) : null;
        if (u == null) {
            throw Http.notFound("Thread");
        }
        return u;
    }

    private static List<JsonObject> between(Store st, User me, User other) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject m : st.chatMessages) {
            String from = str(m, "from");
            String to = str(m, "to");
            if (me.userId.equals(from) && other.userId.equals(to) || other.userId.equals(from) && me.userId.equals(to)) {
                l.add(m);
            }
        }
        return l;
    }

    private static JsonArray remotes(Store st, User other, User me) {
        JsonObject r = new JsonObject();
        r.addProperty("remoteContactID", other.contactId());
        r.addProperty("label", st.displayName(other, me));
        r.addProperty("remoteLabel", st.displayName(other, me));
        r.addProperty("restUri", other.restUriContact());
        r.addProperty("urlPhoto", str(other.info, "urlPhoto"));
        r.addProperty("remoteUrlPhoto", str(other.info, "urlPhoto"));
        r.addProperty("number", str(other.info, "addressNumber"));
        JsonArray a = new JsonArray();
        a.add(r);
        return a;
    }

    private static JsonObject item(JsonObject m, User me, User other) {
        JsonObject i = new JsonObject();
        i.addProperty("id", str(m, "id"));
        i.addProperty("threadID", other.contactId());
        i.addProperty("eventType", me.userId.equals(str(m, "from")) ? "Sended" : "Received");
        i.addProperty("creationTimeStamp", str(m, "creationTimeStamp"));
        i.addProperty("messageContent", str(m, "messageContent"));
        return i;
    }

    private static Response threads(Store st, Request req) {
        User me = st.userOf(req);
        Map<String, User> others = new LinkedHashMap<>();
        for (int i = st.chatMessages.size() - 1; i >= 0; i--) {
            JsonObject m = st.chatMessages.get(i);
            String other = me.userId.equals(str(m, "from")) ? str(m, "to") : me.userId.equals(str(m, "to")) ? str(m, "from") : null;
            if (other != null) {
                others.putIfAbsent(other, st.users.get(other));
            }
        }
        JsonArray items = new JsonArray();
        for (User other : others.values()) {
            List<JsonObject> msgs = between(st, me, other);
            int unread = 0;
            for (JsonObject m : msgs) {
                if (me.userId.equals(str(m, "to")) && !readBy(m, me)) {
                    unread++;
                }
            }
            JsonObject t = new JsonObject();
            JsonObject last = item(msgs.get(msgs.size() - 1), me, other);
            t.addProperty("threadID", other.contactId());
            t.add("remotes", remotes(st, other, me));
            t.add("lastMessage", last);
            t.addProperty("messageContent", str(last, "messageContent"));
            t.addProperty("creationTimeStamp", str(last, "creationTimeStamp"));
            t.addProperty("unread", unread);
            t.addProperty("unreadMessageCount", unread);
            items.add(t);
        }
        JsonObject o = new JsonObject();
        o.addProperty("count", items.size());
        o.add("items", items);
        return Response.ok(o);
    }

    /**
     * {threadID, offset, count, remotes, items}: offset counts back from the newest message, the
     * items of a page are newest first (the app draws the list from the bottom and appends older
     * pages). Reading a thread marks its messages read.
     */
    private static Response thread(Store st, Request req) {
        User me = st.userOf(req);
        User other = remoteOf(st, req.group(1));
        List<JsonObject> msgs = between(st, me, other);
        int offset = Math.max(0, req.qInt("offset", 0));
        int length = Math.max(1, req.qInt("length", 40));
        int end = Math.max(0, msgs.size() - offset);
        int start = Math.max(0, end - length);
        JsonArray items = new JsonArray();
        for (int i = end - 1; i >= start; i--) {
            JsonObject m = msgs.get(i);
            items.add(item(m, me, other));
            if (!readBy(m, me)) {
                m.getAsJsonArray("readBy").add(me.userId);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("threadID", other.contactId());
        o.addProperty("offset", offset);
        o.addProperty("count", msgs.size());
        o.add("remotes", remotes(st, other, me));
        o.add("items", items);
        return Response.ok(o);
    }

    /** POST {"messageContent": text} to the thread's other party. */
    private static Response send(Store st, Request req) {
        User me = st.userOf(req);
        User other = remoteOf(st, req.group(1));
        String text = str(req.json(), "messageContent");
        if (text == null || text.isBlank()) {
            throw new HttpError(412, "ROUTER_ERR_1_MESSAGE_EMPTY", "messageContent is empty");
        }
        if (other.userId.equals(me.userId)) {
            throw new HttpError(412, "ROUTER_ERR_1_MESSAGE_SELF", "Cannot send a message to oneself");
        }
        JsonObject m = st.addChatMessage(me.userId, other.userId, text.trim(), System.currentTimeMillis());
        return Response.ok(item(m, me, other));
    }

    /* ------------------------------------------------------------------ rooms */

    private static boolean announcement(Request req) {
        return "AnnouncementRoom".equals(req.group(1));
    }

    /** {count, results}; search "*text*" matches name or description, '*' standing for anything. */
    private static Response rooms(Store st, Request req) {
        String search = req.q("search");
        String regex = search == null || search.isEmpty() ? null
                : "(?s)" + ("\\Q" + search.toLowerCase(Locale.ROOT) + "\\E").replace("*", "\\E.*\\Q");
        JsonArray results = new JsonArray();
        for (JsonObject r : st.rooms.values()) {
            if ("announcement".equals(str(r, "type")) != announcement(req)) {
                continue;
            }
            String name = String.valueOf(str(r, "roomName")).toLowerCase(Locale.ROOT);
            String desc = String.valueOf(str(r, "description")).toLowerCase(Locale.ROOT);
            if (regex == null || name.matches(regex) || desc.matches(regex)) {
                JsonObject o = r.deepCopy();
                o.remove("invited");
                results.add(o);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("count", results.size());
        o.add("results", results);
        return Response.ok(o);
    }

    /**
     * POST {"roomName", "description", "isEncrypted"}; a name already used answers 412. The room is made
     * (on the chat server, when one is wired) and its creator invited.
     */
    private static Response createRoom(Store st, Request req) {
        JsonObject body = req.json();
        String name = str(body, "roomName");
        if (name == null || name.isBlank()) {
            throw new HttpError(400, "ROUTER_ERR_1_ROOM_NAME", "roomName is required");
        }
        for (JsonObject r : st.rooms.values()) {
            if (name.trim().equalsIgnoreCase(str(r, "roomName"))) {
                throw new HttpError(412, "LAL_25_26_CommunityChatRoom_roomName", "A room with this name already exists");
            }
        }
        JsonObject room = st.addRoom(name.trim(), str(body, "description"), bool(body, "isEncrypted"), announcement(req));
        st.invite(room, st.userOf(req));
        JsonObject o = room.deepCopy();
        o.remove("invited");
        return Response.ok(o);
    }

    /** DELETE ?matrixRoomID=<id>. */
    private static Response deleteRoom(Store st, Request req) {
        String roomId = req.q("matrixRoomID");
        for (Iterator<JsonObject> it = st.rooms.values().iterator(); it.hasNext(); ) {
            JsonObject r = it.next();
            if (roomId != null && roomId.equals(str(r, "matrixRoomID")) && "announcement".equals(str(r, "type")) == announcement(req)) {
                it.remove();
                return Response.ok();
            }
        }
        throw Http.notFound("Room");
    }

    /** POST {"userID": id}: invites the user; the room is named by its matrixRoomID or communityChatRoomID. */
    private static Response invite(Store st, Request req) {
        String roomId = req.group(1);
        String user = str(req.json(), "userID");
        if (user == null || user.isBlank()) {
            throw new HttpError(400, "ROUTER_ERR_1_USER_ID", "userID is required");
        }
        User u = st.users.get(user);
        if (u == null) {
            throw Http.notFound("User " + user);
        }
        for (JsonObject r : st.rooms.values()) {
            if (roomId.equals(str(r, "matrixRoomID")) || roomId.equals(str(r, "communityChatRoomID"))) {
                st.invite(r, u);
                return Response.ok();
            }
        }
        throw Http.notFound("Room");
    }
}
